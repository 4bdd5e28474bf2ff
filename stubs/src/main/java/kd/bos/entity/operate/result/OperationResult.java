/*
 * Stand-in of the host platform's operation result: success, the validation errors by bill number,
 * a message and the custom data handed back to the client.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 操作结果替身
 */
public class OperationResult {

    private boolean success = true;
    private String message;
    private Map<String, String> customData;
    private final List<String> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * 记录一条失败（单据编号：提示）
     */
    public void addError(String billNo, String error) {
        success = false;
        errors.add(billNo + ": " + error);
    }

    public List<String> getErrors() {
        return errors;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, String> customData) {
        this.customData = customData;
    }

    @Override
    public String toString() {
        return "success=" + success + ", errors=" + errors + ", message=" + message + ", customData=" + customData;
    }
}
