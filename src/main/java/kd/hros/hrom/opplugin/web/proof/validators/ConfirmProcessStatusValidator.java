/*
 * Lets an operation proceed only for proof applications whose processingstatus is "1", using the
 * template's stored-row or new-bill status source.
 */
package kd.hros.hrom.opplugin.web.proof.validators;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 办理状态校验：仅允许办理中
 */
public class ConfirmProcessStatusValidator extends StatusValidatorTemplate {

    @Override
    protected String getSelectFields() {
        return "id,processingstatus";
    }

    @Override
    protected boolean isValid(DynamicObject statusSource) {
        String processingStatus = statusSource.getString("processingstatus");
        // Putting the literal first makes a null status fail the check instead of throwing.
        return "1".equals(processingStatus);
    }

    @Override
    protected String getErrorMessage() {
        return ResManager.loadKDString("仅可操作办理状态为\"办理中\"的数据。",
                "ConfirmProcessStatusValidator_0", "hros-hrom-opplugin");
    }
}
