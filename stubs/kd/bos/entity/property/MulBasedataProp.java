// 宿主平台替身（stand-in for the host platform）：多选基础资料，行上 fbasedataid 存引用id
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends EntryProp {

	public MulBasedataProp(String name, String displayName, String baseEntityId) {
		super(name, "MulBasedataEdit", createItemType(name, displayName, baseEntityId));
	}

	private static DynamicObjectType createItemType(String name, String displayName, String baseEntityId) {
		DynamicObjectType itemType = new DynamicObjectType(name, displayName);
		itemType.addProperty(new BasedataProp("fbasedataid", displayName, "BasedataEdit", baseEntityId));
		return itemType;
	}
}
