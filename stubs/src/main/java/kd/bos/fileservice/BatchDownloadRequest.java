/*
 * Stand-in of the host platform's batch download request: a file name and directories of files.
 */
package kd.bos.fileservice;

/**
 * 批量下载请求替身
 */
public class BatchDownloadRequest {

    private final String fileName;
    private Dir[] dirs;

    public BatchDownloadRequest(String fileName, String type) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public Dir[] getDirs() {
        return dirs;
    }

    public void setDirs(Dir[] dirs) {
        this.dirs = dirs;
    }

    /**
     * 目录
     */
    public static class Dir {

        private final String name;
        private File[] files;

        public Dir(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public File[] getFiles() {
            return files;
        }

        public void setFiles(File[] files) {
            this.files = files;
        }
    }

    /**
     * 文件
     */
    public static class File {

        private final String name;
        private final String url;

        public File(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return name + "=" + url;
        }
    }
}
