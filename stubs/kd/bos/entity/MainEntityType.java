// 宿主平台替身（stand-in for the host platform）：单据主实体类型，查找属性时也查分录
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class MainEntityType extends DynamicObjectType {

	public MainEntityType(String name, String displayName) {
		super(name, displayName);
	}

	@Override
	public IDataEntityProperty findProperty(String name) {
		// Only entries directly under the header are searched; the platform also finds the fields
		// of nested subentries.
		IDataEntityProperty property = getProperty(name);
		if (property == null) {
			EntryProp entry = findEntryOf(name);
			property = entry == null ? null : entry.getItemType().getProperty(name);
		}
		return property;
	}

	/**
	 * 字段所在的分录，单据头字段返回null
	 */
	public EntryProp findEntryOf(String name) {
		for (IDataEntityProperty property : getProperties()) {
			if (property instanceof EntryProp && !(property instanceof MulBasedataProp)
					&& ((EntryProp) property).getItemType().getProperty(name) != null) {
				return (EntryProp) property;
			}
		}
		return null;
	}
}
