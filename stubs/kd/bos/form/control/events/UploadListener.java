// 宿主平台替身（stand-in for the host platform）：上传监听
package kd.bos.form.control.events;

public interface UploadListener {

	void upload(UploadEvent evt);
}
