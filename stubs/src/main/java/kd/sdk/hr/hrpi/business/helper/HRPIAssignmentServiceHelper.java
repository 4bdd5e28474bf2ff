/*
 * Stand-in of the HR personnel SDK's assignment service: the card fields of each hrpi_assignment
 * row of the stand-in store, by assignment id.
 */
package kd.sdk.hr.hrpi.business.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * 任职经历服务替身
 */
public final class HRPIAssignmentServiceHelper {

    private HRPIAssignmentServiceHelper() {
    }

    public static Map<Long, Map<String, Object>> queryCardFields(Collection<Long> assignmentIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        for (DynamicObject row : Store.load("hrpi_assignment", new QFilter("id", "in", assignmentIds))) {
            Map<String, Object> fields = row.toRow();
            fields.remove("signcompany");
            result.put(row.getLong("id"), fields);
        }
        return result;
    }
}
