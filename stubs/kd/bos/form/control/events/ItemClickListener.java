// 宿主平台替身（stand-in for the host platform）：按钮点击监听
package kd.bos.form.control.events;

public interface ItemClickListener {

	void itemClick(ItemClickEvent evt);
}
