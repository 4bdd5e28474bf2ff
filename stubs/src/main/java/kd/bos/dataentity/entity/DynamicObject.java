/*
 * Stand-in of the host platform's DynamicObject: a data row whose properties are read and written
 * by name (case-insensitive); a dotted name reads through references. A row of an entity that has
 * metadata holds exactly its fields, with a default per field kind.
 */
package kd.bos.dataentity.entity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.JsonObject;

import kd.bos.stub.Meta;

/**
 * 动态实体对象替身
 */
public class DynamicObject {

    private final String entity;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * 新建实体对象，元数据字段取默认值
     */
    public DynamicObject(String entity) {
        this.entity = entity;
        JsonObject meta = Meta.of(entity);
        if (meta != null) {
            meta.getAsJsonObject("fields").entrySet().forEach(field -> {
                String kind = field.getValue().getAsString();
                values.put(field.getKey(), "text".equals(kind) ? "" : "number".equals(kind) ? (Object) 0L
                        : "boolean".equals(kind) ? Boolean.FALSE : null);
            });
        }
    }

    /**
     * 实体编码（引用对象为 null）
     */
    public String getEntityName() {
        return entity;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object ref = values.get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
        }
        return values.get(name);
    }

    /**
     * 赋值；引用字段的 xxx_id 赋值为只带 id 的引用
     */
    public void set(String name, Object value) {
        if (name.toLowerCase().endsWith("_id")) {
            String ref = name.substring(0, name.length() - 3);
            if ("ref".equals(Meta.kind(entity, ref.toLowerCase()))) {
                DynamicObject reference = null;
                if (value != null) {
                    reference = new DynamicObject(null);
                    reference.set("id", value);
                }
                values.put(ref, reference);
                return;
            }
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || String.valueOf(value).isEmpty() ? 0L : Long.parseLong(String.valueOf(value));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && Boolean.parseBoolean(String.valueOf(value));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return Meta.of(entity) != null ? Meta.kind(entity, name.toLowerCase()) != null || "id".equalsIgnoreCase(name)
                : values.containsKey(name);
    }

    /**
     * 由存储行构造（嵌套对象为引用）
     */
    @SuppressWarnings("unchecked")
    public static DynamicObject fromRow(String entity, Map<String, Object> row) {
        DynamicObject obj = new DynamicObject(entity);
        row.forEach((key, value) -> obj.values.put(key, value instanceof Map
                ? fromRow(null, (Map<String, Object>) value) : value));
        return obj;
    }

    /**
     * 转为存储行
     */
    public Map<String, Object> toRow() {
        Map<String, Object> row = new LinkedHashMap<>();
        values.forEach((key, value) -> row.put(key, toStored(value)));
        return row;
    }

    private static Object toStored(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).toRow();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(item -> list.add(toStored(item)));
            return list;
        }
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }

    @Override
    public String toString() {
        return (entity == null ? "" : entity) + toRow();
    }
}
