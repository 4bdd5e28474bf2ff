/*
 * Stand-in of the host platform's metadata service: reads the project's metadata resources
 * (metadata/<entity>.json on the class path) and answers fields, operations and toolbars from them.
 */
package kd.bos.stub;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * 元数据资源读取替身
 */
public final class Meta {

    private static final Map<String, JsonObject> CACHE = new HashMap<>();

    private Meta() {
    }

    /**
     * 实体元数据，没有资源时为 null
     */
    public static synchronized JsonObject of(String entity) {
        if (entity == null) {
            return null;
        }
        return CACHE.computeIfAbsent(entity, k -> {
            InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + k + ".json");
            return in == null ? null
                    : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        });
    }

    /**
     * 字段类型：text、number、boolean、ref、combo、date；不是元数据字段时为 null
     */
    public static String kind(String entity, String field) {
        JsonObject meta = of(entity);
        if (meta == null || !meta.getAsJsonObject("fields").has(field)) {
            return null;
        }
        return meta.getAsJsonObject("fields").get(field).getAsString();
    }
}
