/*
 * Stand-in of the host platform's print work: the print tasks to render.
 */
package kd.bos.print.api;

import java.util.List;

/**
 * 打印作业替身
 */
public class PrintWork {

    private List<PrintTask> taskList;

    public void setPrintLang(String printLang) {
    }

    public void setExpType(String expType) {
    }

    public List<PrintTask> getTaskList() {
        return taskList;
    }

    public void setTaskList(List<PrintTask> taskList) {
        this.taskList = taskList;
    }
}
