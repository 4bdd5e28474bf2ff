/*
 * Stand-in of the HR base platform's entity service: updates rows of one entity in the stand-in
 * store.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * HR 实体服务替身
 */
public class HRBaseServiceHelper {

    private final String entity;

    public HRBaseServiceHelper(String entity) {
        this.entity = entity;
    }

    public void update(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            if (!entity.equals(object.getEntityName())) {
                throw new IllegalArgumentException(object.getEntityName() + " is not " + entity);
            }
        }
        SaveServiceHelper.save(objects);
    }
}
