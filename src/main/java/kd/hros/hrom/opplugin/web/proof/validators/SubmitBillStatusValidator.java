/*
 * Lets submit proceed only when billstatus is "A" or "F", read through the template.
 */
package kd.hros.hrom.opplugin.web.proof.validators;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 提交操作单据状态校验
 */
public class SubmitBillStatusValidator extends StatusValidatorTemplate {

    @Override
    protected String getSelectFields() {
        return "id,billstatus";
    }

    @Override
    protected boolean isValid(DynamicObject statusSource) {
        String billStatus = statusSource.getString("billstatus");
        // Any other value fails, including a null status on a new bill that never had one set.
        return "A".equals(billStatus) || "F".equals(billStatus);
    }

    @Override
    protected String getErrorMessage() {
        return ResManager.loadKDString("只有暂存、待重新提交的数据才允许提交。",
                "SubmitBillStatusValidator_0", "hros-hrom-opplugin");
    }
}
