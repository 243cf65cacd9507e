// Stand-in of the form platform: the view of an open form, as the plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

	<T extends Control> T getControl(String key);

	IDataModel getModel();

	IFormView getParentView();

	void showForm(FormShowParameter parameter);

	void setVisible(Boolean visible, String... keys);

	<T> T getService(Class<T> serviceClass);

	FormShowParameter getFormShowParameter();

	OperationResult invokeOperation(String operateKey);

	OperationResult invokeOperation(String operateKey, OperateOption option);

	void setEnable(Boolean enable, String... keys);

	/** Locks or unlocks fields of an entry row. */
	void setEnable(Boolean enable, int row, String... keys);

	void showTipNotification(String message);

	void showSuccessNotification(String message);

	void showErrorNotification(String message);

	OperationStatus getStatus();

	void setStatus(OperationStatus status);

	IPageCache getPageCache();

	void close();

	void showMessage(String message);

	void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener);

	default void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener) {
		showConfirm(message, null, options, confirmTypes, listener);
	}

	default void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
		showConfirm(message, null, options, null, listener);
	}

	/** The open page with this id; null where there is none. */
	IFormView getView(String pageId);

	void download(String url);

	/** The id of the page the form is open as. */
	String getPageId();

	void sendFormAction(IFormView view);

	/** Shows a control's data again. */
	void updateView(String key);

	/** Changes what a control shows (its colours, ...). */
	void updateControlMetadata(String key, Map<String, Object> metadata);
}
