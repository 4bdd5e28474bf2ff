/*
 * Stops a proof application from being submitted while the same employee already has one of the
 * same proof type with processingstatus "1". Employees are collected from the batch and every
 * in-progress bill for them is fetched in one query. The rows are grouped under an
 * employee_prooftype key. Each bill is then failed if its key has a stored row other than itself.
 */
package kd.hros.hrom.opplugin.web.proof.validators;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hros.common.constants.ProofApplyConstants;
import kd.hros.hrom.business.helper.ProofApplyDBServiceHelper;

/**
 * 重复提交校验
 */
public class DuplicateProofApplyValidator extends AbstractValidator implements ProofApplyConstants {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // Bills without an employee add nothing here and are skipped in the check below; if no
        // bill has an employee, no query runs.
        List<Object> employeeIds = new ArrayList<>();
        Map<String, String> proofTypeNameMap = new HashMap<>();

        // 收集所有员工ID和证明类型信息
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject employee = (DynamicObject) extendedDataEntity.getValue("employee");
            DynamicObject proofType = (DynamicObject) extendedDataEntity.getValue("prooftype");
            if (employee != null) {
                employeeIds.add(employee.getPkValue());
            }
            if (proofType != null) {
                // The key has the same employeeId_prooftypeId form as the one built from the query
                // rows, so the proof type name can be found again for the message.
                String key = (employee == null ? "" : String.valueOf(employee.getPkValue())) + "_" + proofType.getPkValue();
                proofTypeNameMap.put(key, proofType.getString("name"));
            }
        }

        if (employeeIds.isEmpty()) {
            return;
        }

        // 查询条件：同员工 + 办理中状态
        // 一次查询获取所有冲突的单据和ID
        QFilter[] qFilters = {
                new QFilter("employee", "in", employeeIds),
                new QFilter("processingstatus", "=", "1")
        };
        String selectFields = String.join(",", "billno", "id",
                "employee.id", "prooftype.id");

        // One query covers every employee in the batch, whatever the proof type; rows are split by
        // proof type only in the map below.
        DynamicObject[] existingBills = ProofApplyDBServiceHelper.query("hrom_proofapply", selectFields, qFilters);

        // 构建冲突数据：key -> 首个冲突单据编号，数据库ID集合
        Map<String, String> conflictBillNoMap = new HashMap<>();
        Map<String, Set<Object>> conflictBillIdMap = new HashMap<>();
        if (existingBills != null) {
            for (DynamicObject bill : existingBills) {
                // The ids are read as longs and turned into text, e.g. employee 100 and proof type
                // 3 give the key 100_3.
                String empId = String.valueOf(bill.getLong("employee.id"));
                String ptId = String.valueOf(bill.getLong("prooftype.id"));

                String key = empId + "_" + ptId;
                // 记录首个冲突单据的编号
                conflictBillNoMap.putIfAbsent(key, bill.getString("billno"));
                conflictBillIdMap.computeIfAbsent(key, k -> new HashSet<>()).add(bill.getPkValue());
            }
        }

        // 逐条校验
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject employee = (DynamicObject) extendedDataEntity.getValue("employee");
            DynamicObject proofType = (DynamicObject) extendedDataEntity.getValue("prooftype");
            // A bill missing either the employee or the proof type cannot form a key and is not
            // checked.
            if (employee == null || proofType == null) {
                continue;
            }
            String key = employee.getPkValue() + "_" + proofType.getPkValue();

            Set<Object> conflictIds = conflictBillIdMap.get(key);
            if (conflictIds != null) {
                Object selfId = extendedDataEntity.getDataEntity().getPkValue();
                // The bill's own stored row is excluded: if key 100_3 holds only id 7 and this
                // bill is 7, it passes; if it holds 7 and 8, it fails.
                boolean hasOtherConflict = conflictIds.stream().anyMatch(id -> !id.equals(selfId));

                if (hasOtherConflict) {
                    String conflictBillNo = conflictBillNoMap.get(key);
                    // The name comes from the bill being checked, and is empty if no bill in the
                    // batch recorded one for this key.
                    String proofTypeName = proofTypeNameMap.getOrDefault(key, "");
                    String message = String.format(ResManager.loadKDString(
                            "存在单据编号为：%1$s的%2$s，处在流程中，请勿重复提交申请。",
                            "DuplicateProofApplyValidator_0", "hros-hrom-opplugin"), conflictBillNo, proofTypeName);
                    this.addErrorMessage(extendedDataEntity, message);
                }
            }
        }
    }
}
