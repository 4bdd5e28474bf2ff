/*
 * Stand-in of the host platform's file path helper: the file-service path of an attachment URL
 * (the URL-decoded path= parameter) or of a path.
 */
package kd.bos.web.actions.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 文件路径工具替身
 */
public final class FilePathUtil {

    private FilePathUtil() {
    }

    public static String dealPath(String url, String type) {
        int at = url.indexOf("path=");
        if (at < 0) {
            return url;
        }
        String path = url.substring(at + 5).split("&")[0];
        try {
            return URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
