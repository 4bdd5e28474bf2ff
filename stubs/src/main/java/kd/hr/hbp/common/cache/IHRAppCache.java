/*
 * Stand-in of the HR base platform's app cache interface.
 */
package kd.hr.hbp.common.cache;

/**
 * 应用缓存接口替身
 */
public interface IHRAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);
}
