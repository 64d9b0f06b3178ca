// Stands in for the host platform's IFormView; holds only the members this project calls.
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    IPageCache getPageCache();

    IFormView getParentView();

    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    OperationStatus getStatus();

    void setStatus(OperationStatus status);

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener);

    void showOperationResult(OperationResult result);

    void invokeOperation(String operationKey);

    void close();
}
