// 宿主平台替身（stand-in for the host platform）：可由宿主打开的视图，记录它被要求展示的一切
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.MetadataServiceHelper;

public class FormView implements IFormView {

	private final String entityId;

	private final IFormView parentView;

	private final AbstractFormDataModel model;

	private final Map<String, Control> controls = new HashMap<>();

	private final PageCache pageCache = new PageCache();

	private final List<String> messages = new ArrayList<>();

	private final List<String> tips = new ArrayList<>();

	private final List<FormShowParameter> shownForms = new ArrayList<>();

	private final List<String> downloads = new ArrayList<>();

	private final Map<String, Boolean> visibles = new HashMap<>();

	/**
	 * 打开实体的视图，模型为该实体的新数据包；没有元数据的表单（如列表）没有模型
	 */
	public FormView(String entityId, IFormView parentView) {
		this.entityId = entityId;
		this.parentView = parentView;
		this.model = MetadataServiceHelper.getDataEntityType(entityId) == null ? null
				: new AbstractFormDataModel(entityId) {
				};
	}

	public void addControl(Control control) {
		controls.put(control.getKey(), control);
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@Override
	public IFormView getParentView() {
		return parentView;
	}

	@Override
	public String getEntityId() {
		return entityId;
	}

	@Override
	public Control getControl(String key) {
		return controls.get(key);
	}

	@Override
	public PageCache getPageCache() {
		return pageCache;
	}

	/**
	 * Tips, messages, shown forms, downloads and visibility are only recorded in lists and maps
	 * here; the platform sends them to the client.
	 */
	@Override
	public void showTipNotification(String message) {
		tips.add(message);
	}

	@Override
	public void showMessage(String message) {
		messages.add(message);
	}

	@Override
	public void showMessage(String message, String detail, MessageTypes type) {
		// The message type is ignored and the detail is appended after a line break.
		messages.add(message + '\n' + detail);
	}

	@Override
	public void setVisible(Boolean visible, String... keys) {
		for (String key : keys) {
			visibles.put(key, visible);
		}
	}

	@Override
	public void showForm(FormShowParameter parameter) {
		shownForms.add(parameter);
	}

	@Override
	public void download(String url) {
		downloads.add(url);
	}

	public List<String> getMessages() {
		return messages;
	}

	public List<String> getTips() {
		return tips;
	}

	public List<FormShowParameter> getShownForms() {
		return shownForms;
	}

	public List<String> getDownloads() {
		return downloads;
	}

	public Map<String, Boolean> getVisibles() {
		return visibles;
	}
}
