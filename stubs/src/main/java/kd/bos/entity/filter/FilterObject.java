package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Stand-in of the host platform: a built filter; it matches all records and selects no field. */
public class FilterObject {

    public QFilter getQFilter() {
        return new QFilter("1", "=", 1);
    }

    public List<String> getSelectFields() {
        return new ArrayList<>();
    }

    public List<String> getSelectFieldsWithNotCompare() {
        return new ArrayList<>();
    }
}
