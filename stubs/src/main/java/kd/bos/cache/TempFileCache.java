/*
 * Stand-in of the host platform's temp file cache: writes files/tempfile/<id>/<name> of the data
 * folder and answers <base>/tempfile/download.do?configKey=...&id=... (expiry is not enforced).
 */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import kd.bos.stub.Store;
import kd.bos.url.UrlService;

/**
 * 临时文件缓存替身
 */
public class TempFileCache {

    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        String id = UUID.randomUUID().toString().replace("-", "");
        Path target = Store.file("tempfile/" + id + "/" + name);
        try {
            Files.createDirectories(target.getParent());
            Files.copy(in, target);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return UrlService.getDomainContextUrl() + "/tempfile/download.do?configKey=tempfile&id=" + id;
    }
}
