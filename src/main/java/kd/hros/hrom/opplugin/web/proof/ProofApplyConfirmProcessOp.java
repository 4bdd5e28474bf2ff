/*
 * Handles the batch confirm operation on proof applications. A validator checks status first.
 * Then, before the transaction, each bill in processing status "1" moves to "2", its linked
 * activity instance is consented through the hrcs activity service, and the bills are saved. Bills
 * not yet enterprise-signed then run the consent operation, falling back to completing their
 * workflow task directly. Finally, the workflow task business keys are refreshed in a new
 * transaction for every bill passed in.
 */
package kd.hros.hrom.opplugin.web.proof;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hros.hrom.opplugin.web.proof.util.WfTaskBusinessKeyUpdateUtil;
import kd.hros.hrom.opplugin.web.proof.validators.ConfirmProcessStatusValidator;

/**
 * @Description 员工证明申请处理 插件
 */
public class ProofApplyConfirmProcessOp  extends ProofApplyBaseOp {

    private static final Log LOG = LogFactory.getLog(ProofApplyConfirmProcessOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        //批量确认状态校验
        args.addValidator(new ConfirmProcessStatusValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        String operationKey = args.getOperationKey();
        LOG.info("operationKey:{}",operationKey);
        // Only the confirm_process_b key triggers the batch work; any other key passes through
        // unchanged.
        if ("confirm_process_b".equals(operationKey)) {
            //批量确认
            batchConfirmProcess(args.getDataEntities());
        }
    }




    /**
     * 批量接受
     *
     * @param bills 操作对象
     */
    private void batchConfirmProcess(DynamicObject[] bills) {
        List<DynamicObject> updateBills = new ArrayList<>(bills.length);
        List<Long> activityIns = new ArrayList<>();
        for (DynamicObject bill : bills) {
            Object processingstatus = bill.get("processingstatus");
            // Bills in any other processing status are not changed, saved or consented, but they
            // still reach the business-key update at the end.
            if ("1".equals(processingstatus)) {
                bill.set("processingstatus", "2");
                Long resignprocinstid = bill.getLong("resignprocinstid");
                LOG.info("resignprocinstid:{}",resignprocinstid);
                // A zero resignprocinstid is left out of the activity list, so only non-zero
                // instances are consented.
                if (resignprocinstid != 0L) {
                    activityIns.add(resignprocinstid);
                }
                updateBills.add(bill);
            }
        }
        // This call is made even when activityIns is empty.
        HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSActivityService", "batchConsentTask",
                new Object[] { activityIns, "" });
        SaveServiceHelper.save(updateBills.toArray(new DynamicObject[0]));
        for (DynamicObject bill : updateBills) {
            // 企业签状态不为1时执行同意操作，失败时直接完成工作流任务
            Object enterpriseSignStatus = bill.get("enterprisesignstatus");
            // Bills whose enterprisesignstatus is "1" skip this step. For the rest, the nested
            // consent runs one bill at a time, so one failure does not stop the others.
            if (!"1".equals(enterpriseSignStatus)) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("ishasright", "true");
                operateOption.setVariableValue("skipCheckDataPermission", "true");
                try {
                    OperationResult operationResult = OperationServiceHelper
                            .executeOperate("consent", "hrom_proofapply", new DynamicObject[]{bill}, operateOption);
                    LOG.info("enterprise sign consent operation result:{}", operationResult);
                    if (!operationResult.isSuccess()) {
                        LOG.info("consent operation not success, try complete workflow directly");
                        // A failed result and a thrown exception both fall back to completing the
                        // workflow task, and a failure there is only logged so the loop continues.
                        completeWorkflowByBusinessKey(bill);
                    }
                } catch (Exception e) {
                    LOG.info("enterprise sign consent operation failed, try complete workflow directly", e);
                    try {
                        completeWorkflowByBusinessKey(bill);
                    } catch (Exception we) {
                        LOG.info("complete workflow directly also failed", we);
                    }
                }
            }
        }
        WfTaskBusinessKeyUpdateUtil.updateBusinessKeyInNewTx(bills);
    }

    /**
     * Completes the first open task (wf_task) whose businesskey equals the bill's primary key as
     * text, acting as the current user with decision consent. If no task matches, nothing happens.
     */
    private void completeWorkflowByBusinessKey(DynamicObject bill) {
        DynamicObject[] tasks = BusinessDataServiceHelper.load("wf_task", "id",
                new QFilter[]{new QFilter("businesskey", "=", String.valueOf(bill.getPkValue()))});
        if (tasks != null && tasks.length > 0) {
            Long taskId = tasks[0].getLong("id");
            Long userId = RequestContext.get().getCurrUserId();
            WorkflowServiceHelper.completeTask(taskId, userId, "consent", "", new HashMap<>());
        }
    }

}
