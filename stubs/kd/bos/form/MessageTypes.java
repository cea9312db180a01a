// 宿主平台替身（stand-in for the host platform）：消息框类型
package kd.bos.form;

public enum MessageTypes {
	Default
}
