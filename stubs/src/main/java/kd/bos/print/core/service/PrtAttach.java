/*
 * Stand-in of the host platform's print result: one attach detail (file path) per printed bill.
 */
package kd.bos.print.core.service;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印结果替身
 */
public class PrtAttach {

    private final List<AttachDetail> attachDetail = new ArrayList<>();

    public List<AttachDetail> getAttachDetail() {
        return attachDetail;
    }

    /**
     * 打印文件
     */
    public static class AttachDetail {

        private final String filePath;

        public AttachDetail(String filePath) {
            this.filePath = filePath;
        }

        public String getFilePath() {
            return filePath;
        }
    }
}
