/*
 * Stand-in of the host platform's file service factory.
 */
package kd.bos.fileservice;

/**
 * 文件服务工厂替身
 */
public final class FileServiceFactory {

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return new FileService();
    }
}
