/*
 * Values are only stored here; unlike the platform control, nothing is sent to the page.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;

/** Stand-in of the host platform: a filter grid control; it only keeps what it is given. */
public class FilterGrid {
    private MainEntityType mainEntityType;
    private List<Map<String, Object>> filterColumns;
    private String entityNumber;
    private final List<String> flexFields = new ArrayList<>();

    public void setMainEntityType(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void addFlexField(String flexField) {
        flexFields.add(flexField);
    }

    public List<String> getFlexFields() {
        return flexFields;
    }
}
