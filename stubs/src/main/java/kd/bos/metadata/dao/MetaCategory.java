/*
 * Stand-in of the host platform's metadata category.
 */
package kd.bos.metadata.dao;

/**
 * 元数据类别替身
 */
public enum MetaCategory {
    Form
}
