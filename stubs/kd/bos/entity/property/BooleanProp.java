// 宿主平台替身（stand-in for the host platform）：布尔字段，"1"/"true" 为真
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {

	public BooleanProp(String name, String displayName) {
		super(name, displayName, "CheckBoxEdit");
	}

	@Override
	public Object createDefaultValue() {
		return Boolean.FALSE;
	}

	@Override
	public Object convert(Object value) {
		if (value instanceof Boolean) {
			return value;
		}
		String text = String.valueOf(value).trim();
		return "1".equals(text) || "true".equalsIgnoreCase(text);
	}
}
