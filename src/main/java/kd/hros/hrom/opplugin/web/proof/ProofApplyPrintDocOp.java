/*
 * Handles the batch print of proof applications before the operation's transaction runs, and only
 * for operation key print_p_doc_b. It gathers the signed-file attachments of bills whose
 * enterprisesignstatus is "1" and turns them into one authenticated preview URL. One attachment is
 * previewed as it is. Several are read, kept only if they carry a PDF header, merged, saved as a
 * temporary cached file with a lifetime argument of 120 and then given an authenticated URL. The
 * URL goes back to the client as custom data under "openUrl", and a print record is written for
 * the attachment keys used.
 */
package kd.hros.hrom.opplugin.web.proof;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.hros.common.utils.ProofApplySecureDownloadHelper;
import kd.hros.hrom.opplugin.web.proof.validators.EnterpriseSignedValidator;

/**
 * 证明批量打印操作
 */
public class ProofApplyPrintDocOp extends ProofApplyBaseOp {

    private static final Log LOG = LogFactory.getLog(ProofApplyPrintDocOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // Added after the base class validators, so those checks run as well before this operation
        // proceeds.
        args.addValidator(new EnterpriseSignedValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        String operationKey = args.getOperationKey();
        LOG.info("operationKey:{}", operationKey);
        // Any other operation key passes through with only the base class behaviour.
        if ("print_p_doc_b".equals(operationKey)) {
            DynamicObject[] bills = args.getDataEntities();
            batchPrintProofDoc(bills);
        }
    }

    private void batchPrintProofDoc(DynamicObject[] bills) {
        List<Object> signedBillIds = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            String signStatus = bill.getString("enterprisesignstatus");
            // Bills with any other status are skipped without a message; if none remain, the
            // method returns and no "openUrl" is set.
            if (!"1".equals(signStatus)) {
                continue;
            }
            signedBillIds.add(bill.getPkValue());
        }

        if (signedBillIds.isEmpty()) {
            return;
        }
        List<String> filePaths = new ArrayList<>();
        List<Object> fileInstanceIds = new ArrayList<>();
        Map<String, List<Map<String, Object>>> attachmentDatas =
                AttachmentServiceHelper.getAttachments("hrom_proofapply", signedBillIds.toArray(), "signedfile", false);
        LOG.info("attachmentDatas:{}", attachmentDatas);

        if (attachmentDatas == null || attachmentDatas.isEmpty()) {
            return;
        }

        // 收集所有附件的相对路径及对应的 FileInstanceId
        for (Map.Entry<String, List<Map<String, Object>>> entry : attachmentDatas.entrySet()) {
            for (Map<String, Object> attachmentData : entry.getValue()) {
                Object relativeUrl = attachmentData.get("relativeUrl");
                // Skipping blank URLs before adding to either list keeps both lists the same
                // length.
                if (StringUtils.isBlank(relativeUrl)) {
                    continue;
                }
                filePaths.add(FilePathUtil.dealPath(relativeUrl.toString(), "attach"));
                fileInstanceIds.add(entry.getKey());
            }
        }
        LOG.info("fileInstanceIds:{}", fileInstanceIds);
        LOG.info("filePaths size:{}", filePaths.size());

        if (filePaths.isEmpty()) {
            return;
        }

        try {
            String previewUrl;
            List<Object> logInstanceIds;
            // A single path goes straight to the preview helper, without reading its bytes or
            // checking its PDF header.
            if (filePaths.size() == 1) {
                // 单个附件直接复用已签署 PDF
                previewUrl = ProofApplySecureDownloadHelper.getAuthenticatedPreviewUrl(filePaths.get(0));
                logInstanceIds = fileInstanceIds;
                LOG.info("Single file, reuse existing signed file");
            } else {
                // 多个附件合并生成预览 URL
                List<byte[]> pdfBytes = new ArrayList<>();
                List<Object> validInstanceIds = new ArrayList<>();
                // Index i pairs each path with its key, so only the keys of files that are
                // actually merged are recorded; a file that can't be read is logged and skipped
                // instead of stopping the merge.
                for (int i = 0; i < filePaths.size(); i++) {
                    try {
                        byte[] bytesAtt = readAttachmentBytes(filePaths.get(i));
                        // For example, bytes starting with "%PDF-1.7" are kept, while an empty
                        // array or an image file is dropped.
                        if (bytesAtt != null && bytesAtt.length > 0 && isValidPdf(bytesAtt)) {
                            pdfBytes.add(bytesAtt);
                            validInstanceIds.add(fileInstanceIds.get(i));
                        } else {
                            LOG.warn("Skipped non-PDF or empty attachment, path={}", filePaths.get(i));
                        }
                    } catch (IOException ioException) {
                        LOG.error("Failed to read attachment, path={}", filePaths.get(i), ioException);
                    }
                }
                if (pdfBytes.isEmpty()) {
                    return;
                }

                byte[] multiPdf = PrintServiceHelper.mergeMultiPdf(pdfBytes);
                String fileName = "mergePdf.pdf";
                String tempUrl = CacheFactory.getCommonCacheFactory().getTempFileCache()
                        .saveAsFullUrl(fileName, new ByteArrayInputStream(multiPdf), 120);
                // 合并文件的预览 URL 使用安全签名校验
                long firstBillId = bills[0].getLong("id");
                previewUrl = ProofApplySecureDownloadHelper.convertToAuthenticatedPreviewUrl(
                        tempUrl, fileName, "hrom_proofapply", "signedfile", firstBillId);
                logInstanceIds = validInstanceIds;
                LOG.info("Multiple files merged");
            }

            // With no URL, the method returns before writing any print record or setting custom
            // data.
            if (previewUrl == null || previewUrl.isEmpty()) {
                return;
            }

            Map<String, String> customData = new HashMap<>();
            customData.put("openUrl", previewUrl);
            // The record is written before the URL is handed to the client, and it lists only the
            // keys behind the previewed content.
            fileDownloadPrintRecord(logInstanceIds.toArray(), "1");
            this.operationResult.setCustomData(customData);
        } catch (Exception e) {
            // Any failure is logged and swallowed, so the operation goes on without an "openUrl"
            // entry.
            LOG.error("Failed to generate print preview URL", e);
        }
    }

    /**
     * PDF 文件头校验（%PDF-）
     */
    private boolean isValidPdf(byte[] data) {
        // The length check comes first so that arrays shorter than five bytes are rejected without
        // indexing past their end.
        return data.length >= 5
                && data[0] == '%' && data[1] == 'P' && data[2] == 'D' && data[3] == 'F' && data[4] == '-';
    }

}
