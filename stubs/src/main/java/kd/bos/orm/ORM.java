package kd.bos.orm;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

/** Stand-in of the host platform: an ORM session that may use its own entity types. */
public class ORM {
    private final Map<String, MainEntityType> entityTypes = new HashMap<>();

    public static ORM create() {
        return new ORM();
    }

    public void setDataEntityType(String entity, MainEntityType type) {
        entityTypes.put(entity, type);
    }
}
