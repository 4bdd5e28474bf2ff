/*
 * Jobs 6 and 7: enterprise e-sign and re-sign through ProofSignService and the e-contract service.
 */
package kd.hros.hrom.opplugin.web.proof;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Runs corporate signing and re-signing on sample bills and checks the sign status, the flow
 * number in signnum, the failure reason and the attachments.
 */
class ProofApplySignJobsTest extends ProofApplyTestSupport {

    /**
     * Refusal text of re-sign for a bill whose enterprise sign status is neither signed nor
     * failed; it is compared whole, so any change to the wording breaks the test.
     */
    private static final String RESIGN_REFUSED = "仅可操作企业签署状态为 \"企业已签署\"、\"企业签署失败\"的数据，如需进行企业签署，请先点击\"企业签署\"按钮";

    /**
     * Attachment rows of one bill on one panel, matched on FInterId and FAttachmentPanel.
     */
    private static DynamicObject[] attachments(long billId, String panel) {
        return rows("bos_attachment", new QFilter("FInterId", "=", billId), new QFilter("FAttachmentPanel", "=", panel));
    }

    @Test
    void corporateSignSignsBillsAndFailsOneWithoutIssueCompany() {
        // Of four bills, only 106 is refused as an error (not "in progress"); 105 passes but fails
        // signing, which is kept on the bill rather than in the errors.
        OperationResult result = run("corporate_sign_b", "103,104,105,106");

        assertEquals(Arrays.asList("PA-0006: 仅可操作办理状态为\"办理中\"的数据。"), result.getErrors());
        for (long id : new long[]{103, 104}) {
            // Status "1" means signed: a non-empty flow number and exactly one signed file.
            assertEquals("1", bill(id).getString("enterprisesignstatus"));
            assertFalse(bill(id).getString("signnum").isEmpty());
            assertEquals(1, attachments(id, "signedfile").length);
        }
        DynamicObject noCompany = bill(105);
        // Status "2" marks a failed sign with its reason on the bill; the failed bill gets no
        // savesignedfile attachment, while the signed bill 103 has one.
        assertEquals("2", noCompany.getString("enterprisesignstatus"));
        assertEquals("证明开具公司为空，无法企业签署。", noCompany.getString("signfailreason"));
        assertEquals(0, attachments(105, "savesignedfile").length);
        assertEquals(1, attachments(103, "savesignedfile").length);
    }

    @Test
    void corporateSignSkipsABillWithoutTemplate() {
        // With no template, signing leaves the bill untouched: signnum keeps the empty default of
        // a text field and the status stays "0", not failed.
        update(104, "prooftemplate", null);

        run("corporate_sign_b", "104");

        assertEquals("", bill(104).getString("signnum"));
        assertEquals("0", bill(104).getString("enterprisesignstatus"));
    }

    @Test
    void corporateSignFailsWhenNoFlowCanBeStarted() {
        // Clearing plan 8001's print template leaves no flow that can be started for 103, which
        // must end failed with the interface-error reason and no signed file.
        DynamicObject plan = rows("hrom_prooftemplateplan", new QFilter("id", "=", 8001))[0];
        plan.set("print_template", null);
        Store.save(plan);

        run("corporate_sign_b", "103");

        assertEquals("2", bill(103).getString("enterprisesignstatus"));
        assertEquals("电子签署接口调用异常，请联系管理员", bill(103).getString("signfailreason"));
        assertEquals(0, attachments(103, "signedfile").length);
    }

    @Test
    void corporateReSignStartsANewFlowForSignedBillsOnly() {
        // Bill 103 is signed first so that it is in status "1" and has a flow number to compare
        // against.
        run("corporate_sign_b", "103");
        String firstFlow = bill(103).getString("signnum");

        OperationResult result = run("corporate_again_sign_b", "103,104");

        // Bill 104 was never signed, so it is refused with the fixed text; 103 gets a new flow,
        // stays signed and still has exactly one signed file.
        assertEquals(Arrays.asList("PA-0004: " + RESIGN_REFUSED), result.getErrors());
        assertNotEquals(firstFlow, bill(103).getString("signnum"));
        assertEquals("1", bill(103).getString("enterprisesignstatus"));
        assertEquals(1, attachments(103, "signedfile").length);
        assertEquals("0", bill(104).getString("enterprisesignstatus"));
    }

    @Test
    void corporateReSignOfAFailedBillKeepsItsFlowAndFailsAgain() {
        // Bill 105 has no issue company, so this first sign fails with status "2"; its flow number
        // is recorded for comparison.
        run("corporate_sign_b", "105");
        String flow = bill(105).getString("signnum");

        // Re-signing a failed bill raises no error but fails again, and the unchanged flow number
        // shows that no new flow was started.
        assertTrue(run("corporate_again_sign_b", "105").isSuccess());

        assertEquals(flow, bill(105).getString("signnum"));
        assertEquals("2", bill(105).getString("enterprisesignstatus"));
    }
}
