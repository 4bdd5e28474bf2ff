/*
 * Stand-in of the host platform's database and file server: the rows of every entity are read from
 * <dataDir>/store.json into memory and written back by write(); files live under <dataDir>/files/.
 */
package kd.bos.stub;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 平台数据库与文件服务替身（JSON 文件）
 */
public final class Store {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls()
            .setObjectToNumberStrategy(in -> {
                String text = in.nextString();
                return text.matches("-?\\d+") ? (Number) Long.valueOf(text) : new BigDecimal(text);
            }).create();

    private static Path dir;
    private static Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();

    private Store() {
    }

    /**
     * 打开数据目录（没有 store.json 时为空库）
     */
    public static void open(Path dataDir) throws IOException {
        dir = dataDir;
        tables = new LinkedHashMap<>();
        Path json = dataDir.resolve("store.json");
        if (Files.exists(json)) {
            try (Reader reader = Files.newBufferedReader(json, StandardCharsets.UTF_8)) {
                Map<String, List<Map<String, Object>>> read = GSON.fromJson(reader,
                        new TypeToken<LinkedHashMap<String, List<Map<String, Object>>>>() { }.getType());
                if (read != null) {
                    tables = read;
                }
            }
        }
    }

    /**
     * 写回 store.json
     */
    public static void write() throws IOException {
        try (Writer writer = Files.newBufferedWriter(dir.resolve("store.json"), StandardCharsets.UTF_8)) {
            GSON.toJson(tables, writer);
        }
    }

    /**
     * 文件服务路径对应的本地文件
     */
    public static Path file(String path) {
        return dir.resolve("files").resolve(path.replaceFirst("^/+", ""));
    }

    /**
     * 按条件加载行的副本（存储顺序）
     */
    public static DynamicObject[] load(String entity, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> row : rows(entity)) {
            DynamicObject obj = DynamicObject.fromRow(entity, row);
            boolean match = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                match &= filter == null || filter.matches(obj);
            }
            if (match) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * 保存：按 id 替换，无 id 或 id 为 0 的行取下一个空闲 id
     */
    public static void save(DynamicObject obj) {
        List<Map<String, Object>> rows = rows(obj.getEntityName());
        long id = obj.getLong("id");
        if (id == 0L) {
            for (Map<String, Object> row : rows) {
                id = Math.max(id, ((Number) row.get("id")).longValue());
            }
            obj.set("id", ++id);
        }
        for (int i = 0; i < rows.size(); i++) {
            if (((Number) rows.get(i).get("id")).longValue() == id) {
                rows.set(i, obj.toRow());
                return;
            }
        }
        rows.add(obj.toRow());
    }

    /**
     * 按 id 删除行
     */
    public static void delete(String entity, Object id) {
        rows(entity).removeIf(row -> String.valueOf(row.get("id")).equals(String.valueOf(id)));
    }

    /**
     * 库中所有实体
     */
    public static Set<String> entities() {
        return tables.keySet();
    }

    /**
     * 事务快照
     */
    public static String snapshot() {
        return GSON.toJson(tables);
    }

    /**
     * 回滚到快照
     */
    public static void restore(String snapshot) {
        tables = GSON.fromJson(snapshot, new TypeToken<LinkedHashMap<String, List<Map<String, Object>>>>() { }.getType());
    }

    private static List<Map<String, Object>> rows(String entity) {
        return tables.computeIfAbsent(entity, k -> new ArrayList<>());
    }
}
