package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/** Stand-in of the host platform: schemas read once from metadata/&lt;entity&gt;.json on the classpath. */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, EntityMetadataCache::read);
    }

    private static MainEntityType read(String entity) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entity + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no schema for entity " + entity);
            }
            JSONObject schema = JSON.parseObject(in, java.nio.charset.StandardCharsets.UTF_8, JSONObject.class, Feature.OrderedField);
            return new MainEntityType(entity, schema);
        } catch (IOException e) {
            throw new IllegalStateException("schema of " + entity + " unreadable", e);
        }
    }
}
