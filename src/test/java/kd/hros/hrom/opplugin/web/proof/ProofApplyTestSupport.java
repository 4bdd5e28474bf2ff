/*
 * Shared set-up of the job tests: each test runs on a fresh copy of the sample data folder
 * (stubs/data) as user 9, and runs operations the way the start does.
 */
package kd.hros.hrom.opplugin.web.proof;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

/**
 * Base of the job tests; its static helpers all go through Store, which openSampleData points at a
 * per-test copy, so they work only after that set-up has run.
 */
abstract class ProofApplyTestSupport {

    /**
     * JUnit gives each test a new empty folder, so writes made by one test never reach the sample
     * data or another test.
     */
    @TempDir
    Path dataDir;

    @BeforeEach
    void openSampleData() throws IOException {
        Path sample = Paths.get("stubs/data");
        // Files.walk lists each folder before its contents, so a target folder exists before any
        // file is copied into it.
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The relative path is resolved as text, which works even when the two paths
                // belong to different file systems.
                Path target = dataDir.resolve(sample.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        // Store is opened only after the copy is complete, and user 9 becomes the current user for
        // every operation of the test.
        Store.open(dataDir);
        RequestContext.get().setCurrUserId(9L);
    }

    /**
     * Loads the listed hrom_proofapply bills and runs the operation on them; each variable is
     * written as name=value, a variable without "=" throws, and text after a second "=" is
     * dropped.
     */
    static OperationResult run(String operationKey, String billIds, String... variables) {
        List<Long> ids = new ArrayList<>();
        // "103,104" gives ids [103, 104]; an empty list text gives one empty id, which
        // Long.valueOf rejects.
        for (String id : billIds.split(",")) {
            ids.add(Long.valueOf(id));
        }
        OperateOption option = OperateOption.create();
        for (String variable : variables) {
            option.setVariableValue(variable.split("=")[0], variable.split("=")[1]);
        }
        return OperationServiceHelper.executeOperate(operationKey, "hrom_proofapply",
                Store.load("hrom_proofapply", new QFilter("id", "in", ids)), option);
    }

    static DynamicObject bill(long id) {
        return Store.load("hrom_proofapply", new QFilter("id", "=", id))[0];
    }

    static DynamicObject[] rows(String entity, QFilter... filters) {
        return Store.load(entity, filters);
    }

    /**
     * Reloads the bill, sets one field and saves it, so the test afterwards sees only the saved
     * row.
     */
    static void update(long billId, String field, Object value) {
        DynamicObject bill = bill(billId);
        bill.set(field, value);
        Store.save(bill);
    }

    /**
     * The file that a temp-file (or authenticated temp-file) URL names.
     */
    static Path tempFile(String url) throws IOException {
        // Keeps the hex value of the id parameter, e.g.
        // "...download.do?configKey=tempfile&id=ab12" gives "ab12"; a URL without one is left
        // whole and names no folder.
        String id = url.replaceAll(".*[?&]id=([0-9a-f]+).*", "$1");
        try (Stream<Path> files = Files.list(Store.file("tempfile/" + id))) {
            // The folder's first file is the answer; an empty folder throws IllegalStateException.
            return files.findFirst().orElseThrow(IllegalStateException::new);
        }
    }
}
