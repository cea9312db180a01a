// 宿主平台替身（stand-in for the host platform）：表单打开参数
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {

	private String formId;

	private ShowType showType;

	private CloseCallBack closeCallBack;

	private final Map<String, Object> customParams = new HashMap<>();

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}
}
