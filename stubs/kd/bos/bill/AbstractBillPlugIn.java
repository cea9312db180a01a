// 宿主平台替身（stand-in for the host platform）：单据插件基类，宿主把它绑定到视图
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public abstract class AbstractBillPlugIn implements ItemClickListener {

	private IFormView view;

	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String key) {
		return (T) view.getControl(key);
	}

	public void registerListener(EventObject e) {
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
	}
}
