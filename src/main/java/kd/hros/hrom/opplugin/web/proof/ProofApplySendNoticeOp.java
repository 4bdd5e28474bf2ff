/*
 * Sends claim notices for proof-apply bills, either for one fixed notice type or split by receive
 * method, and then advances the bills in their process. send_c_notice_b and send_e_notice use one
 * template pair for all bills, while sendnotice groups bills by receivemethod and runs the same
 * batch once per group. Each batch messages the employee's user, emails the contact address and
 * marks the notice as sent, then saves, moves processing status 1 to 2 with task consent and
 * updates workflow business keys.
 */
package kd.hros.hrom.opplugin.web.proof;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hros.common.utils.ProofApplySendMessageUtil;
import kd.hros.hrom.business.helper.ProofApplyDBServiceHelper;
import kd.hros.hrom.opplugin.web.proof.util.WfTaskBusinessKeyUpdateUtil;
import kd.hros.hrom.opplugin.web.proof.validators.EnterpriseSignedValidator;
import kd.hros.hrom.opplugin.web.proof.validators.ProcessingStatusValidator;

/**
 * @description 证明管理 批量发送领取通知
 */
public class ProofApplySendNoticeOp extends ProofApplyBaseOp {

    private static final Log LOG = LogFactory.getLog(ProofApplySendNoticeOp.class);


    /**
     * Adds the processing-status and enterprise-signed validators after the base validators, so
     * bills must pass those checks before the sending step.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new ProcessingStatusValidator());
        args.addValidator(new EnterpriseSignedValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);

        String operationKey = args.getOperationKey();
        DynamicObject[] bills = args.getDataEntities();
        LOG.info("operationKey:{}", operationKey);

        // Keys other than the three cases fall to the empty default and get just the base
        // handling.
        switch (operationKey) {
            case "send_c_notice_b":
                batchSendNotice(bills, "hrom_send_c_notice_1", "hrom_send_c_notice_2");
                break;
            case "send_e_notice":
                batchSendNotice(bills, "hrom_send_e_notice_1", "hrom_send_e_notice_2");
                break;
            case "sendnotice":
                sendCENotice(bills);
                break;
            default:
        }
    }

    /**
     * Splits bills by receivemethod, 0 to the c notice templates and 1 to the e notice templates;
     * for example bills with receivemethod 0, 1 and 2 give one bill to each batch and the third
     * bill gets no notice.
     */
    private void sendCENotice(DynamicObject[] bills) {
        List<DynamicObject> cNoticeBills = new ArrayList<>();
        List<DynamicObject> eNoticeBills = new ArrayList<>();

        for (DynamicObject bill : bills) {
            String receivemethod = bill.getString("receivemethod");
            if ("0".equals(receivemethod)) {
                cNoticeBills.add(bill);
            } else if ("1".equals(receivemethod)) {
                eNoticeBills.add(bill);
            }
        }

        // Each non-empty group is its own batch, so saving, the status step and the business key
        // update run once per group.
        if (!cNoticeBills.isEmpty()) {
            batchSendNotice(cNoticeBills.toArray(new DynamicObject[0]), "hrom_send_c_notice_1", "hrom_send_c_notice_2");
        }
        if (!eNoticeBills.isEmpty()) {
            batchSendNotice(eNoticeBills.toArray(new DynamicObject[0]), "hrom_send_e_notice_1", "hrom_send_e_notice_2");
        }
    }

    /**
     * Same flow as the e-certificate send, except that the email call passes false as its last
     * flag.
     */
    private void batchSendNotice(DynamicObject[] bills, String msgTemplateNumber, String emailTemplateNumber) {
        ProofApplySendMessageUtil messageUtil = new ProofApplySendMessageUtil();
        Map<String, Object> idAndEmail = new HashMap<>(10);

        for (DynamicObject bill : bills) {
            // The primary key is cast to a primitive long, so every bill must carry a numeric id.
            long id = (long) bill.getPkValue();
            // A failure on one bill is logged and the loop continues; that bill keeps its
            // noticeclaimstatus but is still saved and passed to the status step.
            try {
                StringJoiner joiner = new StringJoiner(",");
                joiner.add("employee");
                joiner.add("contactemail");
                joiner.add("billno");
                joiner.add("resignprocinstid");
                // Reloads the bill by id so employee and contactemail come from stored data.
                DynamicObject proofApply = ProofApplyDBServiceHelper.queryOne("hrom_proofapply",
                        joiner.toString(),
                        new QFilter[]{new QFilter("id", "=", id)});
                if (proofApply != null) {
                    DynamicObject employee = proofApply.getDynamicObject("employee");
                    if (employee != null) {
                        String empNumber = (String) employee.get("empnumber");
                        DynamicObject user = ProofApplyDBServiceHelper.getUserByEmpNumber(empNumber);
                        if (user != null) {
                            Long userId = user.getLong("id");
                            messageUtil.sendMessageToUser(userId, msgTemplateNumber, id);
                            String contactEmail = proofApply.getString("contactemail");
                            messageUtil.sendEmailNotification(emailTemplateNumber, id, contactEmail, false);
                            if ("hrom_send_e_certificate_1".equals(msgTemplateNumber)) {
                                idAndEmail.put(String.valueOf(id), contactEmail);
                            }
                            // Set only when a user was found and both sends returned without
                            // throwing.
                            bill.set("noticeclaimstatus", "1");
                        }
                    }
                }
            } catch (Exception exception) {
                LOG.error("Batch send electronic proof notification failed", exception);
            }
        }
        // Saves first so noticeclaimstatus is stored before processingstatus is changed and saved
        // again.
        SaveServiceHelper.save(bills);
        // Bills at status 1 move to 2 even when their notice failed above, because this step
        // checks only processingstatus.
        batchConfirmProcess(bills);
        if (!idAndEmail.isEmpty()) {
            createSendRecord(idAndEmail);
        }
    }

    /**
     * Moves status 1 bills to 2 and consents their tasks; for example bills with resignprocinstid
     * 501 and 0, both at status 1, send only 501 to the service but both bills are saved.
     */
    private void batchConfirmProcess(DynamicObject[] bills) {
        List<DynamicObject> updateBills = new ArrayList<>(bills.length);
        List<Long> activityIns = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if ("1".equals(bill.get("processingstatus"))) {
                bill.set("processingstatus", "2");
                Long resignprocinstid = bill.getLong("resignprocinstid");
                LOG.info("resignprocinstid:{}", resignprocinstid);
                // Zero means no linked activity instance, so no task id is added for that bill.
                if (resignprocinstid != 0) {
                    activityIns.add(resignprocinstid);
                }
                updateBills.add(bill);
            }
        }
        // 计划任务-已办
        HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSActivityService", "batchConsentTask",
                new Object[]{activityIns, ""});
        // Only bills changed above are saved, while the business key update gets the whole batch.
        SaveServiceHelper.save(updateBills.toArray(new DynamicObject[0]));

        //流程业务主键更新
        WfTaskBusinessKeyUpdateUtil.updateBusinessKeyInNewTx(bills);

    }

}
