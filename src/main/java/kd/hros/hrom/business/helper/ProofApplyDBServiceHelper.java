/*
 * Static data access of the proof-application plug-ins over the platform's data services: generic
 * query and batch insert, the current user's employee, the user of an employee number, and the
 * batch lookups that the save fills its blanks from (receive locations, contact phone and address,
 * sign company, proof template plan).
 */
package kd.hros.hrom.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 证明申请数据访问帮助类
 */
public final class ProofApplyDBServiceHelper {

    private ProofApplyDBServiceHelper() {
    }

    /**
     * 查询实体数据
     *
     * @param entity       实体编码
     * @param selectFields 查询字段
     * @param filters      过滤条件
     * @return 数据数组
     */
    public static DynamicObject[] query(String entity, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, selectFields, filters);
    }

    /**
     * 查询单条实体数据
     *
     * @return 第一条数据，没有时为null
     */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] rows = query(entity, selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * 批量新增，每个map一行，一次保存
     *
     * @param entity 实体编码
     * @param data   字段值
     */
    public static void insertBatch(String entity, List<Map<String, Object>> data) {
        DynamicObject[] rows = new DynamicObject[data.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = BusinessDataServiceHelper.newDynamicObject(entity);
            data.get(i).forEach(rows[i]::set);
        }
        SaveServiceHelper.save(rows);
    }

    /**
     * 获取用户关联的当前版本员工
     *
     * @param userId 用户id
     * @return 员工工号等于用户编码的当前版本员工，没有时为null
     */
    public static DynamicObject getCurrentEmployee(long userId) {
        DynamicObject user = queryOne("bos_user", "id,number", new QFilter[]{new QFilter("id", "=", userId)});
        if (user == null) {
            return null;
        }
        for (DynamicObject employee : query("hrpi_employee", "id,boid,name,empnumber",
                new QFilter[]{new QFilter("empnumber", "=", user.getString("number"))})) {
            if (employee.getLong("id") == employee.getLong("boid")) {
                return employee;
            }
        }
        return null;
    }

    /**
     * 根据工号获取用户
     */
    public static DynamicObject getUserByEmpNumber(String empNumber) {
        return queryOne("bos_user", "id,number,name", new QFilter[]{new QFilter("number", "=", empNumber)});
    }

    /**
     * 批量匹配行政组织的领取地址
     *
     * @return 行政组织id -> 领取地址
     */
    public static Map<Long, List<DynamicObject>> batchMatchReceiveLoc(Set<Long> adminOrgIds) {
        Map<Long, List<DynamicObject>> result = new HashMap<>();
        for (DynamicObject loc : query("hrom_receiveloc", "id,adminorg.id,name",
                new QFilter[]{new QFilter("adminorg", "in", adminOrgIds)})) {
            result.computeIfAbsent(loc.getLong("adminorg.id"), k -> new ArrayList<>()).add(loc);
        }
        return result;
    }

    /**
     * 批量获取员工联系方式
     *
     * @return 员工id -> 联系方式
     */
    public static Map<Long, DynamicObject> batchGetPerContact(String field, List<Long> employeeIds) {
        return byEmployee("hrpi_percontact", field, employeeIds);
    }

    /**
     * 批量获取员工联系地址
     *
     * @return 员工id -> 联系地址
     */
    public static Map<Long, DynamicObject> batchGetPerAddress(String field, List<Long> employeeIds) {
        return byEmployee("hrpi_peraddress", field, employeeIds);
    }

    /**
     * 批量获取任职经历的签证挂靠公司
     *
     * @return 任职经历id -> 签证挂靠公司
     */
    public static Map<Long, DynamicObject> batchGetEmployeeSignCompany(Collection<Long> assignmentIds) {
        Map<Long, DynamicObject> result = new HashMap<>();
        for (DynamicObject assignment : query("hrpi_assignment", "id,signcompany",
                new QFilter[]{new QFilter("id", "in", assignmentIds)})) {
            if (assignment.getDynamicObject("signcompany") != null) {
                result.put(assignment.getLong("id"), assignment.getDynamicObject("signcompany"));
            }
        }
        return result;
    }

    /**
     * 获取证明模板方案
     */
    public static DynamicObject getProofTemplatePlan(Long id, String selectFields) {
        return queryOne("hrom_prooftemplateplan", selectFields, new QFilter[]{new QFilter("id", "=", id)});
    }

    private static Map<Long, DynamicObject> byEmployee(String entity, String field, List<Long> employeeIds) {
        Map<Long, DynamicObject> result = new HashMap<>();
        for (DynamicObject row : query(entity, "employee.id," + field,
                new QFilter[]{new QFilter("employee", "in", employeeIds)})) {
            result.putIfAbsent(row.getLong("employee.id"), row);
        }
        return result;
    }
}
