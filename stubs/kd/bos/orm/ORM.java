// 宿主平台替身（stand-in for the host platform）：ORM，分配主键
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;

public class ORM {

	public static ORM create() {
		return new ORM();
	}

	public void setPrimaryKey(DynamicObject obj) {
		DataStore.setPrimaryKey(obj);
	}
}
