/*
 * Constants shared by the proof-application plug-ins and validators.
 */
package kd.hros.common.constants;

/**
 * 证明申请常量
 */
public interface ProofApplyConstants {

    /**
     * 离职人员证明的业务类型id
     */
    Long BILLTYPE_INACTIVE_ID = 1002L;
}
