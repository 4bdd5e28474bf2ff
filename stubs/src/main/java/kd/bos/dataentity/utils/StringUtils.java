/*
 * Stand-in of the host platform's string helpers.
 */
package kd.bos.dataentity.utils;

/**
 * 字符串工具替身
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
