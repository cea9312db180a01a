// 宿主平台替身（stand-in for the host platform）：表单视图接口
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

	IDataModel getModel();

	IFormView getParentView();

	String getEntityId();

	Control getControl(String key);

	PageCache getPageCache();

	void showTipNotification(String message);

	void showMessage(String message);

	void showMessage(String message, String detail, MessageTypes type);

	void setVisible(Boolean visible, String... keys);

	void showForm(FormShowParameter parameter);

	void download(String url);
}
