// 宿主平台替身（stand-in for the host platform）：界面控件
package kd.bos.form.control;

public class Control {

	private final String key;

	public Control(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
