// 宿主平台替身（stand-in for the host platform）：金额字段
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {

	public AmountProp(String name, String displayName) {
		super(name, displayName, "AmountEdit");
	}
}
