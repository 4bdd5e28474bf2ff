/*
 * Stand-in of the host platform's main entity type: the fields of an entity.
 */
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 主实体类型替身
 */
public class MainEntityType {

    private final Map<String, IDataEntityProperty> fields;

    MainEntityType(Map<String, IDataEntityProperty> fields) {
        this.fields = fields;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return fields;
    }
}
