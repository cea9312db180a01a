// 宿主平台替身（stand-in for the host platform）：查询，返回按所选路径（或别名）取值的平铺行
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null);
	}

	/**
	 * 所选路径进入分录（或多选基础资料）时，每个分录行一行；orderBy 如 "f desc,g"
	 */
	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
			String orderBy) {
		MainEntityType type = MetadataServiceHelper.getDataEntityType(entityName);
		List<String[]> fields = new ArrayList<>();
		String entry = null;
		for (String field : selectFields.split(",")) {
			String[] pathAndAlias = field.trim().split("\\s+");
			fields.add(new String[] { pathAndAlias[0], pathAndAlias[pathAndAlias.length - 1] });
			String head = pathAndAlias[0].split("\\.")[0];
			if (entry == null && type.getProperty(head) instanceof EntryProp && pathAndAlias[0].contains(".")) {
				entry = head;
			}
		}
		DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entityName, null));
		List<DynamicObject> sources = new ArrayList<>();
		// Filters are evaluated in memory over every stored object of the entity, whereas the
		// platform runs the query in its database.
		for (DynamicObject obj : DataStore.select(entityName, filters)) {
			List<DynamicObject> entryRows = new ArrayList<>();
			if (entry != null) {
				entryRows.addAll(obj.getDynamicObjectCollection(entry));
			}
			if (entryRows.isEmpty()) {
				entryRows.add(null);
			}
			for (DynamicObject entryRow : entryRows) {
				DynamicObject row = new DynamicObject(result.getDynamicObjectType());
				for (String[] field : fields) {
					boolean inEntry = entry != null && field[0].startsWith(entry + ".");
					row.set(field[1], DataStore.resolve(inEntry ? entryRow : obj,
							inEntry ? field[0].substring(entry.length() + 1) : field[0]).get(0));
				}
				result.add(row);
				sources.add(obj);
			}
		}
		if (orderBy != null && !orderBy.trim().isEmpty()) {
			List<Integer> order = new ArrayList<>();
			for (int i = 0; i < result.size(); i++) {
				order.add(i);
			}
			order.sort((x, y) -> {
				for (String item : orderBy.split(",")) {
					String[] keyAndDirection = item.trim().split("\\s+");
					int c = QFilter.compare(sortValue(result.get(x), sources.get(x), keyAndDirection[0]),
							sortValue(result.get(y), sources.get(y), keyAndDirection[0]));
					if (c != 0) {
						return keyAndDirection.length > 1 && "desc".equalsIgnoreCase(keyAndDirection[1]) ? -c : c;
					}
				}
				return 0;
			});
			List<DynamicObject> sorted = new ArrayList<>();
			order.forEach(i -> sorted.add(result.get(i)));
			result.clear();
			result.addAll(sorted);
		}
		return result;
	}

	private static Object sortValue(DynamicObject row, DynamicObject source, String key) {
		try {
			return row.get(key);
		} catch (IllegalArgumentException e) {
			return DataStore.resolve(source, key).get(0);
		}
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entityName, Object pk) {
		return DataStore.find(entityName, pk) != null;
	}
}
