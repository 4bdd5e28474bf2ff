/*
 * Fills in blank fields on proof-application bills while the save operation adds its validators,
 * so that the validators and the save see completed data. batchSaveBills first replaces historical
 * employee versions with current ones. It then checks the whole batch to decide which lookups are
 * needed, and runs each one as a single bulk query into a map keyed by assignment id, employee id,
 * template id or admin-org id. A second pass fills each bill from those maps alone and never
 * overwrites a field that already holds a value. The maps are local to one call, so nothing is
 * shared between operations.
 */
package kd.hros.hrom.opplugin.web.proof;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hros.common.constants.ProofApplyConstants;
import kd.hros.hrom.business.helper.ProofApplyDBServiceHelper;
import kd.sdk.hr.hrpi.business.helper.HRPIAssignmentServiceHelper;

/**
 * 证明申请-保存操作插件
 * <p>
 * 批量预加载，单条内存分发，不在循环内查数据库。
 */
public final class ProofApplySaveOp extends AbstractOperationServicePlugIn implements ProofApplyConstants {

    private static final Log LOG = LogFactory.getLog(ProofApplySaveOp.class);

    // ========== 常量 ==========
    // 开具数量字段
    private static final String ISSUEQUANTITY = "issuequantity";

    // 行政组织字段
    private static final String ADMINORG_ID = "adminorg_id";

