// 宿主平台替身（stand-in for the host platform）：按条件删除，返回删除条数
package kd.bos.servicehelper.operation;

import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

	public static int delete(String entityName, QFilter[] filters) {
		return DataStore.delete(entityName, filters);
	}
}
