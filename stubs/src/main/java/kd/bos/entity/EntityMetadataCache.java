/*
 * Stand-in of the host platform's entity metadata cache: reads the project's metadata resources.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.stub.Meta;

/**
 * 实体元数据缓存替身
 */
public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        Meta.of(entity).getAsJsonObject("fields").keySet().forEach(name -> fields.put(name, new IDataEntityProperty() { }));
        return new MainEntityType(fields);
    }
}
