/*
 * Supplies the template's status check for unsubmitting: it names id and billstatus as the fields
 * to select, accepts only a billstatus of "B" or "D", and otherwise gives a localized error
 * message.
 */
package kd.hros.hrom.opplugin.web.proof.validators;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class UnsubmitBillStatusValidator extends StatusValidatorTemplate{
    @Override
    protected String getSelectFields() {
        return "id,billstatus";
    }

    @Override
    protected boolean isValid(DynamicObject statusSource) {
        String billStatus = statusSource.getString("billstatus");
        // Calling equals on the constant means a null billstatus does not throw and is simply
        // rejected.
        return "B".equals(billStatus) || "D".equals(billStatus);
    }

    @Override
    protected String getErrorMessage() {
        return ResManager.loadKDString("单据状态必须是已提交、审批中才能撤销。", "UnsubmitBillStatusValidator_0", "hros-hrom-opplugin", new Object[0]);
    }
}
