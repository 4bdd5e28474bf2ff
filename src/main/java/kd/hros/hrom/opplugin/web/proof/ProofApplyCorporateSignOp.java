/*
 * Runs enterprise e-signing for proof applications under the batch sign and batch re-sign keys.
 * For each bill with a proof template, batchSign starts a signing flow through ProofSignService
 * when no flow number is stored, then calls the enterprise sign. Any failure sets
 * enterprisesignstatus to "2" with a reason and marks the bill. All processed bills are then saved
 * together, the savesignedfile attachments of the marked bills are removed, and the workflow task
 * business keys are refreshed in a new transaction.
 */
package kd.hros.hrom.opplugin.web.proof;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hros.hrom.business.helper.ProofApplyDBServiceHelper;
import kd.hros.hrom.business.service.ProofSignService;
import kd.hros.hrom.opplugin.web.proof.util.WfTaskBusinessKeyUpdateUtil;
import kd.hros.hrom.opplugin.web.proof.validators.CorporateReSignStatusValidator;
import kd.hros.hrom.opplugin.web.proof.validators.CorporateSignProcessingStatusValidator;

public class ProofApplyCorporateSignOp extends ProofApplyBaseOp {

    private static final Log LOG = LogFactory.getLog(ProofApplyCorporateSignOp.class);

    /**
     * Holds the operation key that the host hands the plug-in before onAddValidators, which adds
     * the re-sign validator only when this value equals corporate_again_sign_b.
     */
    private String currentOperationKey;

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        currentOperationKey = getOperationKey();
        //签署处理状态校验
        args.addValidator(new CorporateSignProcessingStatusValidator());
        //重新签署电子签状态校验
        if ("corporate_again_sign_b".equals(currentOperationKey)) {
            args.addValidator(new CorporateReSignStatusValidator());
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        currentOperationKey = args.getOperationKey();
        LOG.info("operationKey:{}", currentOperationKey);
        // Both keys share batchSign, and other keys do nothing here.
        switch (currentOperationKey) {
            //企业签-批量企业签署
            case "corporate_sign_b":
                //企业签-批量重新企业签署
            case "corporate_again_sign_b":
                batchSign(args.getDataEntities());
                break;
            default:
        }
    }

    /**
     * 批量签署
     *
     * @param bills 操作对象
     */
    private void batchSign(DynamicObject[] bills) {
        // attPkIds collects the ids of bills whose signing failed. A bill can appear twice when
        // both the start call and the sign call fail.
        List<DynamicObject> updateBills = new ArrayList<>(bills.length);
        List<String> attPkIds = new ArrayList<>(10);
        //签署接口
        for (DynamicObject bill : bills) {
            try {
                //获取证明开具模板
                DynamicObject proofTemplate = (DynamicObject) bill.get("prooftemplate");
                if (proofTemplate == null) {
                    LOG.info("Document ID: {} proof template is empty, skipping signing", bill.getPkValue());
                    // continue also skips updateBills, so a bill without a template is neither
                    // saved nor has its attachments removed here.
                    continue;
                }
                //判断是否是签署成功重新签署操作
                String enterpriseSignStatus = bill.getString("enterprisesignstatus");
                if ("1".equals(enterpriseSignStatus)) {
                    // A bill with status "1" gets its signnum cleared, so a new flow is started
                    // below instead of reusing the old number.
                    bill.set("signnum", "");
                }

                String signNum = bill.getString("signnum");
                //判断流程编号是否为空
                if (signNum.isEmpty()) {
                    //调用发起接口
                    SignRespParam toSignRespParam = ProofSignService.getInstance().toSign(bill, proofTemplate);
                    LOG.info("toSignRespParam:{}", toSignRespParam);
                    if (toSignRespParam != null && toSignRespParam.getContractNo() != null) {
                        String contractNo = toSignRespParam.getContractNo();
                        bill.set("signnum", contractNo);
                        // 保存流程编号
                        SaveServiceHelper.save(new DynamicObject[]{bill});
                    } else {
                        bill.set("enterprisesignstatus", "2");
                        String failReason = ResManager.loadKDString("电子签署接口调用异常，请联系管理员",
                                "proofApplyOpPlugin_1", "hros-hrom-opplugin", new Object[0]);
                        bill.set("signfailreason", failReason);
                        attPkIds.add(bill.getPkValue().toString());
                    }
                }
                //调用企业签署接口
                boolean autoSign = false;
                // The sign call runs even when starting the flow failed. A null result, or a null
                // or empty contract number, counts as failure.
                SignRespParam signRespParam = ProofSignService.getInstance().sign(bill, proofTemplate, autoSign);
                LOG.info("ID: {} , signRespParam: {}", bill.getPkValue(), signRespParam);
                LOG.info("signRespParam.getContractNo :{}", signRespParam == null ? null : signRespParam.getContractNo());
                if (signRespParam == null || signRespParam.getContractNo() == null || signRespParam.getContractNo().isEmpty()) {
                    String signfailreason = ResManager.loadKDString("电子签署接口调用异常，请联系管理员",
                            "proofApplyOpPlugin_1", "hros-hrom-opplugin", new Object[0]);
                    bill.set("signfailreason", signfailreason);
                    bill.set("enterprisesignstatus", "2");
                    LOG.info("ID: {} , Corporate signing operation failed", bill.getPkValue());
                    attPkIds.add(bill.getPkValue().toString());
                }
            } catch (KDBizException exception) {
                LOG.error("Corporate signing operation encountered an exception", exception);
                bill.set("enterprisesignstatus", "2");
                bill.set("signfailreason", exception.getMessage());
                attPkIds.add(bill.getPkValue().toString());
            }
            updateBills.add(bill);
        }
        LOG.info("updateBills:{}", updateBills);
        // One save writes all processed bills, including their new status and fail reason.
        SaveServiceHelper.save(updateBills.toArray(new DynamicObject[0]));

        LOG.info("attPkIds:{}", attPkIds);
        LOG.info("AttachmentRemove formId={}, pkIds={}", "hrom_proofapply", attPkIds);

        // The filter matches attachments of the failed bills in the savesignedfile panel, and each
        // match is removed by its FNUMBER and FInterId.
        QFilter[] qFilters = new QFilter[]{new QFilter("finterid", "in", attPkIds),
                new QFilter("fattachmentpanel", "=", "savesignedfile")};
        DynamicObject[] attachments = ProofApplyDBServiceHelper.query("bos_attachment",
                "ID,FInterId,FFileId,FNUMBER", qFilters);
        LOG.info("attachments={}", attachments);
        for (int i = 0; i < attachments.length; i++) {
            Object fileUid = attachments[i].get("FNUMBER");
            Object fInterId = attachments[i].get("FInterId");
            AttachmentServiceHelper.remove("hrom_proofapply", fInterId, fileUid);
        }
        // This runs for every bill passed in, including those skipped for having no template.
        WfTaskBusinessKeyUpdateUtil.updateBusinessKeyInNewTx(bills);
    }

}
