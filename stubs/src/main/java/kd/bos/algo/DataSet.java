package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Stand-in of the host platform: query rows, read once. */
public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows = new ArrayList<>();
    private int next;

    public DataSet(List<Map<String, Object>> rows) {
        for (Map<String, Object> row : rows) {
            this.rows.add(new Row(row));
        }
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return rows.get(next++);
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    /** Keeps the rows of one condition: "&lt;field&gt; is null" or "&lt;field&gt; is not null". */
    public DataSet where(String expression) {
        String[] parts = expression.trim().split("\\s+", 2);
        boolean isNull = "is null".equalsIgnoreCase(parts[1].replaceAll("\\s+", " "));
        // Any other condition fails here, unlike the platform's DataSet, whose where also takes
        // comparisons such as "status = 'C'" and conditions joined with and/or.
        if (!isNull && !"is not null".equalsIgnoreCase(parts[1].replaceAll("\\s+", " "))) {
            throw new IllegalArgumentException("unsupported condition " + expression);
        }
        List<Map<String, Object>> kept = new ArrayList<>();
        while (hasNext()) {
            Row row = next();
            if ((row.get(parts[0]) == null) == isNull) {
                kept.add(row.values());
            }
        }
        return new DataSet(kept);
    }

    List<Row> remaining() {
        List<Row> remaining = new ArrayList<>(rows.subList(next, rows.size()));
        next = rows.size();
        return remaining;
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
