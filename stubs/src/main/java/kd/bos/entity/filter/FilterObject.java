package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Stand-in of the host platform: a built filter; it matches all records and selects no field. */
public class FilterObject {
    private final QFilter qFilter = new QFilter("1", "=", 1);

    public QFilter getQFilter() {
        return qFilter;
    }

    public List<String> getSelectFields() {
        return new ArrayList<>();
    }

    public List<String> getSelectFieldsWithNotCompare() {
        return new ArrayList<>();
    }
}
