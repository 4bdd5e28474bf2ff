/*
 * Stand-in of the host platform's print service (a renderer stand-in): renders a one-page PDF per
 * bill with PDFBox, holding the template id and the bill number, under files/print/.
 */
package kd.bos.print.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.stub.Store;

/**
 * 打印服务替身
 */
public final class BosPrintServiceHelper {

    private BosPrintServiceHelper() {
    }

    /**
     * This stub draws only one line of text, with the template id and the bill's number, on a
     * blank page for each bill. The platform's print service lays each bill out by its print
     * template.
     */
    public static PrtAttach execPrint(PrintWork work) throws IOException {
        PrtAttach result = new PrtAttach();
        for (PrintTask task : work.getTaskList()) {
            for (Object pkId : task.getPkIds()) {
                String path = "print/" + UUID.randomUUID().toString().replace("-", "") + ".pdf";
                Path target = Store.file(path);
                Files.createDirectories(target.getParent());
                try (PDDocument document = new PDDocument()) {
                    PDPage page = new PDPage();
                    document.addPage(page);
                    try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                        content.beginText();
                        content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
                        content.newLineAtOffset(72, 700);
                        content.showText("Template " + task.getTplId() + ", bill " + billNo(pkId));
                        content.endText();
                    }
                    document.save(target.toFile());
                }
                result.getAttachDetail().add(new PrtAttach.AttachDetail(path));
            }
        }
        return result;
    }

    public static InputStream getFileInputStream(String path) throws IOException {
        return Files.newInputStream(Store.file(path));
    }

    private static String billNo(Object pkId) {
        for (String entity : Store.entities()) {
            for (DynamicObject row : Store.load(entity, new QFilter("id", "=", pkId))) {
                if (row.getString("billno") != null) {
                    return row.getString("billno");
                }
            }
        }
        return String.valueOf(pkId);
    }
}
