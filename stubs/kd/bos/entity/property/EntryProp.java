// 宿主平台替身（stand-in for the host platform）：分录属性，值为行集合
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

	private final DynamicObjectType itemType;

	public EntryProp(String name, String fieldType, DynamicObjectType itemType) {
		super(name, itemType.getDisplayName(), fieldType);
		this.itemType = itemType;
	}

	public DynamicObjectType getItemType() {
		return itemType;
	}

	@Override
	public Object createDefaultValue() {
		return new DynamicObjectCollection(itemType);
	}

	@Override
	public Object convert(Object value) {
		return value == null ? createDefaultValue() : value;
	}
}
