/*
 * Stand-in of the host platform's print task: a template id and the bill ids to print with it.
 */
package kd.bos.print.api;

import java.util.List;

/**
 * 打印任务替身
 */
public class PrintTask {

    private String tplId;
    private List<Object> pkIds;

    public String getTplId() {
        return tplId;
    }

    public void setTplId(String tplId) {
        this.tplId = tplId;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }
}
