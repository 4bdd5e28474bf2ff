/*
 * Jobs 11 and 12: send the e-certificate and the claim notices.
 */
package kd.hros.hrom.opplugin.web.proof;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

/**
 * Runs the notice operations on sample bills and checks the rows they leave in the message, email,
 * delivery-log and bill tables.
 */
class ProofApplyNoticeJobsTest extends ProofApplyTestSupport {

    @Test
    void eCertificateGoesToUserAndEmailWithTheSignedFile() {
        // Bills 103 and 104 are signed first so that each has a signedfile attachment for the
        // e-certificate email to carry.
        run("corporate_sign_b", "103,104");

        OperationResult result = run("send_e_certificate_b", "101,103,104");

        // Errors are stored as "bill number: text", so the prefix check ties the first error to
        // bill PA-0001; 103 and 104 are still sent, as the delivery logs below show.
        assertEquals(2, result.getErrors().size());
        assertTrue(result.getErrors().get(0).startsWith("PA-0001: "));
        DynamicObject[] messages = rows("msg_message");
        assertEquals(2, messages.length);
        assertEquals("电子证明已开具", messages[0].getString("title"));
        assertEquals("张三，您申请的在职证明（单据编号：PA-0003）已开具电子证明，请在证明申请中查看。", messages[0].getString("content"));
        // The message is addressed by user id: one receiver, id 1, stored as a list.
        assertEquals("[1]", messages[0].getString("receivers"));
        DynamicObject[] emails = rows("msg_email");
        assertEquals("zhangsan@corp.example", emails[0].getString("to"));
        // The email's attachment must be the file id of bill 103's signedfile attachment, the one
        // corporate signing created.
        String signedFile = rows("bos_attachment", new QFilter("FInterId", "=", 103),
                new QFilter("FAttachmentPanel", "=", "signedfile"))[0].getString("FFileId");
        assertEquals(Collections.singletonList(signedFile), emails[0].get("attachments"));
        // Each sent bill is marked noticed ("1") and its processing status moves to "2".
        for (long id : new long[]{103, 104}) {
            assertEquals("1", bill(id).getString("noticeclaimstatus"));
            assertEquals("2", bill(id).getString("processingstatus"));
        }
        // Activity instance row 8802 of the sample data is expected to end as "consented".
        assertEquals("consented", rows("hrcs_activityins", new QFilter("id", "=", 8802))[0].getString("status"));
        DynamicObject[] logs = rows("hrom_certdeliverylogs");
        // One log per sent bill, in bill order, pairing the bill id with the address mailed; 104
        // goes to its own address.
        assertEquals(Arrays.asList("103:zhangsan@corp.example", "104:lisi@mail.example"), Arrays.asList(
                logs[0].getString("proofapplyid") + ":" + logs[0].getString("receiveemail"),
                logs[1].getString("proofapplyid") + ":" + logs[1].getString("receiveemail")));
    }

    @Test
    void claimNoticeSkipsBillsWithoutUserOrEmail() {
        // Clearing 106's contact email leaves a bill with no address to mail to; 109 is the other
        // skipped bill.
        update(106, "contactemail", "");

        // Skipping bills is not an error, so the operation as a whole still succeeds.
        assertTrue(run("send_c_notice_b", "106,109").isSuccess());

        // Neither bill is marked noticed, yet one in-app message is sent while no email or
        // delivery log is written, so a skipped bill can still get its message.
        assertEquals("0", bill(106).getString("noticeclaimstatus"));
        assertEquals("0", bill(109).getString("noticeclaimstatus"));
        DynamicObject[] messages = rows("msg_message");
        assertEquals(1, messages.length);
        assertEquals("证明领取通知", messages[0].getString("title"));
        assertEquals(0, rows("msg_email").length);
        assertEquals(0, rows("hrom_certdeliverylogs").length);
    }

    @Test
    void sendNoticePicksTemplatesByReceiveMethod() {
        // Only 103 and 104 are signed; 106 gets an address so that all three bills could be
        // mailed.
        run("corporate_sign_b", "103,104");
        update(106, "contactemail", "lisi@mail.example");

        // The operation picks a template per bill: two emails result, a claim notice and a mail
        // notice, and the mail notice has an empty attachment list.
        run("sendnotice", "103,104,106");

        DynamicObject[] emails = rows("msg_email");
        assertEquals(2, emails.length);
        assertEquals("证明领取通知：在职证明", emails[0].getString("subject"));
        assertEquals("证明邮寄通知：在职证明", emails[1].getString("subject"));
        assertEquals("[]", emails[1].getString("attachments"));
        assertEquals("1", bill(103).getString("noticeclaimstatus"));
        assertEquals("1", bill(104).getString("noticeclaimstatus"));
        // Bill 106 gets no email and stays at "0" even with an address set.
        assertEquals("0", bill(106).getString("noticeclaimstatus"));
    }

    @Test
    void eNoticeUsesTheENoticeTemplates() {
        // Copying 104's employee onto 109 gives it an employee; in the claim-notice test, 109
        // without this change stays at "0".
        update(109, "employee", bill(104).getDynamicObject("employee"));

        // The e-notice sends a message titled as a mail notice and marks bill 109 noticed.
        run("send_e_notice", "109");

        assertEquals("证明邮寄通知", rows("msg_message")[0].getString("title"));
        assertEquals("1", bill(109).getString("noticeclaimstatus"));
    }
}
