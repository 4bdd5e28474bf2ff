/*
 * Stand-in of the HR base platform's e-contract answer: the contract number and, after signing,
 * the signed document.
 */
package kd.hr.hbp.common.model.econtract;

/**
 * 电子签署返回参数替身
 */
public class SignRespParam {

    private final String contractNo;
    private final byte[] signedFile;

    public SignRespParam(String contractNo, byte[] signedFile) {
        this.contractNo = contractNo;
        this.signedFile = signedFile;
    }

    public String getContractNo() {
        return contractNo;
    }

    public byte[] getSignedFile() {
        return signedFile;
    }

    @Override
    public String toString() {
        return "SignRespParam{contractNo=" + contractNo + "}";
    }
}
