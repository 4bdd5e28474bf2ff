/*
 * Jobs 1-5, 13 and 14: save, submit, unsubmit, send back, confirm processing, terminate handling
 * and the deprecated log plug-in, on the sample data.
 */
package kd.hros.hrom.opplugin.web.proof;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class ProofApplyDataJobsTest extends ProofApplyTestSupport {

    @Test
    void saveFillsBlanksFromCurrentEmployeeAndKeepsGivenValues() {
        assertTrue(run("save", "101,102").isSuccess());

        DynamicObject onJob = bill(101);
        assertEquals(1001L, onJob.getLong("employee.id"));
        assertEquals(1001L, onJob.getLong("billtype.id"));
        assertEquals(5001L, onJob.getLong("certificateissuecompany.id"));
        assertEquals(4001L, onJob.getLong("org.id"));
        assertEquals(4001L, onJob.getLong("adminorg.id"));
        assertEquals(4400L, onJob.getLong("creatororg.id"));
        assertEquals(4100L, onJob.getLong("company.id"));
        assertEquals(4201L, onJob.getLong("position.id"));
        assertEquals(4301L, onJob.getLong("job.id"));
        assertEquals("2019-03-01", onJob.getString("hiredate"));
        assertEquals("2019-03-01", onJob.getString("internshipstartdate"));
        assertEquals("zhangsan@corp.example", onJob.getString("contactemail"));
        assertEquals("1", onJob.getString("issuingform"));
        assertEquals("0", onJob.getString("receivemethod"));
        assertEquals(1L, onJob.getLong("issuequantity"));
        assertEquals(6001L, onJob.getLong("receivelocation.id"));
        assertEquals("张三", onJob.getString("recipientname"));
        assertEquals("13800000001", onJob.getString("recipientphone"));
        assertEquals("上海市浦东新区示例路1号", onJob.getString("recipientaddress"));

        DynamicObject left = bill(102);
        assertEquals("lisi@mail.example", left.getString("contactemail"));
        assertEquals("0", left.getString("issuingform"));
        assertNull(left.get("receivemethod"));
        assertEquals("李四（本人）", left.getString("recipientname"));
    }

    @Test
    void saveKeepsAGivenReceiveMethodWithoutDefaults() {
        update(101, "receivemethod", "1");
        update(101, "contactemail", "own@mail.example");

        run("save", "101");

        DynamicObject saved = bill(101);
        assertEquals("1", saved.getString("receivemethod"));
        assertEquals(0L, saved.getLong("issuequantity"));
        assertNull(saved.get("receivelocation"));
        assertEquals("own@mail.example", saved.getString("contactemail"));
    }

    @Test
    void submitPassesDraftsAndRefusesWrongStatusAndDuplicates() {
        run("save", "101");
        OperationResult result = run("submit", "101,102,104");

        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("PA-0004: 只有暂存、待重新提交的数据才允许提交。",
                "PA-0001: 存在单据编号为：PA-0003的在职证明，处在流程中，请勿重复提交申请。"), result.getErrors());
        assertEquals("B", bill(102).getString("billstatus"));
        assertEquals("A", bill(101).getString("billstatus"));
        assertEquals("C", bill(104).getString("billstatus"));
    }

    @Test
    void submitChecksAnUnsavedBillByItsOwnStatus() {
        DynamicObject fresh = new DynamicObject("hrom_proofapply");
        fresh.set("billno", "PA-NEW");
        fresh.set("billstatus", "F");

        OperationResult result = OperationServiceHelper.executeOperate("submit", "hrom_proofapply",
                new DynamicObject[]{fresh}, OperateOption.create());

        assertTrue(result.isSuccess());
        assertEquals("B", Store.load("hrom_proofapply", new QFilter("billno", "=", "PA-NEW"))[0].getString("billstatus"));
    }

    @Test
    void unsubmitWithdrawsSubmittedBillsOnly() {
        update(102, "billstatus", "B");

        OperationResult result = run("unsubmit", "101,102,107");

        assertEquals(Arrays.asList("PA-0001: 单据状态必须是已提交、审批中才能撤销。"), result.getErrors());
        assertEquals("A", bill(102).getString("billstatus"));
        assertEquals("A", bill(107).getString("billstatus"));
    }

    @Test
    void rejectToSubmitStoresStatusF() {
        assertTrue(run("rejecttosubmit", "102,107").isSuccess());

        assertEquals("F", bill(102).getString("billstatus"));
        assertEquals("F", bill(107).getString("billstatus"));
    }

    @Test
    void confirmProcessMovesToProcessedConsentsAndRepointsTasks() {
        OperationResult result = run("confirm_process_b", "103,105,106");

        assertEquals(Arrays.asList("PA-0006: 仅可操作办理状态为\"办理中\"的数据。"), result.getErrors());
        assertEquals("2", bill(103).getString("processingstatus"));
        assertEquals("2", bill(105).getString("processingstatus"));
        assertEquals("consented", rows("hrcs_activityins", new QFilter("id", "=", 8801))[0].getString("status"));
        DynamicObject task = rows("wf_hitaskinst", new QFilter("id", "=", 1))[0];
        assertEquals("completed", task.getString("state"));
        assertEquals("consent", task.getString("decision"));
        assertEquals("103", rows("wf_hitaskinst", new QFilter("id", "=", 2))[0].getString("businesskey"));
    }

    @Test
    void confirmProcessLeavesTheTaskOfAnEnterpriseSignedBill() {
        update(103, "enterprisesignstatus", "1");

        run("confirm_process_b", "103");

        assertEquals(1, rows("wf_task", new QFilter("id", "=", 1)).length);
    }

    @Test
    void confirmProcessCompletesTheOpenTaskWhenConsentFails() {
        RequestContext.get().setCurrUserId(1L);

        run("confirm_process_b", "103");

        assertEquals(0, rows("wf_task", new QFilter("id", "=", 1)).length);
        assertEquals("consent", rows("wf_hitaskinst", new QFilter("id", "=", 1))[0].getString("decision"));
    }

    @Test
    void terminateHandleStopsBillsTasksAndActivities() {
        OperationResult result = run("terminate_handle_b", "101,104,107,106");

        assertEquals(2, result.getErrors().size());
        assertTrue(result.getErrors().get(0).startsWith("PA-0001: "));
        assertTrue(result.getErrors().get(1).startsWith("PA-0006: "));
        for (long id : new long[]{104, 107}) {
            assertEquals("3", bill(id).getString("processingstatus"));
            assertEquals("G", bill(id).getString("billstatus"));
        }
        assertEquals("abandoned", rows("wf_hitaskinst", new QFilter("id", "=", 3))[0].getString("state"));
        assertEquals("terminated", rows("hrcs_activityins", new QFilter("id", "=", 8802))[0].getString("status"));
        assertEquals("terminated", rows("hrcs_activityins", new QFilter("id", "=", 8803))[0].getString("status"));
        assertEquals("2", bill(106).getString("processingstatus"));
    }

    @Test
    void deprecatedPlugInLogsOncePerIdForTheCurrentEmployee() {
        ProofApplyOpPlugin plugIn = new ProofApplyOpPlugin();
        plugIn.fileDownloadPrintRecord(new Object[]{"103", "104", "103"}, "0");
        Map<String, Object> sent = new LinkedHashMap<>();
        sent.put("103", "a@mail.example");
        plugIn.createSendRecord(sent);

        DynamicObject[] access = rows("hrom_certaccesslogs");
        assertEquals(2, access.length);
        assertEquals(103L, access[0].getLong("proofapplyid"));
        assertEquals("0", access[0].getString("operatortype"));
        assertEquals(1009L, access[0].getLong("employeename.id"));
        DynamicObject[] delivery = rows("hrom_certdeliverylogs");
        assertEquals(1, delivery.length);
        assertEquals("a@mail.example", delivery[0].getString("receiveemail"));
        assertEquals("/a/b.pdf", ProofApplyOpPlugin.getAttRelativeUrl("x/download.do?path=/a/b.pdf"));
    }

    @Test
    void accessLogIsRefusedForAUserWithoutEmployee() {
        RequestContext.get().setCurrUserId(99L);
        ProofApplyOpPlugin plugIn = new ProofApplyOpPlugin();
        OperationResult result = new OperationResult();
        plugIn.initialize("download_p_doc_b", result, OperateOption.create());

        plugIn.fileDownloadPrintRecord(new Object[]{"103"}, "0");

        assertEquals("当前用户没有关联HR员工", result.getMessage());
        assertEquals(0, rows("hrom_certaccesslogs").length);
    }
}
