package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.MemoryQuery;

/** Stand-in of the host platform: a left join of two DataSets on one pair of fields. */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private String leftField;
    private String rightField;
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    /** Every left row, once per matching right row, or once with the right fields null. */
    public DataSet finish() {
        List<Row> rightRows = right.remaining();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Row row : left.remaining()) {
            List<Row> matches = new ArrayList<>();
            for (Row candidate : rightRows) {
                Object key = row.get(leftField.trim());
                Object other = candidate.get(rightField.trim());
                if (key != null && other != null && MemoryQuery.compare(key, "=", other)) {
                    matches.add(candidate);
                }
            }
            if (matches.isEmpty()) {
                matches.add(null);
            }
            for (Row match : matches) {
                Map<String, Object> joined = new LinkedHashMap<>();
                for (String field : leftFields) {
                    joined.put(field.trim(), row.get(field.trim()));
                }
                for (String field : rightFields) {
                    joined.put(field.trim(), match == null ? null : match.get(field.trim()));
                }
                rows.add(joined);
            }
        }
        return new DataSet(rows);
    }
}
