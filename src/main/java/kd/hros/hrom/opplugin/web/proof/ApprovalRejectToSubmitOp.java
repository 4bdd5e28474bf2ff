/*
 * After the operation's transaction finishes, sets billstatus to "F" on every bill the operation
 * handled and saves them again. onPreparePropertys adds billstatus to the loaded fields so that
 * the set has a property to write.
 */
package kd.hros.hrom.opplugin.web.proof;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hros.common.constants.ProofApplyConstants;

/**
 * @Description 操作完成后将单据状态置为 F 并保存
 */
public final class ApprovalRejectToSubmitOp extends AbstractOperationServicePlugIn implements ProofApplyConstants {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		super.onPreparePropertys(args);
		List<String> fieldKeys = args.getFieldKeys();
		fieldKeys.add("billstatus");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs args) {
		super.afterExecuteOperationTransaction(args);
		DynamicObject[] bills = args.getDataEntities();
		for (DynamicObject bill : bills) {
			bill.set("billstatus", "F");
		}
		// A single batch save writes all bills, and it runs after the operation's own transaction
		// has finished.
		SaveServiceHelper.save(bills);
	}

}
