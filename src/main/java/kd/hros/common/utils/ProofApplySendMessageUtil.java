/*
 * Sends the proof-application notices: fills a message template (hrom_message_templates.properties,
 * {0} bill number, {1} employee name, {2} proof type name) from the stored bill and sends it as an
 * in-app message to a user or as an email, with the bill's signed files attached when asked.
 */
package kd.hros.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.hros.hrom.business.helper.ProofApplyDBServiceHelper;

/**
 * 证明申请消息发送工具
 */
public class ProofApplySendMessageUtil {

    private static final Properties TEMPLATES = loadTemplates();

    /**
     * 给用户发送站内消息
     *
     * @param userId         用户id
     * @param templateNumber 消息模板编码
     * @param billId         证明申请单id
     */
    public void sendMessageToUser(Long userId, String templateNumber, long billId) {
        String[] message = fillTemplate(templateNumber, billId);
        MessageServiceHelper.sendMessage(Collections.singletonList(userId), message[0], message[1]);
    }

    /**
     * 发送邮件通知
     *
     * @param templateNumber 消息模板编码
     * @param billId         证明申请单id
     * @param email          收件邮箱
     * @param withSignedFile 是否附带已签署证明文件
     */
    public void sendEmailNotification(String templateNumber, long billId, String email, boolean withSignedFile) {
        String[] message = fillTemplate(templateNumber, billId);
        List<String> attachments = new ArrayList<>();
        if (withSignedFile) {
            for (Map<String, Object> attachment : AttachmentServiceHelper.getAttachments("hrom_proofapply", billId,
                    "signedfile", false)) {
                attachments.add(String.valueOf(attachment.get("relativeUrl")));
            }
        }
        MessageServiceHelper.sendEmail(email, message[0], message[1], attachments);
    }

    /**
     * 用单据数据填充模板标题与内容
     */
    private String[] fillTemplate(String templateNumber, long billId) {
        String title = TEMPLATES.getProperty(templateNumber + ".title");
        String text = TEMPLATES.getProperty(templateNumber + ".text");
        if (title == null || text == null) {
            throw new KDBizException(ResManager.loadKDString("消息模板%s不存在。", "ProofApplySendMessageUtil_0",
                    "hros-hrom-opplugin", templateNumber));
        }
        DynamicObject bill = ProofApplyDBServiceHelper.queryOne("hrom_proofapply", "billno,employee,prooftype",
                new QFilter[]{new QFilter("id", "=", billId)});
        Object[] args = {text(bill, "billno"), text(bill, "employee.name"), text(bill, "prooftype.name")};
        return new String[]{MessageFormat.format(title, args), MessageFormat.format(text, args)};
    }

    private static String text(DynamicObject bill, String name) {
        String value = bill == null ? null : bill.getString(name);
        return value == null ? "" : value;
    }

    private static Properties loadTemplates() {
        Properties templates = new Properties();
        try (InputStream in = ProofApplySendMessageUtil.class.getResourceAsStream("/hrom_message_templates.properties")) {
            templates.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return templates;
    }
}
