/*
 * Stand-in of the host platform's operation runner: reads the operation of the entity's metadata
 * and raises the platform's events on its plug-ins in order, runs the validators (bills with errors
 * are dropped), then the operation's own effect: save stores the bills, submit sets billstatus B,
 * unsubmit sets A, consent completes the bill's open workflow task (wf_task) that the current user
 * takes part in; other keys have none.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.stub.Meta;

/**
 * 操作服务替身
 */
public final class OperationServiceHelper {

    private static final Log LOG = LogFactory.getLog(OperationServiceHelper.class);

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] bills,
                                                 OperateOption option) {
        JsonObject meta = Meta.of(entity);
        JsonObject operation = meta == null ? null : meta.getAsJsonObject("operations").getAsJsonObject(operationKey);
        if (operation == null) {
            throw new KDBizException("No operation " + operationKey + " on " + entity);
        }
        OperationResult result = new OperationResult();
        try {
            List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
            for (Object plugIn : instances(operation, "plugins")) {
                ((AbstractOperationServicePlugIn) plugIn).initialize(operationKey, result, option);
                plugIns.add((AbstractOperationServicePlugIn) plugIn);
            }
            List<AbstractValidator> validators = new ArrayList<>();
            for (Object validator : instances(operation, "validators")) {
                validators.add((AbstractValidator) validator);
            }
            PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
            AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(bills, validators);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.onPreparePropertys(prepareArgs);
            }
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.onAddValidators(validatorArgs);
            }
            DynamicObject[] passed = validate(validators, bills, operationKey,
                    operation.get("name").getAsString(), option, result);
            if (passed.length == 0) {
                return result;
            }
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(operationKey, passed));
            }
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, passed));
            }
            ownEffect(operationKey, passed, result);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, passed));
            }
        } catch (Exception e) {
            // A failure here is only logged and reported in the result. Bills already saved by
            // ownEffect or by a plug-in stay changed in the store, whereas the platform runs these
            // steps in a transaction that it rolls back.
            LOG.error("Operation {} failed", operationKey, e);
            result.setSuccess(false);
            result.setMessage(e.toString());
        }
        return result;
    }

    private static List<Object> instances(JsonObject operation, String kind) throws ReflectiveOperationException {
        List<Object> result = new ArrayList<>();
        if (operation.has(kind)) {
            for (JsonElement name : operation.getAsJsonArray(kind)) {
                result.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
            }
        }
        return result;
    }

    private static DynamicObject[] validate(List<AbstractValidator> validators, DynamicObject[] bills,
                                            String operationKey, String name, OperateOption option,
                                            OperationResult result) {
        ExtendedDataEntity[] entities = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            entities[i] = new ExtendedDataEntity(bills[i]);
        }
        Set<DynamicObject> failed = new LinkedHashSet<>();
        for (AbstractValidator validator : validators) {
            validator.initialize(entities, operationKey, name, option);
            validator.validate();
            validator.getErrors().forEach((entity, messages) -> {
                failed.add(entity.getDataEntity());
                messages.forEach(message -> result.addError(entity.getDataEntity().getString("billno"), message));
            });
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (!failed.contains(bill)) {
                passed.add(bill);
            }
        }
        return passed.toArray(new DynamicObject[0]);
    }

    private static void ownEffect(String operationKey, DynamicObject[] bills, OperationResult result) {
        switch (operationKey) {
            case "submit":
            case "unsubmit":
                for (DynamicObject bill : bills) {
                    bill.set("billstatus", "submit".equals(operationKey) ? "B" : "A");
                }
                SaveServiceHelper.save(bills);
                break;
            case "save":
                SaveServiceHelper.save(bills);
                break;
            case "consent":
                for (DynamicObject bill : bills) {
                    DynamicObject[] tasks = BusinessDataServiceHelper.load("wf_task", "id",
                            new QFilter[]{new QFilter("businesskey", "=", bill.getPkValue()),
                                    new QFilter("participant", "=", RequestContext.get().getCurrUserId())});
                    if (tasks.length == 0) {
                        result.addError(bill.getString("billno"), "No open workflow task of the current user to consent");
                    } else {
                        WorkflowServiceHelper.completeTask(tasks[0].getLong("id"),
                                RequestContext.get().getCurrUserId(), "consent", "", null);
                    }
                }
                break;
            default:
        }
    }
}
