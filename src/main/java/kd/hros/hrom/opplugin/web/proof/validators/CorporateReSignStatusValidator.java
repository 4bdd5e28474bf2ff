/*
 * Lets a re-sign operation proceed only for proof applications whose enterprisesignstatus is "1"
 * or "2", read through the template.
 */
package kd.hros.hrom.opplugin.web.proof.validators;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 企业签署状态校验：仅允许企业已签署、企业签署失败
 */
public class CorporateReSignStatusValidator extends StatusValidatorTemplate {

    @Override
    protected String getSelectFields() {
        return "id,enterprisesignstatus";
    }

    @Override
    protected boolean isValid(DynamicObject statusSource) {
        String signStatus = statusSource.getString("enterprisesignstatus");
        // Any other value fails, including null or an unset status, and the message then points
        // the user to the enterprise sign button.
        return "1".equals(signStatus) || "2".equals(signStatus);
    }

    @Override
    protected String getErrorMessage() {
        return ResManager.loadKDString(
                "仅可操作企业签署状态为 \"企业已签署\"、\"企业签署失败\"的数据，如需进行企业签署，请先点击\"企业签署\"按钮",
                "CorporateReSignStatusValidator_0",
                "hros-hrom-opplugin");
    }
}
