/*
 * Lets the enterprise sign operation proceed only when processingstatus is "1", with a message key
 * of its own.
 */
package kd.hros.hrom.opplugin.web.proof.validators;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 企业签署办理状态校验
 */
public class CorporateSignProcessingStatusValidator extends StatusValidatorTemplate {

    @Override
    protected String getSelectFields() {
        return "id,processingstatus";
    }

    @Override
    protected boolean isValid(DynamicObject statusSource) {
        String processingStatus = statusSource.getString("processingstatus");
        // The rule matches the confirm check exactly; only the resource key of the error text
        // differs.
        return "1".equals(processingStatus);
    }

    @Override
    protected String getErrorMessage() {
        return ResManager.loadKDString("仅可操作办理状态为\"办理中\"的数据。",
                "CorporateSignProcessingStatusValidator_0", "hros-hrom-opplugin");
    }
}
