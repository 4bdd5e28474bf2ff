/*
 * Stand-in of the host platform's operation plug-in base: the operation runner hands it the
 * operation key, the result and the option, then raises the events in the platform's order.
 */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 操作插件基类替身
 */
public abstract class AbstractOperationServicePlugIn {

    protected OperationResult operationResult;
    protected OperateOption operateOption;
    private String operationKey;

    /**
     * 运行器在事件前注入操作上下文
     */
    public void initialize(String operationKey, OperationResult operationResult, OperateOption operateOption) {
        this.operationKey = operationKey;
        this.operationResult = operationResult;
        this.operateOption = operateOption;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void onPreparePropertys(PreparePropertysEventArgs args) {
    }

    public void onAddValidators(AddValidatorsEventArgs args) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
    }
}
