/*
 * Produces a download of proof templates for the selected proof application bills. Bills flagged
 * as uploaded contribute their attachment-panel files by path; for every other bill, its proof
 * template's print template is printed and the resulting PDF bytes are added. All entries land in
 * one TemplateFileEntry list, and a one-element array carries an optional ready-made URL for the
 * first printed PDF. resolveDownloadUrl then picks one of three results: that URL, an
 * authenticated link for a lone uploaded file, or a zip built in memory and saved to the temporary
 * file cache. The chosen URL is returned under the custom data key "downloadUrl".
 */
package kd.hros.hrom.opplugin.web.proof;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.hros.common.utils.ProofApplySecureDownloadHelper;
import kd.hros.hrom.business.helper.ProofApplyDBServiceHelper;

/**
 * 证明模板下载
 */
public class ProofApplyDownloadTemplateOp extends ProofApplyBaseOp {
    private static final Log LOG = LogFactory.getLog(ProofApplyDownloadTemplateOp.class);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        String operationKey = args.getOperationKey();
        LOG.info("operationKey:{}", operationKey);
        // Only this operation key triggers the download; other keys get just the base handling.
        if ("d_proof_template_b".equals(operationKey)) {
            batchDownloadProofTemplate(args.getDataEntities());
        }
    }

    /**
     * 批量下载证明模板
     */
    private void batchDownloadProofTemplate(DynamicObject[] bills) {
        // Computed once, so every PDF name and the zip name in one request share the same yyyyMMdd
        // stamp.
        String dateStr = new SimpleDateFormat("yyyyMMdd").format(new Date());

        // 单文件直接下载的 URL
        String[] singleDownloadUrl = new String[1];
        // Entries keep bill order, and uploaded and printed entries can be mixed in one list.
        List<TemplateFileEntry> fileEntries = new ArrayList<>();

        for (DynamicObject bill : bills) {
            // The boolean "upload" field decides the source: uploaded attachments or a freshly
            // printed template.
            if (bill.getBoolean("upload")) {
                collectUploadFiles(bill, fileEntries);
            } else {
                collectTemplateFile(bill, dateStr, singleDownloadUrl, fileEntries);
            }
        }

        if (fileEntries.isEmpty()) {
            return;
        }

        Map<String, String> customData = new HashMap<>(4);
        String downloadUrl = resolveDownloadUrl(fileEntries, singleDownloadUrl[0], dateStr);
        // A null URL from a failed print, zip or authentication leaves the custom data unset.
        if (downloadUrl != null) {
            customData.put("downloadUrl", downloadUrl);
            this.operationResult.setCustomData(customData);
        }
    }

    /**
     * 收集上传模板的附件信息
     */
    private void collectUploadFiles(DynamicObject bill, List<TemplateFileEntry> fileEntries) {
        Long billId = bill.getLong("id");
        String billNo = bill.getString("billno");
        List<Map<String, Object>> attachmentDatas = AttachmentServiceHelper.getAttachments("hrom_proofapply", billId,
                "attachmentpanel", false);
        if (attachmentDatas == null || attachmentDatas.isEmpty()) {
            return;
        }
        try {
            List<BatchDownloadRequest.File> files = createFilesByAttPanel(attachmentDatas);
            // Unlike the signed-file download, the prefix is always prepended here, so bill B7's
            // "t.docx" becomes "【B7】t.docx".
            String prefix = String.format("【%s】", billNo != null ? billNo : "");
            for (BatchDownloadRequest.File f : files) {
                String filePath = FilePathUtil.dealPath(f.getUrl(), "attach");
                // Uploaded entries carry only a path and no bytes; createZipFromEntries streams
                // them from the attachment file service later.
                fileEntries.add(new TemplateFileEntry(prefix + f.getName(), filePath, null));
            }
        } catch (UnsupportedEncodingException exception) {
            LOG.error("Failed to create files for bill={}, skip and continue", billNo, exception);
        }
    }

    /**
     * 收集数据模板的 PDF 文件信息
     */
    private void collectTemplateFile(DynamicObject bill, String dateStr, String[] singleDownloadUrl,
                                     List<TemplateFileEntry> fileEntries) {
        DynamicObject proofTemplate = bill.getDynamicObject("prooftemplate");
        // A bill without a proof template, or whose template plan has no print template, is
        // skipped silently.
        if (proofTemplate == null) {
            return;
        }
        Long ptId = proofTemplate.getLong("id");
        try {
            DynamicObject templatePlan = ProofApplyDBServiceHelper.getProofTemplatePlan(ptId,
                    "print_template");
            DynamicObject printTemplateDy = templatePlan != null
                    ? templatePlan.getDynamicObject("print_template") : null;
            if (printTemplateDy == null) {
                return;
            }
            // The print template's primary key, as a string, is the template id handed to the
            // print service.
            String templateId = printTemplateDy.getPkValue().toString();
            Long billId = bill.getLong("id");
            String templateFilePath = executePrintAndGetTemplate(templateId, billId);
            if (templateFilePath == null) {
                return;
            }
            String fileName = buildTemplateFileName(bill, dateStr);
            addTemplateFileEntry(fileName, templateFilePath, singleDownloadUrl, fileEntries);
        } catch (Exception exception) {
            LOG.error("Failed to process proof template for bill: {}", bill.getString("billno"), exception);
        }
    }

    /**
     * 构建模板下载文件名：【单据编号】员工姓名_证明类型_日期.pdf
     */
    private String buildTemplateFileName(DynamicObject bill, String dateStr) {
        String billNo = bill.getString("billno");
        String employeeName = bill.getString("employee.name");
        String proofTypeName = bill.getString("prooftype.name");
        // Missing parts become empty strings: bill A1 with no employee name and proof type Income
        // gives "【A1】_Income_<yyyyMMdd>.pdf".
        return String.format("【%s】%s_%s_%s.pdf",
                billNo != null ? billNo : "",
                employeeName != null ? employeeName : "",
                proofTypeName != null ? proofTypeName : "",
                dateStr);
    }

    /**
     * 读取模板文件并添加到文件条目列表，同时为单文件保存缓存 URL
     */
    private void addTemplateFileEntry(String fileName, String templateFilePath,
                                      String[] singleDownloadUrl, List<TemplateFileEntry> fileEntries) {
        try (InputStream is = BosPrintServiceHelper.getFileInputStream(templateFilePath)) {
            // The whole PDF is buffered in memory because it may be written both to the cache, for
            // the first file, and later into the zip.
            byte[] pdfBytes = readAllBytes(is);
            if (pdfBytes == null || pdfBytes.length == 0) {
                LOG.error("Template file bytes is empty, path={}", templateFilePath);
                return;
            }

            // 第一个模板文件用于单文件直接下载
            if (singleDownloadUrl[0] == null && fileEntries.isEmpty()) {
                // Caching happens only while the list is still empty, so the URL always belongs to
                // the first entry. If an uploaded file came first, no URL is cached and
                // resolveDownloadUrl falls through to its other branches.
                String tempUrl = CacheFactory.getCommonCacheFactory().getTempFileCache()
                        .saveAsFullUrl(fileName, new ByteArrayInputStream(pdfBytes), 30 * 60);
                singleDownloadUrl[0] = tempUrl;
            }
            // The entry is added even when caching ran, so a multi-file request still zips these
            // bytes.
            fileEntries.add(new TemplateFileEntry(fileName, null, pdfBytes));
        } catch (IOException ioe) {
            LOG.error("Failed to read template file bytes, path={}", templateFilePath, ioe);
        }
    }

    /**
     * 根据文件条目列表解析下载 URL
     */
    private String resolveDownloadUrl(List<TemplateFileEntry> fileEntries, String singleDownloadUrl, String dateStr) {
        // One entry with a cached URL means a single printed PDF, and that URL is returned as is.
        // One entry without it is treated as an uploaded file. Two or more entries always produce
        // a zip, and any cached URL is then ignored.
        if (fileEntries.size() == 1 && singleDownloadUrl != null) {
            return singleDownloadUrl;
        } else if (fileEntries.size() == 1) {
            return resolveSingleUploadFileUrl(fileEntries.get(0));
        } else {
            return resolveBatchDownloadUrl(fileEntries, dateStr);
        }
    }

    /**
     * 获取单个上传文件的鉴权下载 URL
     */
    private String resolveSingleUploadFileUrl(TemplateFileEntry entry) {
        // Uses the path stored from FilePathUtil.dealPath; a null result from the helper is logged
        // and passed up.
        String fileUrl = ProofApplySecureDownloadHelper.getAuthenticatedUrl(entry.filePath);
        if (fileUrl == null) {
            LOG.error("Failed to get authenticated download URL for single template file");
        }
        return fileUrl;
    }

    /**
     * 将文件条目列表打包为 ZIP 并获取批量下载 URL
     */
    private String resolveBatchDownloadUrl(List<TemplateFileEntry> fileEntries, String dateStr) {
        String proofTemplateText = ResManager.loadKDString("证明模板", "proofApplyOpPlugin_5", "hros-hrom-opplugin");
        // The name is the localized proof template label plus the request's date stamp, as in
        // "<label>_<yyyyMMdd>.zip".
        String zipName = String.format("%s_%s.zip", proofTemplateText, dateStr);
        String tempUrl = createZipFromEntries(fileEntries, zipName);
        if (tempUrl == null) {
            LOG.error("Failed to create zip for batch template download");
        }
        return tempUrl;
    }

    /**
     * 将文件条目列表打包为 ZIP，返回临时缓存 URL
     */
    private String createZipFromEntries(List<TemplateFileEntry> entries, String zipName) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            try (ZipOutputStream zos = new ZipOutputStream(baos)) {
                for (TemplateFileEntry entry : entries) {
                    // Entry names come straight from the list; two entries with the same name make
                    // putNextEntry throw a ZipException, which the outer catch turns into a null
                    // URL.
                    ZipEntry zipEntry = new ZipEntry(entry.fileName);
                    zos.putNextEntry(zipEntry);
                    // Printed PDFs are written from memory, uploaded files are copied in 8 KB
                    // chunks, and an entry with neither stays empty.
                    if (entry.pdfBytes != null) {
                        zos.write(entry.pdfBytes);
                    } else if (entry.filePath != null) {
                        try (InputStream fis = FileServiceFactory.getAttachmentFileService()
                                .getInputStream(entry.filePath)) {
                            byte[] buffer = new byte[8192];
                            int bytesRead;
                            while ((bytesRead = fis.read(buffer)) != -1) {
                                zos.write(buffer, 0, bytesRead);
                            }
                        }
                    }
                    zos.closeEntry();
                }
                // finish writes the zip's central directory, so it must run before
                // baos.toByteArray() is read.
                zos.finish();
                // The zip is saved with the same 30 * 60 lifetime argument as the single-PDF URL.
                return CacheFactory.getCommonCacheFactory().getTempFileCache()
                        .saveAsFullUrl(zipName, new ByteArrayInputStream(baos.toByteArray()), 30 * 60);
            }
        } catch (IOException exception) {
            LOG.error("Failed to create zip from entries", exception);
            return null;
        }
    }


    /**
     * 模板文件信息容器，二选一字段：
     * - filePath：上传附件的文件路径，供ZIP打包时读取
     * - pdfBytes：模板打印生成的 PDF 字节
     */
    private static class TemplateFileEntry {
        /**
         * The same string serves as the cached single-download name and as the zip entry name.
         */
        final String fileName;
        /**
         * 上传附件的文件路径，用于 ZIP 打包时从附件服务读取
         */
        final String filePath;
        /**
         * 模板打印生成的 PDF 字节，ZIP 打包时直接写入
         */
        final byte[] pdfBytes;

        TemplateFileEntry(String fileName, String filePath, byte[] pdfBytes) {
            this.fileName = fileName;
            this.filePath = filePath;
            this.pdfBytes = pdfBytes;
        }
    }

    /**
     * 读取输入流的全部字节
     *
     * @param is 输入流
     * @return 字节数组
     * @throws IOException IO异常
     */
    private byte[] readAllBytes(InputStream is) throws IOException {
        // Reads until end of stream; the caller's try-with-resources closes the stream.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[8192];
        int bytesRead;
        while ((bytesRead = is.read(data)) != -1) {
            buffer.write(data, 0, bytesRead);
        }
        return buffer.toByteArray();
    }

    /**
     * Prints one template for one bill and returns the file path of the first produced attachment.
     * It returns null when nothing was produced or the print call threw. The path is later opened
     * with BosPrintServiceHelper.getFileInputStream.
     */
    private String executePrintAndGetTemplate(String templateId, Long billId) {
        try {
            PrintWork work = new PrintWork();
            // The output language follows the current request's language.
            work.setPrintLang(RequestContext.get().getLang().toString());
            work.setExpType("1");
            List<PrintTask> printTasks = new ArrayList<>(1);
            PrintTask printTask = new PrintTask();
            printTask.setTplId(templateId);
            // Each task carries a single bill id, so only the first attachment detail is read.
            printTask.setPkIds(Collections.singletonList(billId));
            printTasks.add(printTask);
            work.setTaskList(printTasks);
            PrtAttach prtAttach = BosPrintServiceHelper.execPrint(work);
            if (prtAttach == null || prtAttach.getAttachDetail() == null
                    || prtAttach.getAttachDetail().isEmpty()) {
                return null;
            }
            PrtAttach.AttachDetail attachDetail = (PrtAttach.AttachDetail) prtAttach.getAttachDetail().get(0);
            return attachDetail.getFilePath();
        } catch (Exception exception) {
            LOG.error("Failed to execute print for template: {}", templateId, exception);
            return null;
        }
    }
}
