/*
 * Stand-in of the host platform's message center: sends an in-app message to users and an email,
 * recording each in msg_message / msg_email of the stand-in store; an email to a blank address is
 * refused.
 */
package kd.bos.servicehelper.message;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Store;

/**
 * 消息服务替身
 */
public final class MessageServiceHelper {

    private MessageServiceHelper() {
    }

    public static void sendMessage(List<Long> userIds, String title, String content) {
        DynamicObject message = new DynamicObject("msg_message");
        message.set("receivers", userIds);
        message.set("title", title);
        message.set("content", content);
        Store.save(message);
    }

    public static void sendEmail(String to, String subject, String content, List<String> attachmentPaths) {
        if (StringUtils.isBlank(to)) {
            throw new KDBizException("Email address is blank: " + subject);
        }
        DynamicObject email = new DynamicObject("msg_email");
        email.set("to", to);
        email.set("subject", subject);
        email.set("content", content);
        email.set("attachments", attachmentPaths);
        Store.save(email);
    }
}
