/*
 * Lets an operation proceed only for proof applications whose processingstatus is "1" or "2", read
 * through the template.
 */
package kd.hros.hrom.opplugin.web.proof.validators;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 办理状态校验：仅允许办理中、已办理
 */
public class ProcessingStatusValidator extends StatusValidatorTemplate {

    @Override
    protected String getSelectFields() {
        return "id,processingstatus";
    }

    @Override
    protected boolean isValid(DynamicObject statusSource) {
        String processingStatus = statusSource.getString("processingstatus");
        // Every other value fails, including "0" and a null status, and the user gets the same
        // message for all of them.
        return "1".equals(processingStatus) || "2".equals(processingStatus);
    }

    @Override
    protected String getErrorMessage() {
        return ResManager.loadKDString("仅可操作办理状态为\"办理中\"、\"已办理\"的数据。",
                "ProcessingStatusValidator_0", "hros-hrom-opplugin");
    }
}
