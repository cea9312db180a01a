// 宿主平台替身（stand-in for the host platform）：字段属性，按字段类型转换取值
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

	private final String name;

	private final String displayName;

	/**
	 * 字段类型，如 TextEdit、BigIntEdit、IntegerEdit、ComboEdit、MulComboEdit
	 */
	private final String fieldType;

	public DynamicProperty(String name, String displayName, String fieldType) {
		this.name = name;
		this.displayName = displayName;
		this.fieldType = fieldType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	public String getFieldType() {
		return fieldType;
	}

	/**
	 * 新对象上的默认值
	 */
	public Object createDefaultValue() {
		if ("BigIntEdit".equals(fieldType)) {
			return 0L;
		} else if ("IntegerEdit".equals(fieldType)) {
			return 0;
		}
		return null;
	}

	/**
	 * 赋值时转换为字段类型的值
	 */
	public Object convert(Object value) {
		if (value == null || value instanceof Date) {
			return value;
		} else if ("BigIntEdit".equals(fieldType)) {
			return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
		} else if ("IntegerEdit".equals(fieldType)) {
			return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
		}
		return String.valueOf(value);
	}
}
