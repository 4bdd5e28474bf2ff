/*
 * Stand-in of the host platform's cache factory: hands out the temp file cache.
 */
package kd.bos.cache;

/**
 * 缓存工厂替身
 */
public final class CacheFactory {

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return new CacheFactory();
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }
}