    // 人员信息卡片字段
    private static final String EMP_INFO_COMPANY_ID = "company_id";
    /**
     * Keys read from the card-field maps returned by queryCardFields. Several of them are also
     * written to the bill as property keys, so one string serves as both the lookup key and the
     * target field.
     */
    private static final String EMP_INFO_POSITION_ID = "position_id";
    private static final String JOB_ID = "job_id";
    private static final String ORG_ID = "org_id";
    private static final String EMP_INFO_ENTRYDATE = "entrydate";
    private static final String PEREMAIL = "peremail";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        // Every field of the hrom_proofapply entity is requested, so each property that the fill
        // methods read or write is asked for on the bills passed to onAddValidators, not just a
        // chosen subset.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hrom_proofapply");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        args.getFieldKeys().addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // This runs before any validator executes, so the validators check the filled values
        // rather than the blanks the user submitted.
        super.onAddValidators(args);
        // 在添加校验器阶段批量填充单据字段
        batchSaveBills(args.getDataEntities());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 事务开始前无额外处理，字段填充已在onAddValidators中完成
    }

    /**
     * 批量填充单据字段（先批量预加载，再逐条在内存中填充）
     *
     * @param bills 单据数组
     */
    private void batchSaveBills(DynamicObject[] bills) {
        // A null or empty batch returns before any query or fill runs.
        if (bills == null || bills.length == 0) {
            LOG.info("ProofApplySaveOp batchSaveBills: bills is null or empty, skip processing");
            return;
        }
        // 步骤0: 修正员工为当前版本（确保单据关联最新员工数据）
        fillEmployeeCurrentVersion(bills);

        // 步骤1: 预加载所有需要的数据

        // 预加载人员信息卡片（用于填充组织/公司/岗位/行政组织/联系邮箱等）
        Map<Long, Map<String, Object>> employeeInfoMap = Collections.emptyMap();
        // The employee replacement above must come first, because every later lookup reads
        // employee.assignment.id or employee.id from the possibly replaced object. Each preload
        // runs only when at least one bill needs it. Otherwise its map stays an empty immutable
        // map, the fill methods find no entry, and the field is left alone.
        if (anyBillNeedsOrgFields(bills) || anyBillNeedsField(bills, "contactemail")
                || anyBillNeedsField(bills, "receivelocation")) {
            employeeInfoMap = batchQueryEmployeeInfo(bills);
        }

        // 预加载签证挂靠公司（按assignmentId分组）
        Map<Long, DynamicObject> signCompanyMap = Collections.emptyMap();
        // Keyed by assignment id. It holds entries only for bills whose certificateissuecompany is
        // blank, which matches the filter in batchQuerySignCompanies.
        if (anyBillNeedsField(bills, "certificateissuecompany")) {
            signCompanyMap = batchQuerySignCompanies(bills);
        }

        // 预加载证明模板方案（按prooftemplate分组，获取开具形式）
        Map<Object, DynamicObject> templatePlanMap = Collections.emptyMap();
        // Loaded when any bill has an empty issuing form. fillIssuingForm still re-checks each
        // bill and skips those that already have one.
        if (anyBillNeedsIssuingForm(bills)) {
            templatePlanMap = batchQueryTemplatePlans(bills);
        }

        // 预加载领取地址（按adminorg分组）
        Map<Long, List<DynamicObject>> receiveLocMap = Collections.emptyMap();
        Map<Long, DynamicObject> receiveLocFullMap = Collections.emptyMap();
        // Receive locations depend on the card's admin org, so this step reads employeeInfoMap,
        // which is loaded whenever a bill lacks a receive location.
        if (anyBillNeedsField(bills, "receivelocation")) {
            Set<Long> adminOrgIds = collectAdminOrgIds(bills, employeeInfoMap);
            if (!adminOrgIds.isEmpty()) {
                // Returns the candidate locations for each admin org. batchQueryReceiveLocFull
                // then loads the full record of only the first candidate per org, which is the
                // same one fillReceiveLocation picks.
                receiveLocMap = ProofApplyDBServiceHelper.batchMatchReceiveLoc(adminOrgIds);
                // 批量查询领取地址完整数据（消除循环内查询）
                receiveLocFullMap = batchQueryReceiveLocFull(receiveLocMap);
            }
        }

        // 预加载邮寄地址信息
        Map<Long, DynamicObject> perContactMap = Collections.emptyMap();
        Map<Long, DynamicObject> perAddressMap = Collections.emptyMap();
        // Phone and address are keyed by employee id, the same key fillRecipientPhone and
        // fillRecipientAddress use. Their values are later read through the "phone" and
        // "addressinfo" properties named here.
        if (anyBillNeedsMailingInfo(bills)) {
            Set<Long> employeeIds = collectEmployeeIds(bills);
            if (!employeeIds.isEmpty()) {
                perContactMap = ProofApplyDBServiceHelper.batchGetPerContact("phone", new ArrayList<>(employeeIds));
                perAddressMap = ProofApplyDBServiceHelper.batchGetPerAddress("addressinfo", new ArrayList<>(employeeIds));
            }
        }

        // 步骤2: 遍历单据（内存分发，逐条字段填充）
        for (DynamicObject bill : bills) {
            // 填充业务类型
            fillBillType(bill);

            // 填充签证挂靠公司
            fillCertificateIssueCompany(bill, signCompanyMap);

            // 填充组织/公司/岗位/行政组织/入职日期等
            fillOrganizationFields(bill, employeeInfoMap);

            // 填充联系邮箱（根据业务类型判断取工作邮箱还是个人邮箱）
            fillContactEmail(bill, employeeInfoMap);

            // 填充开具形式
            fillIssuingForm(bill, templatePlanMap);

            // 填充领取地址和数量
            fillReceiveLocation(bill, employeeInfoMap, receiveLocMap, receiveLocFullMap);

            // 填充邮寄信息
            fillMailingInfo(bill, perContactMap, perAddressMap);
        }
    }

    /**
     * 填充"员工，当前版本"
     * <p>
     * 判断方法：id != boid 且 boid 不为0 表示单据关联的是员工历史版本，需替换为当前版本（id == boid）。
     * <p>
     * 批量优化：先收集所有需要查询的boid，一次性批量查出所有当前版本员工，
     * 然后在内存中分发填充，避免循环内查DB。
     *
     * @param bills 单据数组
     */
    private void fillEmployeeCurrentVersion(DynamicObject[] bills) {
        // 步骤1: 收集所有需要修正的历史版本boid（去重）
        Set<Long> boidSet = new LinkedHashSet<>();
        // The first pass collects the boid of every employee reference whose id differs from its
        // boid. A missing or non-numeric id or boid counts as 0, and a zero boid is skipped.
        // Example: id 2001 with boid 1001 adds 1001, while id 1001 with boid 1001 is already
        // current and adds nothing. The set removes duplicates when several bills point to
        // versions of the same person.
        for (DynamicObject bill : bills) {
            if (bill == null) {
                continue;
            }
            DynamicObject employee = bill.getDynamicObject("employee");
            if (employee == null) {
                continue;
            }
            Object vidObj = employee.get("id");
            Object boidObj = employee.get("boid");
            long employeeVid = vidObj instanceof Number ? ((Number) vidObj).longValue() : 0L;
            long employeeBoid = boidObj instanceof Number ? ((Number) boidObj).longValue() : 0L;
            // id != boid 表示该员工是历史版本，需要改为当前版本
            if (employeeVid != employeeBoid && employeeBoid != 0L) {
                boidSet.add(employeeBoid);
            }
        }
        if (boidSet.isEmpty()) {
            return;
        }

        // 步骤2: 按boid批量查询所有当前版本员工
        DynamicObject[] currentEmployees = ProofApplyDBServiceHelper.query(
                "hrpi_employee",
                "id,boid,name,assignment.id",
                new QFilter[]{
                        new QFilter("id", "in", boidSet)
                });

        // 步骤3: 构建 boid -> 当前员工DO 的映射
        Map<Long, DynamicObject> currentEmployeeMap = new HashMap<>(currentEmployees.length);
        // The current version is the row whose id equals the boid, so querying id in the boid set
        // and keying by id yields a boid-to-current-employee map. Only id, boid, name and
        // assignment.id are selected, which are exactly the properties later steps read from a
        // replaced employee.
        for (DynamicObject curEmp : currentEmployees) {
            currentEmployeeMap.put(curEmp.getLong("id"), curEmp);
        }

        LOG.info("ProofApplySaveOp fillEmployeeCurrentVersion: batch loaded {} current-version employees for {} historical boids",
                currentEmployees.length, boidSet.size());

        // 步骤4: 遍历单据，替换员工为当前版本
        for (DynamicObject bill : bills) {
            if (bill == null) {
                continue;
            }
            DynamicObject employee = bill.getDynamicObject("employee");
            if (employee == null) {
                continue;
            }
            Object boidObj = employee.get("boid");
            long employeeBoid = boidObj instanceof Number ? ((Number) boidObj).longValue() : 0L;
            // The second pass compares the primary key with the boid instead of reusing the first
            // pass's result. If no current row came back for a boid, the bill keeps its historical
            // employee.
            if (employeeBoid != 0L && !employee.getPkValue().equals(employeeBoid)) {
                // 这是历史版本，从当前版本映射中查出并替换
                DynamicObject currentEmployee = currentEmployeeMap.get(employeeBoid);
                if (currentEmployee != null) {
                    bill.set("employee", currentEmployee);
                }
            }
        }
    }

    // ========== 预加载辅助方法 ==========

    /**
     * 批量查询人员信息卡片字段，返回 assignmentId -> 卡片字段映射
     */
    private Map<Long, Map<String, Object>> batchQueryEmployeeInfo(DynamicObject[] bills) {
        // 收集所有需要查询的assignmentId
        Collection<Long> allAssignmentIds = new ArrayList<>(bills.length);
        // Duplicate assignment ids are kept in this list. The result is keyed by assignment id,
        // and each fill method looks a bill up again by its employee.assignment.id.
        for (DynamicObject bill : bills) {
            DynamicObject employee = bill.getDynamicObject("employee");
            if (employee == null) {
                continue;
            }
            long assignmentId = employee.getLong("assignment.id");
            allAssignmentIds.add(assignmentId);
        }
        // Returns an empty map instead of calling queryCardFields with no ids.
        if (allAssignmentIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // 单次调用queryCardFields批量查询
        return HRPIAssignmentServiceHelper.queryCardFields(allAssignmentIds);
    }

    /**
     * 批量查询签证挂靠公司
     */
    private Map<Long, DynamicObject> batchQuerySignCompanies(DynamicObject[] bills) {
        Set<Long> assignmentIds = new LinkedHashSet<>();
        // Only bills with a blank issue company contribute ids, so bills that already have a
        // company add nothing to the query.
        for (DynamicObject bill : bills) {
            // 仅收集签证挂靠公司为空的单据
            if (bill.getDynamicObject("certificateissuecompany") == null) {
                DynamicObject employee = bill.getDynamicObject("employee");
                if (employee == null) {
                    continue;
                }
                long assignmentId = employee.getLong("assignment.id");
                assignmentIds.add(assignmentId);
            }
        }
        if (assignmentIds.isEmpty()) {
            return Collections.emptyMap();
        }
        return ProofApplyDBServiceHelper.batchGetEmployeeSignCompany(assignmentIds);
    }

    /**
     * 批量查询证明模板方案
     */
    private Map<Object, DynamicObject> batchQueryTemplatePlans(DynamicObject[] bills) {
        // Keys are raw primary-key objects, not converted to Long. fillIssuingForm looks plans up
        // with proofTemplate.getPkValue() in the same way, so the keys match.
        Set<Object> templateIds = new LinkedHashSet<>();
        for (DynamicObject bill : bills) {
            DynamicObject proofTemplate = bill.getDynamicObject("prooftemplate");
            if (proofTemplate != null) {
                templateIds.add(proofTemplate.getPkValue());
            }
        }
        if (templateIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // 查询 id + issuingform + 分录行政组织 + 分录whetherjunior
        String selectFields = "id,issuingform,entryentity.hradminorg,entryentity.whetherjunior";
        // Besides issuingform, the entry rows' hradminorg and whetherjunior are selected. Only
        // issuingform is read in this class.
        DynamicObject[] templatePlans = ProofApplyDBServiceHelper.query(
                "hrom_prooftemplateplan",
                selectFields,
                new QFilter[]{new QFilter("id", "in", templateIds)});
        Map<Object, DynamicObject> templatePlanMap = new HashMap<>(templatePlans.length);
        for (DynamicObject tp : templatePlans) {
            templatePlanMap.put(tp.getPkValue(), tp);
        }
        return templatePlanMap;
    }

    /**
     * 收集所有需要查询领取地址的adminorg IDs
     */
    private Set<Long> collectAdminOrgIds(DynamicObject[] bills, Map<Long, Map<String, Object>> employeeInfoMap) {
        // Only non-zero numeric adminorg_id values from the card map are kept. Bills without an
        // employee or without a card entry for their assignment contribute nothing.
        Set<Long> adminOrgIds = new LinkedHashSet<>();
        for (DynamicObject bill : bills) {
            DynamicObject employee = bill.getDynamicObject("employee");
            if (employee == null) {
                continue;
            }
            long assignmentId = employee.getLong("assignment.id");
            Map<String, Object> employeeInfo = employeeInfoMap.get(assignmentId);
            if (employeeInfo == null) {
                continue;
            }
            Object adminOrgIdObj = employeeInfo.get(ADMINORG_ID);
            if (adminOrgIdObj instanceof Number) {
                long adminOrgId = ((Number) adminOrgIdObj).longValue();
                if (adminOrgId != 0L) {
                    adminOrgIds.add(adminOrgId);
                }
            }
        }
        return adminOrgIds;
    }

    /**
     * 批量查询领取地址完整数据
     * <p>
     * 从 receiveLocMap 中取出每个 adminOrgId 的第一个领取地址ID，
     * 批量查询完整数据后返回 Map&lt;领取地址ID, DynamicObject&gt;，
     * 供 fillReceiveLocation 直接使用，消除循环内查询。
     */
    private Map<Long, DynamicObject> batchQueryReceiveLocFull(Map<Long, List<DynamicObject>> receiveLocMap) {
        Set<Long> receiveLocIds = new LinkedHashSet<>();
        // Empty candidate lists are skipped, and each org contributes only its first location.
        // Example: org 10 with locations [501, 502] adds only 501.
        for (List<DynamicObject> locs : receiveLocMap.values()) {
            if (!locs.isEmpty()) {
                // 取每个行政组织下的第一个领取地址
                receiveLocIds.add(locs.get(0).getLong("id"));
            }
        }
        if (receiveLocIds.isEmpty()) {
            return Collections.emptyMap();
        }
        DynamicObject[] receiveLocs = ProofApplyDBServiceHelper.query(
                "hrom_receiveloc",
                "",
                new QFilter[]{new QFilter("id", "in", receiveLocIds)});
        // Rows are keyed by id, so fillReceiveLocation can turn the first candidate id from
        // receiveLocMap into a full record.
        Map<Long, DynamicObject> result = new HashMap<>(receiveLocs.length);
        for (DynamicObject rl : receiveLocs) {
            result.put(rl.getLong("id"), rl);
        }
        return result;
    }

    /**
     * 收集所有员工IDs
     */
    private Set<Long> collectEmployeeIds(DynamicObject[] bills) {
        // For bills corrected earlier, this is the current version's id.
        Set<Long> employeeIds = new LinkedHashSet<>();
        for (DynamicObject bill : bills) {
            DynamicObject employee = bill.getDynamicObject("employee");
            if (employee != null) {
                employeeIds.add(employee.getLong("id"));
            }
        }
        return employeeIds;
    }

    // ========== 单票字段填充方法（内存操作，不查库） ==========

    /**
     * 填充业务类型
     * <p>
     * 当billtype为null时，尝试从prooftype（证明事项）的关联业务类型中获取。
     * 处理顺序：prooftype -> prooftype.billtype -> 取第一个非空值
     */
    private void fillBillType(DynamicObject bill) {
        // 业务类型字段已有值，不处理
        DynamicObject billType = bill.getDynamicObject("billtype");
        // An existing bill type is never overwritten.
        if (billType != null) {
            return;
        }

        // 从prooftype（证明事项）的关联业务类型中获取
        DynamicObject proofType = bill.getDynamicObject("prooftype");
        if (proofType == null) {
            return;
        }

        // 取prooftype的关联业务类型（在已加载的对象上读取属性，无新增查询）
        DynamicObject proofTypeBillType = getBillTypeFromProofType(proofType);
        // Only a non-null bill type from the proof type is copied. Otherwise billtype stays empty,
        // getBillTypeId returns null, and fillContactEmail takes its non-inactive branch.
        if (proofTypeBillType != null) {
            bill.set("billtype", proofTypeBillType);
        }
    }

    /**
     * 从prooftype对象中安全获取billtype属性
     * <p>
     * 直接读取属性无新增查询。
     * 如果属性不存在（try-catch兜底），返回null。
     *
     * @param proofType prooftype对象
     * @return billtype，不存在则返回null
     */
    private DynamicObject getBillTypeFromProofType(DynamicObject proofType) {
        if (proofType == null) {
            return null;
        }
        // Any RuntimeException raised while reading billtype from the prooftype is logged and
        // becomes null. The caller then falls back to its other path instead of failing the whole
        // save.
        try {
            return proofType.getDynamicObject("billtype");
        } catch (RuntimeException e) {
            LOG.warn("getBillTypeFromProofType: hrom_prooftype billtype property not available at runtime");
            return null;
        }
    }

    /**
     * 填充签证挂靠公司
     */
    private void fillCertificateIssueCompany(DynamicObject bill, Map<Long, DynamicObject> signCompanyMap) {
        // This is the same guard used in batchQuerySignCompanies, so every bill that reaches the
        // map lookup had its assignment id collected.
        if (bill.getDynamicObject("certificateissuecompany") != null) {
            return;
        }
        DynamicObject employee = bill.getDynamicObject("employee");
        if (employee == null) {
            return;
        }
        long assignmentId = employee.getLong("assignment.id");
        DynamicObject signCompany = signCompanyMap.get(assignmentId);
        if (signCompany != null) {
            bill.set("certificateissuecompany", signCompany);
        }
    }

    /**
     * 填充组织/公司/岗位/行政组织/入职日期等
     */
    private void fillOrganizationFields(DynamicObject bill, Map<Long, Map<String, Object>> employeeInfoMap) {
        DynamicObject employee = bill.getDynamicObject("employee");
        if (employee == null) {
            return;
        }
        // Each target is filled only when its reference is null, and writes go through the _id
        // keys. org and adminorg both take the card's adminorg_id, creatororg takes org_id,
        // company, position and job take their matching ids, and both dates take entrydate.
        long assignmentId = employee.getLong("assignment.id");
        Map<String, Object> employeeInfo = employeeInfoMap != null ? employeeInfoMap.get(assignmentId) : null;
        if (employeeInfo == null) {
            return;
        }

        // 填充组织（org），取人员信息卡片的行政组织
        if (bill.get("org") == null) {
            // The org reference is set from the card's administrative org id, not from its org_id.
            // Only creatororg below uses org_id.
            bill.set(ORG_ID, employeeInfo.get(ADMINORG_ID));
        }

        // 填充所属公司（company）
        if (bill.get("company") == null) {
            bill.set(EMP_INFO_COMPANY_ID, employeeInfo.get(EMP_INFO_COMPANY_ID));
        }

        // 填充岗位（position）
        if (bill.get("position") == null) {
            bill.set(EMP_INFO_POSITION_ID, employeeInfo.get(EMP_INFO_POSITION_ID));
        }

        // 填充行政组织（adminorg）
        if (bill.get("adminorg") == null) {
            bill.set(ADMINORG_ID, employeeInfo.get(ADMINORG_ID));
        }

        // 填充创建单据组织（creatororg）
        if (bill.get("creatororg") == null) {
            // 取人员信息卡片的组织
            bill.set("creatororg_id", employeeInfo.get(ORG_ID));
        }

        // 填充实习开始日期和入职日期
        if (bill.get("internshipstartdate") == null) {
            bill.set("internshipstartdate", employeeInfo.get(EMP_INFO_ENTRYDATE));
        }
        if (bill.get("hiredate") == null) {
            bill.set("hiredate", employeeInfo.get(EMP_INFO_ENTRYDATE));
        }

        // 填充职位（job）
        if (bill.get("job") == null) {
            bill.set(JOB_ID, employeeInfo.get(JOB_ID));
        }
    }

    /**
     * 填充联系邮箱
     * <p>
     * 未离职->取工作邮箱busemail，没有取个人邮箱peremail；
     * 离职->只取个人邮箱
     */
    private void fillContactEmail(DynamicObject bill, Map<Long, Map<String, Object>> employeeInfoMap) {
        // 如果联系邮箱已填充，不再处理
        if (!StringUtils.isEmpty(bill.getString("contactemail"))) {
            return;
        }

        DynamicObject employee = bill.getDynamicObject("employee");
        if (employee == null) {
            return;
        }
        long assignmentId = employee.getLong("assignment.id");
        Map<String, Object> employeeInfo = employeeInfoMap != null ? employeeInfoMap.get(assignmentId) : null;
        if (employeeInfo == null) {
            return;
        }
        // 邮箱值（从卡字段映射中提取，转换为String）
        String perEmail = employeeInfo.get(PEREMAIL) != null ? String.valueOf(employeeInfo.get(PEREMAIL)) : null;
        String busEmail = employeeInfo.get("busemail") != null ? String.valueOf(employeeInfo.get("busemail")) : null;

        // 判断业务类型
        Long billTypeId = getBillTypeId(bill);

        // 未离职->取工作邮箱busemail，没有取个人邮箱peremail
        // 离职->只取个人邮箱
        if (BILLTYPE_INACTIVE_ID.equals(billTypeId)) {
            // When the type id equals BILLTYPE_INACTIVE_ID from ProofApplyConstants, only the
            // personal email is written, even if it is null. Otherwise a non-empty busemail wins.
            // Example: an empty busemail with a present peremail gives peremail. A null type id
            // never equals the constant, so it takes the else branch.
            bill.set("contactemail", perEmail);
        } else {
            String email = StringUtils.isNotEmpty(busEmail) ? busEmail : perEmail;
            bill.set("contactemail", email);
        }
    }

    /**
     * 安全获取业务类型ID
     * <p>
     * 优先取prooftype（证明事项）关联的业务类型，没有则取单据自身的billtype。
     *
     * @param bill 单据对象
     * @return 业务类型ID，不存在则返回null
     */
    private Long getBillTypeId(DynamicObject bill) {
        // 优先使用prooftype关联的billtype
        DynamicObject proofType = bill.getDynamicObject("prooftype");
        // The proof type's bill type takes precedence over the bill's own. Because fillBillType
        // already copies it onto bills with an empty billtype, the two differ only when the bill
        // came in with its own bill type.
        if (proofType != null) {
            DynamicObject billTypeFromProofType = getBillTypeFromProofType(proofType);
            if (billTypeFromProofType != null) {
                return (Long) billTypeFromProofType.getPkValue();
            }
        }
        // 兜底：使用当前单据的billtype
        DynamicObject billType = bill.getDynamicObject("billtype");
        return billType != null ? (Long) billType.getPkValue() : null;
    }

    /**
     * 填充开具形式
     * <p>
     * 取模板方案中的开具形式，如果是多个默认统一填写成0
     */
    private void fillIssuingForm(DynamicObject bill, Map<Object, DynamicObject> templatePlanMap) {
        DynamicObject proofTemplate = bill.getDynamicObject("prooftemplate");
        if (proofTemplate == null) {
            return;
        }
        // 从预加载 Map 获取证明模板方案（无查询）
        DynamicObject template = templatePlanMap.get(proofTemplate.getPkValue());
        if (template == null) {
            return;
        }
        // 开具形式字段已有值，不处理
        if (!bill.getString("issuingform").isEmpty()) {
            return;
        }
        String issuingForm = template.getString("issuingform");
        if (issuingForm.isEmpty()) {
            return;
        }
        // 提取所有数字（处理多选情况如 "1,2" 或 "1;2"）
        String[] numbers = issuingForm.replaceAll("[^0-9]", " ").trim().split("\\s+");
        // Every non-digit becomes a space, and the result is split on whitespace. "1,2" gives
        // ["1","2"], so the form becomes "0". " 2 " gives ["2"], and "12" stays one entry, "12". A
        // value with no digits trims to "", which splits to [""], so the form is set to an empty
        // string.
        if (numbers.length > 1) {
            // 多选，取0
            bill.set("issuingform", "0");
        } else {
            bill.set("issuingform", numbers[0]);
        }
    }

    /**
     * 填充领取地址和数量
     */
    private void fillReceiveLocation(DynamicObject bill, Map<Long, Map<String, Object>> employeeInfoMap,
                                     Map<Long, List<DynamicObject>> receiveLocMap,
                                     Map<Long, DynamicObject> receiveLocFullMap) {
        // 仅处理开具形式为"1"的单据
        if (!"1".equals(bill.getString("issuingform"))) {
            // Any other issuing form returns here, including the "0" written for multi-form
            // templates. Such bills get no receive method, quantity or location.
            return;
        }
        // 领取方式字段已有值，不处理
        if (bill.get("receivemethod") != null) {
            // An existing receive method stops processing before the defaults are applied. Such a
            // bill keeps its own quantity and is never given a location.
            return;
        }
        // 默认领取方式为"0"
        bill.set("receivemethod", "0");
        // 默认开具数量为1
        bill.set(ISSUEQUANTITY, 1);
        // 领取地址字段已有值，不处理
        if (bill.get("receivelocation") != null) {
            // Method "0" and quantity 1 are already written at this point, so they stay even when
            // no location is found below.
            return;
        }

        // 获取员工行政组织ID
        long adminOrgId = getAdminOrgIdFromEmployeeInfo(bill, employeeInfoMap);
        // Zero covers a missing employee, a missing card entry and a non-numeric adminorg_id.
        if (adminOrgId == 0L) {
            return;
        }
        // 从预加载 Map 获取匹配的领取地址
        List<DynamicObject> matchedLocs = receiveLocMap.get(adminOrgId);
        if (matchedLocs == null || matchedLocs.isEmpty()) {
            return;
        }

        // 取第一个领取地址
        long receiveLocId = matchedLocs.get(0).getLong("id");
        // 从预加载 Map 获取领取地址完整数据（无查询）
        DynamicObject receivelocation = receiveLocFullMap.get(receiveLocId);
        // The full record exists only if batchQueryReceiveLocFull loaded that id. An id missing
        // from its result leaves the field empty.
        if (receivelocation != null) {
            bill.set("receivelocation", receivelocation);
        }
    }

    /**
     * 获取员工的行政组织ID
     */
    private long getAdminOrgIdFromEmployeeInfo(DynamicObject bill, Map<Long, Map<String, Object>> employeeInfoMap) {
        // This mirrors the lookup in collectAdminOrgIds, so an org found here is one whose
        // locations were preloaded.
        DynamicObject employee = bill.getDynamicObject("employee");
        if (employee == null) {
            return 0L;
        }
        long assignmentId = employee.getLong("assignment.id");
        Map<String, Object> employeeInfo = employeeInfoMap.get(assignmentId);
        if (employeeInfo == null) {
            return 0L;
        }
        Object adminOrgIdObj = employeeInfo.get(ADMINORG_ID);
        if (adminOrgIdObj instanceof Number) {
            return ((Number) adminOrgIdObj).longValue();
        }
        return 0L;
    }

    /**
     * 填充邮寄信息
     */
    private void fillMailingInfo(DynamicObject bill, Map<Long, DynamicObject> perContactMap,
                                 Map<Long, DynamicObject> perAddressMap) {
        // Uses the employee after version replacement, so the name and id come from the current
        // version when one was found.
        DynamicObject employee = bill.getDynamicObject("employee");
        if (employee == null) {
            return;
        }
        long employeeId = employee.getLong("id");

        // 填充收件人
        fillRecipientName(bill, employee);

        // 填充收件人电话
        fillRecipientPhone(bill, perContactMap, employeeId);

        // 填充收件地址
        fillRecipientAddress(bill, perAddressMap, employeeId);
    }

    /**
     * 填充收件人（员工姓名）
     */
    private void fillRecipientName(DynamicObject bill, DynamicObject employee) {
        if (StringUtils.isEmpty(bill.getString("recipientname"))) {
            // The name is read directly from the employee reference and needs no preload.
            bill.set("recipientname", employee.getString("name"));
        }
    }

    /**
     * 填充收件人电话
     */
    private void fillRecipientPhone(DynamicObject bill, Map<Long, DynamicObject> perContactMap, long employeeId) {
        if (!StringUtils.isEmpty(bill.getString("recipientphone"))) {
            return;
        }
        // 从预加载 Map 获取联系方式（无查询）
        DynamicObject perContact = perContactMap.get(employeeId);
        // The map is empty when no bill needed mailing info or no bill had an employee, and then
        // the phone stays blank.
        if (perContact != null) {
            bill.set("recipientphone", perContact.getString("phone"));
        }
    }

    /**
     * 填充收件地址
     */
    private void fillRecipientAddress(DynamicObject bill, Map<Long, DynamicObject> perAddressMap, long employeeId) {
        if (!StringUtils.isEmpty(bill.getString("recipientaddress"))) {
            return;
        }
        // 从预加载 Map 获取联系地址（无查询）
        DynamicObject perAddress = perAddressMap.get(employeeId);
        if (perAddress != null) {
            bill.set("recipientaddress", perAddress.getString("addressinfo"));
        }
    }

    // ========== 需求检测辅助方法 ==========

    /**
     * 检查是否有任何单据的指定字段为null
     */
    private boolean anyBillNeedsField(DynamicObject[] bills, String fieldKey) {
        // Returns at the first bill with a null field. One such bill triggers a query for the
        // whole batch, and the fill methods re-check each bill.
        for (DynamicObject bill : bills) {
            if (bill.get(fieldKey) == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查是否有任何单据需要填充组织/公司/岗位/行政组织/创建组织/入职日期/实习开始日期/职位等字段
     */
    private boolean anyBillNeedsOrgFields(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // These are the same eight null checks that fillOrganizationFields performs one by
            // one.
            if (bill.get("org") == null
                    || bill.get("company") == null
                    || bill.get("position") == null
                    || bill.get("adminorg") == null
                    || bill.get("creatororg") == null
                    || bill.get("hiredate") == null
                    || bill.get("internshipstartdate") == null
                    || bill.get("job") == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查是否有任何单据需要填充开具形式
     */
    private boolean anyBillNeedsIssuingForm(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // StringUtils.isEmpty treats null and "" alike, so either one triggers the
            // template-plan query.
            if (StringUtils.isEmpty(bill.getString("issuingform"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查是否有任何单据需要填充邮寄信息
     */
    private boolean anyBillNeedsMailingInfo(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // A blank value in any of the three fields triggers both the phone and the address
            // queries.
            if (StringUtils.isEmpty(bill.getString("recipientname"))
                    || StringUtils.isEmpty(bill.getString("recipientphone"))
                    || StringUtils.isEmpty(bill.getString("recipientaddress"))) {
                return true;
            }
        }
        return false;
    }
}
