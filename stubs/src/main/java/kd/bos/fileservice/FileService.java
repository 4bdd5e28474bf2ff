/*
 * Stand-in of the host platform's file service: reads files/<path> of the stand-in data folder.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import kd.bos.stub.Store;

/**
 * 文件服务替身
 */
public class FileService {

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(Store.file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
