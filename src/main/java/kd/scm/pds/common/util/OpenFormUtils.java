/*
 * Opens a form from a view with a show type, optional custom parameters and a close callback.
 */
package kd.scm.pds.common.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 打开表单工具类
 */
public class OpenFormUtils {

	public static void openDynamicPage(IFormView view, String formId, ShowType showType, Map<String, Object> paramMap,
			CloseCallBack closeCallBack) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		parameter.setShowType(showType);
		// A null map adds no custom parameters, and putAll copies the entries, so later changes to
		// the map do not reach the parameter.
		if (paramMap != null) {
			parameter.getCustomParams().putAll(paramMap);
		}
		parameter.setCloseCallBack(closeCallBack);
		view.showForm(parameter);
	}
}
