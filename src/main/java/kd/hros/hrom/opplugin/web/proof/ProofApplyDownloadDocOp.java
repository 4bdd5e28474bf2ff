/*
 * Handles the batch download of signed proof files for proof application bills. When the operation
 * key matches, it gathers the signed-file attachments of every bill whose enterprise signing
 * status is "1" and prefixes each file name with the bill number. It then returns one
 * authenticated URL in the operation result's custom data: a direct link when exactly one file was
 * found, otherwise a link to a flat zip. Only after a URL is obtained does it write a download
 * record of type "0" for the bill ids collected along the way.
 */
package kd.hros.hrom.opplugin.web.proof;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hros.common.utils.ProofApplySecureDownloadHelper;
import kd.hros.hrom.opplugin.web.proof.validators.EnterpriseSignedValidator;

/**
 * 证明文件下载
 */
public class ProofApplyDownloadDocOp extends ProofApplyBaseOp {
    private static final Log LOG = LogFactory.getLog(ProofApplyDownloadDocOp.class);

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // Registered after whatever the base class adds, so the signing check runs on top of the
        // inherited validation.
        args.addValidator(new EnterpriseSignedValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        String operationKey = args.getOperationKey();
        LOG.info("operationKey:{}", operationKey);
        // Other operation keys routed to this plugin get only the base class's handling.
        if ("download_p_doc_b".equals(operationKey)) {
            batchDownloadProofDoc(args.getDataEntities());
        }
    }

    /**
     * 批量下载证明文件
     */
    private void batchDownloadProofDoc(DynamicObject[] bills) {
        List<BatchDownloadRequest.File> allFiles = new ArrayList<>();
        // Holds bill ids as strings, and they reach the download record only once a URL has been
        // obtained.
        List<Object> instanceIds = new ArrayList<>(bills.length);
        int validBillCount = 0;
        for (DynamicObject bill : bills) {
            String signStatus = bill.getString("enterprisesignstatus");
            // Only bills with status "1" are considered; all others contribute no files and no
            // record.
            if ("1".equals(signStatus)) {
                Long billId = bill.getLong("id");
                List<Map<String, Object>> attachmentDatas = AttachmentServiceHelper.getAttachments("hrom_proofapply",
                        billId, "signedfile", false);
                if (attachmentDatas == null || attachmentDatas.isEmpty()) {
                    continue;
                }
                try {
                    // The id is added before the file list is built, so a bill with attachments
                    // stays in the record even if building its list throws.
                    instanceIds.add(billId.toString());
                    String billNo = bill.getString("billno");
                    // 文件名前缀：【单据编号】
                    String prefix = String.format("【%s】", billNo != null ? billNo : "");
                    List<BatchDownloadRequest.File> files = createFilesByAttPanel(attachmentDatas);
                    List<BatchDownloadRequest.File> namedFiles = new ArrayList<>(files.size());
                    for (BatchDownloadRequest.File f : files) {
                        String name = f.getName();
                        // This avoids a double prefix: with bill number B7, "x.pdf" becomes
                        // "【B7】x.pdf" while "【B7】x.pdf" is kept as is, and a null name stays null.
                        if (name != null && !name.startsWith(prefix)) {
                            name = prefix + name;
                        }
                        namedFiles.add(new BatchDownloadRequest.File(name, f.getUrl()));
                    }
                    if (!namedFiles.isEmpty()) {
                        validBillCount++;
                        allFiles.addAll(namedFiles);
                    }
                } catch (UnsupportedEncodingException exception) {
                    LOG.error("Failed to create file list for bill={}, skip and continue", bill.getString("billno"),
                            exception);
                }
            }
        }
        LOG.info("instanceIds:{}", instanceIds);
        LOG.info("allFiles:{}", allFiles);
        // No status-"1" bill had attachments, so no URL and no record are produced.
        if (allFiles.isEmpty()) {
            return;
        }
        Map<String, String> customData = new HashMap<>();
        // 单选或只有1个有效附件：走单文件下载，不走批量下载压缩包
        if (allFiles.size() == 1) {
            BatchDownloadRequest.File singleFile = allFiles.get(0);
            String fileUrl = ProofApplySecureDownloadHelper.getAuthenticatedUrl(singleFile.getUrl());
            if (fileUrl != null) {
                customData.put("url", fileUrl);
                // The record and the custom data key "url" are set only when the URL exists; a
                // null URL is just logged.
                fileDownloadPrintRecord(instanceIds.toArray(), "0");
                this.operationResult.setCustomData(customData);
            } else {
                LOG.error("Failed to get authenticated download URL for single file");
            }
            return;
        }
        // 多选：按文件名平铺下载
        String dateStr = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String zipName = String.format("%s_%s.zip",
                ResManager.loadKDString("证明文件", "proofApplyOpPlugin_3", "hros-hrom-opplugin"), dateStr);
        BatchDownloadRequest bdr = new BatchDownloadRequest(zipName, "zip");
        // An empty directory name puts every file at the zip root, where the bill-number prefixes
        // keep names from different bills apart.
        BatchDownloadRequest.Dir flatDir = new BatchDownloadRequest.Dir("");
        flatDir.setFiles(allFiles.toArray(new BatchDownloadRequest.File[0]));
        bdr.setDirs(new BatchDownloadRequest.Dir[]{flatDir});
        String tempUrl = createBatchDownloadUrl(bdr);
        // Uses the first bill of the selection, whether or not that bill contributed files, as the
        // id passed for authentication.
        long firstBillId = bills[0].getLong("id");
        String url = ProofApplySecureDownloadHelper.convertToAuthenticatedUrl(tempUrl, zipName, "hrom_proofapply", "signedfile",
                firstBillId);
        if (url != null) {
            customData.put("url", url);
            fileDownloadPrintRecord(instanceIds.toArray(), "0");
            this.operationResult.setCustomData(customData);
        } else {
            LOG.error("Failed to get authenticated download URL for zip file, billId={}", firstBillId);
        }
    }
}
