// 宿主平台替身（stand-in for the host platform）：动态实体对象，按属性名或路径取值赋值
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.DataStore;

public class DynamicObject {

	private final DynamicObjectType type;

	private final Map<String, Object> values = new LinkedHashMap<>();

	/**
	 * 按类型创建对象：主键与各字段取默认值；无属性的类型（查询结果行）可存任意键
	 */
	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		if (!type.getProperties().isEmpty()) {
			values.put("id", 0L);
			for (IDataEntityProperty property : type.getProperties()) {
				values.put(property.getName(), ((DynamicProperty) property).createDefaultValue());
			}
		}
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public Object getPkValue() {
		return values.get("id");
	}

	public Object get(String name) {
		DynamicProperty property = type.getProperty(name);
		Object value = values.get(name);
		if (property instanceof BasedataProp) {
			// 基础资料存的是id，取值时从数据服务读出引用对象
			return value == null ? null : DataStore.find(((BasedataProp) property).getBaseEntityId(), value);
		}
		if (property != null || values.containsKey(name)) {
			return value;
		}
		int dot = name.indexOf('.');
		if (dot < 0) {
			throw new IllegalArgumentException(type.getName() + " has no property " + name);
		}
		String head = name.substring(0, dot);
		String rest = name.substring(dot + 1);
		if ("id".equals(rest) && type.getProperty(head) instanceof BasedataProp) {
			return values.get(head) == null ? 0L : values.get(head);
		}
		Object headValue = get(head);
		if (headValue == null) {
			return null;
		}
		if (!(headValue instanceof DynamicObject)) {
			throw new IllegalArgumentException(type.getName() + " can't read the path " + name);
		}
		return ((DynamicObject) headValue).get(rest);
	}

	public void set(String name, Object value) {
		DynamicProperty property = type.getProperty(name);
		if (property != null) {
			values.put(name, property.convert(value));
		} else if (values.containsKey(name) || type.getProperties().isEmpty()) {
			values.put(name, "id".equals(name) && value instanceof Number ? ((Number) value).longValue() : value);
		} else if (name.indexOf('.') > 0) {
			getDynamicObject(name.substring(0, name.lastIndexOf('.'))).set(name.substring(name.lastIndexOf('.') + 1),
					value);
		} else {
			throw new IllegalArgumentException(type.getName() + " has no property " + name);
		}
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : String.valueOf(value);
	}

	public long getLong(String name) {
		Object value = get(name);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
	}

	public int getInt(String name) {
		return (int) getLong(name);
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	/**
	 * 深拷贝：分录行一并拷贝，基础资料仍只存id
	 */
	public DynamicObject copy() {
		DynamicObject copy = new DynamicObject(type);
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = (DynamicObjectCollection) value;
				DynamicObjectCollection copyRows = new DynamicObjectCollection(rows.getDynamicObjectType());
				for (DynamicObject row : rows) {
					copyRows.add(row.copy());
				}
				value = copyRows;
			}
			copy.values.put(entry.getKey(), value);
		}
		return copy;
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
