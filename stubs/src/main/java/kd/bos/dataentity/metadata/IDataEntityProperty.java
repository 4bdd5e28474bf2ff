/*
 * Stand-in of the host platform's entity property type: a field of an entity's metadata.
 */
package kd.bos.dataentity.metadata;

/**
 * 实体属性替身
 */
public interface IDataEntityProperty {
}
