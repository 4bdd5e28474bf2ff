/*
 * Builds the download and preview URLs that the proof-application operations hand back to the
 * client. Each URL carries its parameters, an expiry time and an HMAC-SHA256 signature over them,
 * keyed by the setting hrom.download.secret (a random key per start when it is not set), so the
 * server can refuse a changed or expired link. A blank input answers null.
 */
package kd.hros.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;

/**
 * 证明文件安全下载地址帮助类
 */
public final class ProofApplySecureDownloadHelper {

    private static final Log LOG = LogFactory.getLog(ProofApplySecureDownloadHelper.class);

    private static final String SECRET = System.getProperty("hrom.download.secret", UUID.randomUUID().toString());

    private static final long EXPIRE_MILLIS = 30 * 60 * 1000L;

    private ProofApplySecureDownloadHelper() {
    }

    /**
     * 附件路径的鉴权下载地址
     *
     * @param path 附件路径
     * @return 下载地址，路径为空时为null
     */
    public static String getAuthenticatedUrl(String path) {
        return StringUtils.isBlank(path) ? null : signed("download.do", "path=" + encode(path));
    }

    /**
     * 附件路径的鉴权预览地址
     *
     * @param path 附件路径
     * @return 预览地址，路径为空时为null
     */
    public static String getAuthenticatedPreviewUrl(String path) {
        return StringUtils.isBlank(path) ? null : signed("preview.do", "path=" + encode(path));
    }

    /**
     * 临时文件地址转为绑定单据附件面板的鉴权下载地址
     *
     * @param tempUrl   临时文件地址
     * @param fileName  文件名
     * @param formId    表单标识
     * @param attachKey 附件面板标识
     * @param billId    单据id
     * @return 下载地址，临时文件地址为空时为null
     */
    public static String convertToAuthenticatedUrl(String tempUrl, String fileName, String formId, String attachKey,
                                                   long billId) {
        return convert("download.do", tempUrl, fileName, formId, attachKey, billId);
    }

    /**
     * 临时文件地址转为绑定单据附件面板的鉴权预览地址
     *
     * @return 预览地址，临时文件地址为空时为null
     */
    public static String convertToAuthenticatedPreviewUrl(String tempUrl, String fileName, String formId,
                                                          String attachKey, long billId) {
        return convert("preview.do", tempUrl, fileName, formId, attachKey, billId);
    }

    private static String convert(String action, String tempUrl, String fileName, String formId, String attachKey,
                                  long billId) {
        if (StringUtils.isBlank(tempUrl)) {
            return null;
        }
        // 保留临时文件地址的参数（configKey、id），再绑定单据附件面板
        String query = tempUrl.substring(tempUrl.indexOf('?') + 1) + "&name=" + encode(fileName)
                + "&formId=" + encode(formId) + "&attachKey=" + encode(attachKey) + "&billId=" + billId;
        return signed(action, query);
    }

    private static String signed(String action, String query) {
        String params = query + "&expires=" + (System.currentTimeMillis() + EXPIRE_MILLIS);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sign = new StringBuilder();
            for (byte b : mac.doFinal(params.getBytes(StandardCharsets.UTF_8))) {
                sign.append(String.format("%02x", b));
            }
            return UrlService.getDomainContextUrl() + "/attachment/" + action + "?" + params + "&sign=" + sign;
        } catch (GeneralSecurityException e) {
            LOG.error("Failed to sign download url", e);
            return null;
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
