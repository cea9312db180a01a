// 宿主平台替身（stand-in for the host platform）：加载业务对象（整对象的拷贝，保存前不影响存储）
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	/**
	 * Ignores selectProperties and returns whole objects, whereas the platform loads only the
	 * listed fields.
	 */
	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		List<DynamicObject> rows = DataStore.select(entityName, filters);
		DynamicObject[] result = new DynamicObject[rows.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = rows.get(i).copy();
		}
		return result;
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return DataStore.find(entityName, pk);
	}

	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
	}
}
