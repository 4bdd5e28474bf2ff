/*
 * Terminates the handling of proof-apply bills in batch when the operation key is
 * terminate_handle_b. Every bill is marked terminated and any workflow running on it is abandoned.
 * Linked activity tasks are terminated through a remote service, bills with an activity instance
 * also run the terminate operation on hrom_proofapply, and finally all bills are saved.
 */
package kd.hros.hrom.opplugin.web.proof;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hros.hrom.opplugin.web.proof.validators.TerminateHandleStatusValidator;

/**
 * @description 证明管理 批量终止办理
 */
public class ProofApplyTerminateHandleOp extends ProofApplyBaseOp {

    private static final Log LOG = LogFactory.getLog(ProofApplyTerminateHandleOp.class);


    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new TerminateHandleStatusValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);

        String operationKey = args.getOperationKey();
        LOG.info("operationKey:{}", operationKey);

        if ("terminate_handle_b".equals(operationKey)) {
            batchTerminateHandle(args.getDataEntities());
        }
    }

    /**
     * Builds two sets while marking the bills: bills with an activityins go to the terminate
     * operation, and non-null, nonzero resignprocinstid values go to the task termination call.
     */
    private void batchTerminateHandle(DynamicObject[] bills) {
        List<DynamicObject> billActivity = new ArrayList<>();
        List<Long> activityIns = new ArrayList<>();
        for (DynamicObject bill : bills) {
            DynamicObject activity = bill.getDynamicObject("activityins");
            if (activity != null) {
                billActivity.add(bill);
            }
            Long resignprocinstid = bill.getLong("resignprocinstid");
            if (resignprocinstid != null && resignprocinstid != 0L) {
                activityIns.add(resignprocinstid);
            }
            // Status 3 and bill status G are set on every bill, whether or not it has an activity
            // or a running workflow.
            bill.set("processingstatus", "3");
            bill.set("billstatus", "G");

            //检查当前流程是否在进行当中。是则终止
            if (WorkflowServiceHelper.inProcess(bill.getString("id"))) {
                WorkflowServiceHelper.abandonByBusienssKey(bill.getString("id"));
            }

        }
        // 计划任务-终止
        HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSActivityService", "batchTerminateTask", new Object[]{activityIns, "Quit Apply Terminated"});
        // Runs with the inherited operateOption on the bills that have an activity; the result is
        // only logged and not checked before the final save.
        OperationResult operationResult = OperationServiceHelper.executeOperate("terminate", "hrom_proofapply",
                billActivity.toArray(new DynamicObject[0]), operateOption);
        LOG.info("batchTerminateTask:{}", operationResult);
        SaveServiceHelper.save(bills);
    }
}
