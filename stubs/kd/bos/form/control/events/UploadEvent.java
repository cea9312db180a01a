// 宿主平台替身（stand-in for the host platform）：上传事件，携带文件服务中的地址
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final Object[] urls;

	public UploadEvent(Object source, Object[] urls) {
		super(source);
		this.urls = urls;
	}

	public Object[] getUrls() {
		return urls;
	}
}
