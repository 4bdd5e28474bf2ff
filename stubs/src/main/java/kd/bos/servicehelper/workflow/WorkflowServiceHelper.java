/*
 * Stand-in of the host platform's workflow service over the stand-in store: open tasks are the
 * wf_task rows; completing (with its decision) or abandoning one moves it to the history task
 * rows of wf_hitaskinst.
 */
package kd.bos.servicehelper.workflow;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * 工作流服务替身
 */
public final class WorkflowServiceHelper {

    private WorkflowServiceHelper() {
    }

    public static boolean inProcess(String businessKey) {
        return openTasks(businessKey).length > 0;
    }

    public static void abandonByBusienssKey(String businessKey) {
        for (DynamicObject task : openTasks(businessKey)) {
            toHistory(task, "abandoned", "");
        }
    }

    public static void completeTask(Long taskId, Long userId, String decision, String opinion,
                                    Map<String, Object> variables) {
        for (DynamicObject task : Store.load("wf_task", new QFilter("id", "=", taskId))) {
            toHistory(task, "completed", decision);
        }
    }

    private static DynamicObject[] openTasks(String businessKey) {
        return Store.load("wf_task", new QFilter("businesskey", "=", businessKey));
    }

    private static void toHistory(DynamicObject task, String state, String decision) {
        Store.delete("wf_task", task.getPkValue());
        DynamicObject history = DynamicObject.fromRow("wf_hitaskinst", task.toRow());
        history.set("state", state);
        history.set("decision", decision);
        Store.save(history);
    }
}
