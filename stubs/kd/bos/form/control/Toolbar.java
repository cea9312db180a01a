// 宿主平台替身（stand-in for the host platform）：工具栏，宿主点击按钮或上传文件时通知监听者
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control {

	private final List<UploadListener> uploadListeners = new ArrayList<>();

	private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

	public Toolbar(String key) {
		super(key);
	}

	public void addUploadListener(UploadListener listener) {
		uploadListeners.add(listener);
	}

	public void addItemClickListener(ItemClickListener listener) {
		itemClickListeners.add(listener);
	}

	/**
	 * 用户点击按钮
	 */
	public void click(String itemKey) {
		for (ItemClickListener listener : itemClickListeners) {
			listener.itemClick(new ItemClickEvent(this, itemKey));
		}
	}

	/**
	 * 用户上传文件，urls 为文件服务中的地址
	 */
	public void upload(Object... urls) {
		for (UploadListener listener : uploadListeners) {
			listener.upload(new UploadEvent(this, urls));
		}
	}
}
