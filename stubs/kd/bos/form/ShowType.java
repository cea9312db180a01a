// 宿主平台替身（stand-in for the host platform）：表单打开方式
package kd.bos.form;

public enum ShowType {
	Modal
}
