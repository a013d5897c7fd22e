package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in of the host platform: a flex field (auxiliary dimensions). */
public class FlexProp extends DynamicProperty {
    private final List<String> dimensions;

    public FlexProp(String name, List<String> dimensions) {
        super(name, "flex", null, null);
        this.dimensions = dimensions;
    }

    public List<String> getDimensions() {
        return dimensions;
    }
}
