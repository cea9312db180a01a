// 宿主平台替身（stand-in for the host platform）：动态实体类型（单据头、分录或查询结果行）
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

	private final String name;

	private final String displayName;

	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	private final Map<String, DynamicProperty> propertyMap = new HashMap<>();

	public DynamicObjectType(String name, String displayName) {
		this.name = name;
		this.displayName = displayName;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public void addProperty(DynamicProperty property) {
		properties.add(property);
		propertyMap.put(property.getName(), property);
	}

	/**
	 * 本类型自身的属性
	 */
	public DynamicProperty getProperty(String name) {
		return propertyMap.get(name);
	}

	@Override
	public IDataEntityProperty findProperty(String name) {
		return getProperty(name);
	}
}
