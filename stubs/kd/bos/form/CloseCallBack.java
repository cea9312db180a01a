// 宿主平台替身（stand-in for the host platform）：表单关闭回调，由宿主在表单关闭时通知插件
package kd.bos.form;

public class CloseCallBack {
}
