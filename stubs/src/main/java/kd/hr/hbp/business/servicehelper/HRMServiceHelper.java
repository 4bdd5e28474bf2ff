/*
 * Stand-in of the HR base platform's micro-service caller. It dispatches to stand-in services over
 * the stand-in store: hrcs/IHRCSActivityService (batchConsentTask and batchTerminateTask set the
 * status of hrcs_activityins rows) and hbp/IHBPEContractService (startFlow keeps the document and
 * answers a new contract number; sign stamps the kept document and answers the number and the
 * signed document, or no number for an unknown contract), whose contracts are hbp_econtract rows.
 */
package kd.hr.hbp.business.servicehelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/**
 * HR 微服务调用替身
 */
public final class HRMServiceHelper {

    private HRMServiceHelper() {
    }

    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        String call = app + "/" + service + "/" + method;
        switch (call) {
            case "hrcs/IHRCSActivityService/batchConsentTask":
                return setActivityStatus((Collection<?>) args[0], "consented");
            case "hrcs/IHRCSActivityService/batchTerminateTask":
                return setActivityStatus((Collection<?>) args[0], "terminated");
            case "hbp/IHBPEContractService/startFlow":
                return startFlow(args[0], (String) args[1], args[2]);
            case "hbp/IHBPEContractService/sign":
                return sign((String) args[0], args[1]);
            default:
                throw new KDBizException("No such service: " + call);
        }
    }

    private static int setActivityStatus(Collection<?> ids, String status) {
        DynamicObject[] rows = Store.load("hrcs_activityins", new QFilter("id", "in", ids));
        for (DynamicObject row : rows) {
            row.set("status", status);
            Store.save(row);
        }
        return rows.length;
    }

    private static SignRespParam startFlow(Object billId, String documentPath, Object signer) {
        DynamicObject contract = new DynamicObject("hbp_econtract");
        contract.set("billid", billId);
        contract.set("document", documentPath);
        contract.set("signer", signer);
        contract.set("status", "started");
        Store.save(contract);
        contract.set("contractno", "EC" + contract.getPkValue());
        Store.save(contract);
        return new SignRespParam(contract.getString("contractno"), null);
    }

    private static SignRespParam sign(String contractNo, Object signer) {
        DynamicObject[] contracts = Store.load("hbp_econtract", new QFilter("contractno", "=", contractNo));
        if (contracts.length == 0) {
            return new SignRespParam(null, null);
        }
        DynamicObject contract = contracts[0];
        try (PDDocument document = Loader.loadPDF(Files.readAllBytes(Store.file(contract.getString("document"))))) {
            PDPage page = document.getPage(0);
            try (PDPageContentStream content = new PDPageContentStream(document, page,
                    PDPageContentStream.AppendMode.APPEND, true)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                content.newLineAtOffset(72, 100);
                content.showText("Signed by company " + signer + ", contract " + contractNo);
                content.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            contract.set("status", "signed");
            contract.set("signer", signer);
            Store.save(contract);
            return new SignRespParam(contractNo, out.toByteArray());
        } catch (IOException e) {
            throw new KDBizException("Cannot sign contract " + contractNo + ": " + e.getMessage());
        }
    }
}
