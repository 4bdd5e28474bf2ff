/*
 * Stand-in of the host platform's validator base: the runner hands it the bills, the operation key,
 * its name and the option, calls validate(), and reads the errors it added.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

/**
 * 校验器基类替身
 */
public abstract class AbstractValidator {

    private ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private String operationName;
    private OperateOption option;
    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    /**
     * 运行器在校验前注入上下文
     */
    public void initialize(ExtendedDataEntity[] dataEntities, String operateKey, String operationName,
                           OperateOption option) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
        this.operationName = operationName;
        this.option = option;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        errors.computeIfAbsent(entity, k -> new ArrayList<>()).add(message);
    }

    /**
     * 校验产生的错误（按单据）
     */
    public Map<ExtendedDataEntity, List<String>> getErrors() {
        return errors;
    }
}
