/*
 * Stand-in of the host platform's attachment service over the bos_attachment rows of the stand-in
 * store; the files live under files/attachments/ of the data folder.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.bos.url.UrlService;

/**
 * 附件服务替身
 */
public final class AttachmentServiceHelper {

    private AttachmentServiceHelper() {
    }

    /**
     * includeTemp is never read in this stub, so every bos_attachment row matching the form, bill
     * and panel is returned; the platform's service uses the flag to choose whether temporary
     * attachments are included.
     */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey,
                                                           boolean includeTemp) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject row : Store.load("bos_attachment", new QFilter("FBillType", "=", formId),
                new QFilter("FInterId", "=", pkId), new QFilter("FAttachmentPanel", "=", attachKey))) {
            Map<String, Object> attachment = new HashMap<>();
            String path = row.getString("FFileId");
            attachment.put("name", row.getString("FAttachmentName"));
            attachment.put("url", UrlService.getDomainContextUrl() + "/attachment/download.do?path=" + encode(path));
            attachment.put("relativeUrl", path);
            attachment.put("uid", row.getString("FNUMBER"));
            result.add(attachment);
        }
        return result;
    }

    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds,
                                                                        String attachKey, boolean includeTemp) {
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
        for (Object pkId : pkIds) {
            List<Map<String, Object>> attachments = getAttachments(formId, pkId, attachKey, includeTemp);
            if (!attachments.isEmpty()) {
                result.put(String.valueOf(pkId), attachments);
            }
        }
        return result;
    }

    /**
     * 上传文件到单据附件面板，返回文件路径
     */
    public static String upload(String formId, Object pkId, String attachKey, String fileName, byte[] content) {
        String uid = UUID.randomUUID().toString().replace("-", "");
        String path = "/attachments/" + formId + "/" + pkId + "/" + uid + "/" + fileName;
        try {
            Path target = Store.file(path);
            Files.createDirectories(target.getParent());
            Files.write(target, content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        DynamicObject row = new DynamicObject("bos_attachment");
        row.set("FBillType", formId);
        row.set("FInterId", String.valueOf(pkId));
        row.set("FAttachmentPanel", attachKey);
        row.set("FNUMBER", uid);
        row.set("FFileId", path);
        row.set("FAttachmentName", fileName);
        Store.save(row);
        return path;
    }

    public static void remove(String formId, Object pkId, Object fileUid) {
        for (DynamicObject row : Store.load("bos_attachment", new QFilter("FBillType", "=", formId),
                new QFilter("FInterId", "=", pkId), new QFilter("FNUMBER", "=", fileUid))) {
            Store.delete("bos_attachment", row.getPkValue());
        }
    }

    private static String encode(String path) {
        try {
            return URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
