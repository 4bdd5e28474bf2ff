/*
 * Stand-in of the host platform's workflow service over the wf_hitaskinst rows of the stand-in
 * store: a task is open, completed (with its decision) or abandoned.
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
            task.set("state", "abandoned");
            Store.save(task);
        }
    }

    public static void completeTask(Long taskId, Long userId, String decision, String opinion,
                                    Map<String, Object> variables) {
        for (DynamicObject task : Store.load("wf_hitaskinst", new QFilter("id", "=", taskId))) {
            task.set("state", "completed");
            task.set("decision", decision);
            Store.save(task);
        }
    }

    private static DynamicObject[] openTasks(String businessKey) {
        return Store.load("wf_hitaskinst", new QFilter("businesskey", "=", businessKey),
                new QFilter("state", "=", "open"));
    }
}
