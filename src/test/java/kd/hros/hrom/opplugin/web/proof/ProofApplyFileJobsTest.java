/*
 * Jobs 8, 9 and 10: download signed proof files, download proof templates and print signed proof
 * files, with the enterprise-signed check and its caption lookup.
 */
package kd.hros.hrom.opplugin.web.proof;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

class ProofApplyFileJobsTest extends ProofApplyTestSupport {

    private static final String BASE = "http://localhost:8080/ierp/attachment/";

    private static List<String> zipEntries(Path zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                byte[] content = new byte[4096];
                names.add(entry.getName() + ":" + (in.read(content) > 0));
            }
        }
        return names;
    }

    private static void assertSigned(String url, String action) {
        assertTrue(url.startsWith(BASE + action + "?"), url);
        assertTrue(url.matches(".*&expires=\\d+&sign=[0-9a-f]{64}$"), url);
    }

    @Test
    void downloadZipsSignedFilesOfSignedBillsAndLogsEach() throws IOException {
        run("corporate_sign_b", "103,104");

        OperationResult result = run("download_p_doc_b", "101,103,104");

        assertEquals(Arrays.asList("PA-0001: 请先完成企业签署，再批量下载证明文件。"), result.getErrors());
        String url = result.getCustomData().get("url");
        assertSigned(url, "download.do");
        assertTrue(url.contains("&attachKey=signedfile&billId=103&"), url);
        assertEquals(Arrays.asList("【PA-0003】PA-0003.pdf:true", "【PA-0004】PA-0004.pdf:true"), zipEntries(tempFile(url)));
        DynamicObject[] logs = rows("hrom_certaccesslogs");
        assertEquals(2, logs.length);
        assertEquals("0", logs[0].getString("operatortype"));
        assertEquals(104L, logs[1].getLong("proofapplyid"));
    }

    @Test
    void downloadOfOneFileGivesItsSignedUrl() {
        OperationResult result = run("download_p_doc_b", "106");

        String url = result.getCustomData().get("url");
        assertSigned(url, "download.do");
        assertTrue(url.contains("path=%2Fattachments%2Fhrom_proofapply%2F106%2F"), url);
        assertEquals(1, rows("hrom_certaccesslogs").length);
    }

    @Test
    void unsignedRefusalNamesTheButtonOfWhereItCameFrom() {
        assertEquals("PA-0001: 请先完成企业签署，再下载证明文件。",
                run("download_p_doc_b", "101", "isFromForm=Y").getErrors().get(0));
        assertEquals("PA-0001: 请先完成企业签署，再打印证明文件。",
                run("print_p_doc_b", "101", "isFromForm=Y").getErrors().get(0));
        assertEquals("PA-0001: 请先完成企业签署，再批量打印证明文件。",
                run("print_p_doc_b", "101").getErrors().get(0));
        assertEquals("PA-0005: 请先完成企业签署，再发送电子领取通知。",
                run("send_e_notice", "105").getErrors().get(0));
    }

    @Test
    void templateDownloadZipsUploadedAndPrintedTemplates() throws IOException {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

        String zipUrl = run("d_proof_template_b", "108,101").getCustomData().get("downloadUrl");

        assertTrue(zipUrl.startsWith("http://localhost:8080/ierp/tempfile/download.do?"), zipUrl);
        assertEquals(Arrays.asList("【PA-0001】张三_在职证明_" + today + ".pdf:true", "【PA-0008】在职证明模板.txt:true"),
                zipEntries(tempFile(zipUrl)));
    }

    @Test
    void templateDownloadOfOneFileGivesItsOwnUrl() throws IOException {
        String printed = run("d_proof_template_b", "101").getCustomData().get("downloadUrl");
        assertTrue(printed.startsWith("http://localhost:8080/ierp/tempfile/download.do?"), printed);
        try (PDDocument pdf = Loader.loadPDF(Files.readAllBytes(tempFile(printed)))) {
            assertEquals(1, pdf.getNumberOfPages());
        }

        String uploaded = run("d_proof_template_b", "108").getCustomData().get("downloadUrl");
        assertSigned(uploaded, "download.do");
        assertTrue(uploaded.contains("path=%2Fattachments%2Fhrom_proofapply%2F108%2F"), uploaded);
    }

    @Test
    void printMergesSignedPdfsLeavingOtherFilesOut() throws IOException {
        run("corporate_sign_b", "103,104");

        OperationResult result = run("print_p_doc_b", "103,104,106");

        String url = result.getCustomData().get("openUrl");
        assertSigned(url, "preview.do");
        try (PDDocument merged = Loader.loadPDF(Files.readAllBytes(tempFile(url)))) {
            assertEquals(2, merged.getNumberOfPages());
        }
        DynamicObject[] logs = rows("hrom_certaccesslogs");
        assertArrayEquals(new long[]{103, 104}, new long[]{logs[0].getLong("proofapplyid"), logs[1].getLong("proofapplyid")});
        assertEquals("1", logs[0].getString("operatortype"));
    }

    @Test
    void printOfOneFilePreviewsItAsItIs() {
        String url = run("print_p_doc_b", "106").getCustomData().get("openUrl");

        assertSigned(url, "preview.do");
        assertTrue(url.contains("path=%2Fattachments%2Fhrom_proofapply%2F106%2F"), url);
        assertTrue(Files.exists(Store.file("/attachments/hrom_proofapply/106/u106txt/说明.txt")));
    }
}
