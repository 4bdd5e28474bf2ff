/*
 * Stand-in of the HR base platform's entity service: updates rows in the stand-in store.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * HR 实体服务替身
 */
public class HRBaseServiceHelper {

    public HRBaseServiceHelper(String entity) {
    }

    public void update(DynamicObject[] objects) {
        SaveServiceHelper.save(objects);
    }
}
