package kd.bos.servicehelper.basedata;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.MemoryStore;

/**
 * Stand-in of the host platform: an id is referenced when a stored record of another entity holds a
 * reference field (header or entry row) to that entity's record with that id. References between
 * records of the checked entity itself (a child's parent) do not count.
 */
public class BaseDataRefrenceHelper {

    public static Map<Object, BaseDataCheckRefrenceResult> checkRefrenced(String entity, Object[] ids,
                                                                         Object checkRefrence, Object option, Object other) {
        Set<String> referenced = new HashSet<>();
        for (String name : MemoryStore.entityNames()) {
            if (name.equals(entity)) {
                continue;
            }
            for (DynamicObject record : MemoryStore.records(name)) {
                collect(record, entity, referenced);
            }
        }
        Map<Object, BaseDataCheckRefrenceResult> result = new LinkedHashMap<>();
        for (Object id : ids) {
            result.put(id, new BaseDataCheckRefrenceResult(referenced.contains(String.valueOf(id))));
        }
        return result;
    }

    private static void collect(DynamicObject object, String entity, Set<String> referenced) {
        for (DynamicProperty property : object.getDynamicObjectType().getProperties().values()) {
            if ("ref".equals(property.getKind()) && entity.equals(property.getRefEntity())) {
                Object id = object.get(property.getName() + "_id");
                if (id != null) {
                    referenced.add(String.valueOf(id));
                }
            } else if ("entry".equals(property.getKind())) {
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    collect(row, entity, referenced);
                }
            }
        }
    }
}
