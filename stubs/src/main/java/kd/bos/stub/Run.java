/*
 * Stand-in start of the host platform: runs one operation on hrom_proofapply bills the way the
 * platform does when a user clicks its button, prints the result and writes the store back.
 * Usage: Run <dataDir> <userId> <operationKey> <billId,billId,...> [name=value ...]
 */
package kd.bos.stub;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 操作启动替身
 */
public final class Run {

    private Run() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: stubs/run <dataDir> <userId> <operationKey> <billId,billId,...> [name=value ...]");
            System.exit(2);
        }
        Store.open(Paths.get(args[0]));
        RequestContext.get().setCurrUserId(Long.parseLong(args[1]));
        List<Long> ids = new ArrayList<>();
        for (String id : args[3].split(",")) {
            ids.add(Long.valueOf(id.trim()));
        }
        OperateOption option = OperateOption.create();
        for (int i = 4; i < args.length; i++) {
            String[] variable = args[i].split("=", 2);
            option.setVariableValue(variable[0], variable.length > 1 ? variable[1] : "");
        }
        DynamicObject[] bills = Store.load("hrom_proofapply", new QFilter("id", "in", ids));
        OperationResult result = OperationServiceHelper.executeOperate(args[2], "hrom_proofapply", bills, option);
        System.out.println("success: " + result.isSuccess());
        result.getErrors().forEach(error -> System.out.println("error: " + error));
        System.out.println("message: " + result.getMessage());
        System.out.println("customData: " + result.getCustomData());
        Store.write();
    }
}
