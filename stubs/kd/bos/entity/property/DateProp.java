// 宿主平台替身（stand-in for the host platform）：日期字段
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty {

	public DateProp(String name, String displayName) {
		super(name, displayName, "DateEdit");
	}
}
