/*
 * Stand-in of the host platform's resource manager: answers the given text, formatted with its
 * arguments when there are any (no translations are held).
 */
package kd.bos.dataentity.resource;

/**
 * 多语言资源替身
 */
public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
