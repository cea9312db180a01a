// 宿主平台替身（stand-in for the host platform）：日期时间字段
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {

	public DateTimeProp(String name, String displayName) {
		super(name, displayName, "DateTimeEdit");
	}
}
