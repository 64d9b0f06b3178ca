// Stands in for the host platform's OperationResult; holds only the members this project calls.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

/**
 * Outcome of an operation: the keys and bill numbers it saved, or the refusals, each an
 * Error-level message inside a validate result.
 */
public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    /**
     * Success is worked out from the messages here, whereas the platform's OperationResult keeps
     * it as a flag set by the operation.
     */
    public boolean isSuccess() {
        return validateResult.getValidateErrors().isEmpty() && allErrorInfo.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public String getMessage() {
        return isSuccess() ? "" : String.join(",", getMessages());
    }

    /** Adds a refusal of the operation. */
    public void addRefusal(String message) {
        ValidateResult result = new ValidateResult();
        result.getAllErrorInfo().add(new OperateErrorInfo(message, ErrorLevel.Error));
        validateResult.getValidateErrors().add(result);
    }

    /** Every message of the result, operation errors first. */
    public List<String> getMessages() {
        List<String> messages = new ArrayList<>();
        allErrorInfo.forEach(e -> messages.add(e.getMessage()));
        for (ValidateResult result : validateResult.getValidateErrors())
            result.getAllErrorInfo().forEach(e -> messages.add(e.getMessage()));
        return messages;
    }
}
