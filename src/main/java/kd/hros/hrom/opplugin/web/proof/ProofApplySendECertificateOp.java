/*
 * Sends the electronic-certificate notice for proof-apply bills in batch and then advances them in
 * their process. When the operation key is send_e_certificate_b, each bill is reloaded by id, the
 * employee's user gets an in-app message and the bill's contact email gets an email, and the
 * bill's noticeclaimstatus is set to 1. All bills are then saved, those at processing status 1
 * move to 2 with their linked activity tasks consented, workflow business keys are updated, and a
 * send record is created from the collected id-to-email pairs.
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
 * @description 证明管理 电子证明发送
 */
public class ProofApplySendECertificateOp extends ProofApplyBaseOp {

    private static final Log LOG = LogFactory.getLog(ProofApplySendECertificateOp.class);


    /**
     * Adds the processing-status and enterprise-signed validators after the base validators, so
     * bills must pass those checks before the transaction events below run on them.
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
        // Only this key triggers sending; any other key gets just the base handling.
        if ("send_e_certificate_b".equals(operationKey)) {
            batchSendNotice(bills, "hrom_send_e_certificate_1", "hrom_send_e_certificate_2");
        }
    }

    private void batchSendNotice(DynamicObject[] bills, String msgTemplateNumber, String emailTemplateNumber) {
        ProofApplySendMessageUtil messageUtil = new ProofApplySendMessageUtil();
        Map<String, Object> idAndEmail = new HashMap<>(10);

        for (DynamicObject bill : bills) {
            // The primary key is cast to a primitive long, so every bill must carry a numeric id.
            long id = (long) bill.getPkValue();
            // Each bill has its own try block: a failure is logged and the loop moves on, which
            // leaves that bill's noticeclaimstatus unchanged while the later save and status step
            // still include it.
            try {
                StringJoiner joiner = new StringJoiner(",");
                joiner.add("employee");
                joiner.add("contactemail");
                joiner.add("billno");
                joiner.add("resignprocinstid");
                // Reloads the bill by id to read employee and contactemail from stored data rather
                // than from the in-memory bill.
                DynamicObject proofApply = ProofApplyDBServiceHelper.queryOne("hrom_proofapply",
                        joiner.toString(),
                        new QFilter[]{new QFilter("id", "=", id)});
                if (proofApply != null) {
                    DynamicObject employee = proofApply.getDynamicObject("employee");
                    if (employee != null) {
                        String empNumber = (String) employee.get("empnumber");
                        DynamicObject user = ProofApplyDBServiceHelper.getUserByEmpNumber(empNumber);
                        // With no stored bill, no employee or no user for the employee number, the
                        // bill is skipped with no message, email or status change.
                        if (user != null) {
                            Long userId = user.getLong("id");
                            messageUtil.sendMessageToUser(userId, msgTemplateNumber, id);
                            String contactEmail = proofApply.getString("contactemail");
                            messageUtil.sendEmailNotification(emailTemplateNumber, id, contactEmail, true);
                            // The caller always passes this template, so every notified bill adds
                            // its id and contact email to the send-record map.
                            if ("hrom_send_e_certificate_1".equals(msgTemplateNumber)) {
                                idAndEmail.put(String.valueOf(id), contactEmail);
                            }
                            bill.set("noticeclaimstatus", "1");
                        }
                    }
                }
            } catch (Exception exception) {
                LOG.error("Batch send electronic proof notification failed", exception);
            }
        }
        // Saves all bills first so the noticeclaimstatus set above is stored before the process
        // step changes processingstatus and saves again.
        SaveServiceHelper.save(bills);
        batchConfirmProcess(bills);
        if (!idAndEmail.isEmpty()) {
            createSendRecord(idAndEmail);
        }
    }

    /**
     * Moves bills at processing status 1 to 2 and consents their linked tasks; for example bills A
     * (status 1, resignprocinstid 501), B (status 1, 0) and C (status 2) give activityIns [501]
     * and save A and B, leaving C as it is.
     */
    private void batchConfirmProcess(DynamicObject[] bills) {
        List<DynamicObject> updateBills = new ArrayList<>(bills.length);
        List<Long> activityIns = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if ("1".equals(bill.get("processingstatus"))) {
                bill.set("processingstatus", "2");
                Long resignprocinstid = bill.getLong("resignprocinstid");
                LOG.info("resignprocinstid:{}", resignprocinstid);
                // Zero means no linked activity instance, so the bill is still updated but adds no
                // task id.
                if (resignprocinstid != 0) {
                    activityIns.add(resignprocinstid);
                }
                updateBills.add(bill);
            }
        }
        // 计划任务-已办
        HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSActivityService", "batchConsentTask",
                new Object[]{activityIns, ""});
        // Only the changed bills are saved here, while the business key update below receives
        // every bill of the batch.
        SaveServiceHelper.save(updateBills.toArray(new DynamicObject[0]));
        // 流程业务主键更新
        WfTaskBusinessKeyUpdateUtil.updateBusinessKeyInNewTx(bills);
    }

}
