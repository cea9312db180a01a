// 宿主平台替身（stand-in for the host platform）：列表（F7）打开参数
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

	private final ListFilterParameter listFilterParameter = new ListFilterParameter();

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}
}
