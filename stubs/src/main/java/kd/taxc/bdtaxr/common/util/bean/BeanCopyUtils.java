package kd.taxc.bdtaxr.common.util.bean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in of the tax base library: copies one record into another of the same entity. */
public class BeanCopyUtils {

    /** Copies every field and entry row of src into target, except the ids (new rows get new ids on save). */
    public static void copyDynamicObject(DynamicObject src, DynamicObject target) {
        for (DynamicProperty property : src.getDynamicObjectType().getProperties().values()) {
            String name = property.getName();
            if ("id".equals(name)) {
                continue;
            }
            if ("entry".equals(property.getKind())) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject row : src.getDynamicObjectCollection(name)) {
                    copyDynamicObject(row, rows.addNew());
                }
            } else if ("ref".equals(property.getKind())) {
                target.set(name, src.get(name + "_id"));
            } else {
                target.set(name, src.get(name));
            }
        }
    }
}
