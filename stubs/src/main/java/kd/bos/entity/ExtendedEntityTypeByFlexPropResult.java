package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Stand-in of the host platform: an entity type extended by flex fields, with no extra filter. */
public class ExtendedEntityTypeByFlexPropResult {
    private final MainEntityType cloneEntityType;
    private final List<QFilter> qFilters = new ArrayList<>();

    public ExtendedEntityTypeByFlexPropResult(MainEntityType cloneEntityType) {
        this.cloneEntityType = cloneEntityType;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public MainEntityType getCloneEntityType() {
        return cloneEntityType;
    }
}
