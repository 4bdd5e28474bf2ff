/*
 * Runs a status check over every bill of an operation. The status is read from the stored
 * hrom_proofapply row when the bill already has an id, and from the bill itself when it is new.
 * validate loads all stored rows in one query, limited to the fields the subclass names. It passes
 * each row or bill to isValid and records the error text on every failure. Subclasses supply only
 * the field list, the predicate and a default message, which a non-empty message given to the
 * protected constructor replaces.
 */
package kd.hros.hrom.opplugin.web.proof.validators;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hros.common.constants.ProofApplyConstants;

/**
 * 状态校验模板类
 * <p>
 * 封装了从数据库批量加载数据、判断新记录等公共逻辑
 * 子类只需实现 getSelectFields()、isValid() 和 getErrorMessage() 方法
 */
public abstract class StatusValidatorTemplate extends AbstractValidator implements ProofApplyConstants {

    /**
     * 自定义错误消息，非空时替代 getErrorMessage() 的返回值
     */
    private String customErrorMessage;

    /**
     * 无参构造函数
     * 将使用子类的默认错误消息
     */
    protected StatusValidatorTemplate() {
    }

    /**
     * 带自定义错误消息的构造函数
     *
     * @param customErrorMessage 自定义错误消息
     */
    protected StatusValidatorTemplate(String customErrorMessage) {
        // Null or empty here leaves the subclass's getErrorMessage in use.
        this.customErrorMessage = customErrorMessage;
    }

    /**
     * 获取实际的错误消息
     *
     * @return 错误消息
     */
    protected String getActualErrorMessage() {
        if (this.customErrorMessage != null && !this.customErrorMessage.isEmpty()) {
            return this.customErrorMessage;
        }
        return getErrorMessage();
    }

    @Override
    public final void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // 收集所有不为空且不为新记录的ID
        List<Object> ids = new ArrayList<>();
        for (ExtendedDataEntity entity : dataEntities) {
            Object pkId = entity.getDataEntity().getPkValue();
            // New bills are skipped so the id filter never holds null or 0.
            if (!isNewRecord(pkId)) {
                ids.add(pkId);
            }
        }

        // 批量从数据库加载数据
        Map<Object, DynamicObject> dbCache = loadFromDB(ids);

        // 逐条校验
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject dataEntity = entity.getDataEntity();
            Object pkId = dataEntity.getPkValue();

            DynamicObject statusSource;
            // A new bill has no stored row, so its unsaved values are checked directly.
            if (isNewRecord(pkId)) {
                // 新记录：使用当前实体数据
                statusSource = dataEntity;
            } else {
                // 已存在记录：从数据库缓存获取，如果不存在则使用当前实体
                statusSource = dbCache.getOrDefault(pkId, dataEntity);
            }

            if (!isValid(statusSource)) {
                this.addErrorMessage(entity, getActualErrorMessage());
            }
        }
    }

    /**
     * 获取数据库查询的字段列表
     *
     * @return 字段列表字符串，如 "id,enterprisesignstatus"
     */
    protected abstract String getSelectFields();

    /**
     * 校验数据是否通过
     *
     * @param statusSource 数据来源（已存在记录来自数据库，新记录来自当前实体）
     * @return true表示校验通过，false表示校验失败
     */
    protected abstract boolean isValid(DynamicObject statusSource);

    /**
     * 获取校验失败时的错误提示消息
     *
     * @return 错误消息
     */
    protected abstract String getErrorMessage();

    /**
     * 判断是否为新记录
     *
     * @param pkId 主键ID
     * @return true表示新记录（ID为空或0），false表示已存在记录
     */
    private boolean isNewRecord(Object pkId) {
        // Only a null or a Long equal to 0 counts as new; a 0 of another numeric type, such as an
        // Integer, is treated as a stored id.
        return pkId == null || (pkId instanceof Long && (Long) pkId == 0L);
    }

    /**
     * 批量从数据库加载数据
     *
     * @param ids ID列表
     * @return ID到DynamicObject的映射
     */
    private Map<Object, DynamicObject> loadFromDB(List<Object> ids) {
        Map<Object, DynamicObject> result = new HashMap<>();
        if (ids.isEmpty()) {
            return result;
        }

        // Only the subclass's fields are loaded, so isValid must read nothing beyond
        // getSelectFields.
        QFilter idFilter = new QFilter("id", "in", ids);
        DynamicObject[] dbObjects = BusinessDataServiceHelper.load(
                "hrom_proofapply",
                getSelectFields(),
                new QFilter[]{idFilter}
        );

        if (dbObjects != null) {
            for (DynamicObject obj : dbObjects) {
                // Rows are keyed by their primary key so that getOrDefault in validate finds them
                // by each bill's pk value.
                result.put(obj.getPkValue(), obj);
            }
        }
        return result;
    }
}
