// 宿主平台替身（stand-in for the host platform）：小数字段
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {

	public DecimalProp(String name, String displayName, String fieldType) {
		super(name, displayName, fieldType);
	}

	@Override
	public Object createDefaultValue() {
		return BigDecimal.ZERO;
	}

	@Override
	public Object convert(Object value) {
		if (value == null || value instanceof BigDecimal) {
			return value;
		}
		return new BigDecimal(value.toString().trim());
	}
}
