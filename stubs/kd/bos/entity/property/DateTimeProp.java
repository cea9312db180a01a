// 宿主平台替身（stand-in for the host platform）：日期时间字段（与日期字段是两种字段）
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {

	public DateTimeProp(String name, String displayName) {
		super(name, displayName, "DateTimeEdit");
	}
}
