// 宿主平台替身（stand-in for the host platform）：单价字段
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {

	public PriceProp(String name, String displayName) {
		super(name, displayName, "PriceEdit");
	}
}
