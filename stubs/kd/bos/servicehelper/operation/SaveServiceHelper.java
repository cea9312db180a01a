// 宿主平台替身（stand-in for the host platform）：保存（无主键者先分配主键）
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] objs) {
		for (DynamicObject obj : objs) {
			DataStore.save(obj);
		}
		return objs;
	}
}
