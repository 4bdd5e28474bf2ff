/*
 * Lets terminate handling proceed only when processingstatus is "1", or when it is "0" and
 * billstatus is not "A". Both fields are loaded together for stored bills.
 */
package kd.hros.hrom.opplugin.web.proof.validators;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 终止办理状态校验
 */
public class TerminateHandleStatusValidator extends StatusValidatorTemplate {

    @Override
    protected String getSelectFields() {
        return "id,processingstatus,billstatus";
    }

    @Override
    protected boolean isValid(DynamicObject statusSource) {
        String processingStatus = statusSource.getString("processingstatus");
        String billStatus = statusSource.getString("billstatus");
        
        // 仅可操作办理状态为"申请中（不含暂存）"、"办理中"的数据
        boolean isApplyingNotDraft = "0".equals(processingStatus) && !"A".equals(billStatus);
        boolean isProcessing = "1".equals(processingStatus);
        
        // Examples: "0" with "B" passes, "0" with "A" fails, and "1" passes whatever the
        // billstatus; "2" always fails.
        return isApplyingNotDraft || isProcessing;
    }

    @Override
    protected String getErrorMessage() {
        return ResManager.loadKDString("仅可操作办理状态为\"申请中（不含暂存）\"、\"办理中\"的数据。",
                "TerminateHandleStatusValidator_0", "hros-hrom-opplugin");
    }
}
