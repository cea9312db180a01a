// 宿主平台替身（stand-in for the host platform）：内存数据库，每个实体一张表，存对象的拷贝
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class DataStore {

	private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();

	private static final AtomicLong IDS = new AtomicLong(100000L);

	/**
	 * 为对象及其分录行中尚无主键者分配主键
	 */
	public static void setPrimaryKey(DynamicObject obj) {
		Object id = obj.getPkValue();
		if (id == null || ((Number) id).longValue() == 0L) {
			obj.set("id", IDS.incrementAndGet());
		}
		for (DynamicProperty property : properties(obj)) {
			if (property instanceof EntryProp) {
				for (DynamicObject row : obj.getDynamicObjectCollection(property.getName())) {
					setPrimaryKey(row);
				}
			}
		}
	}

	public static synchronized void save(DynamicObject obj) {
		setPrimaryKey(obj);
		table(obj.getDataEntityType().getName()).put((Long) obj.getPkValue(), obj.copy());
	}

	public static synchronized DynamicObject find(String entityName, Object id) {
		DynamicObject obj = table(entityName).get(Long.valueOf(id.toString()));
		return obj == null ? null : obj.copy();
	}

	/**
	 * 满足全部过滤条件的存储对象（调用方自行拷贝）
	 */
	public static synchronized List<DynamicObject> select(String entityName, QFilter[] filters) {
		List<DynamicObject> result = new ArrayList<>();
		for (DynamicObject obj : table(entityName).values()) {
			if (matches(obj, filters)) {
				result.add(obj);
			}
		}
		return result;
	}

	public static synchronized int delete(String entityName, QFilter[] filters) {
		int count = 0;
		for (Iterator<DynamicObject> it = table(entityName).values().iterator(); it.hasNext();) {
			if (matches(it.next(), filters)) {
				it.remove();
				count++;
			}
		}
		return count;
	}

	public static synchronized void clear() {
		TABLES.clear();
	}

	/**
	 * 路径上的全部取值：穿过基础资料引用、分录与多选基础资料行；基础资料字段取其id（未填为0）
	 */
	public static List<Object> resolve(DynamicObject obj, String path) {
		List<Object> result = new ArrayList<>();
		int dot = path.indexOf('.');
		String head = dot < 0 ? path : path.substring(0, dot);
		String rest = dot < 0 ? "fbasedataid" : path.substring(dot + 1);
		DynamicProperty property = obj == null ? null : obj.getDataEntityType().getProperty(head);
		if (obj == null) {
			result.add(null);
		} else if (property instanceof EntryProp) {
			DynamicObjectCollection rows = obj.getDynamicObjectCollection(head);
			for (DynamicObject row : rows) {
				result.addAll(resolve(row, rest));
			}
			if (rows.isEmpty()) {
				result.add(null);
			}
		} else if (property instanceof BasedataProp && (dot < 0 || "id".equals(rest))) {
			result.add(obj.get(head + ".id"));
		} else if (dot < 0) {
			result.add(obj.get(path));
		} else {
			result.addAll(resolve((DynamicObject) obj.get(head), rest));
		}
		return result;
	}

	private static boolean matches(DynamicObject obj, QFilter[] filters) {
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null && !filter.test(obj)) {
					return false;
				}
			}
		}
		return true;
	}

	private static List<DynamicProperty> properties(DynamicObject obj) {
		List<DynamicProperty> result = new ArrayList<>();
		obj.getDataEntityType().getProperties().forEach(p -> result.add((DynamicProperty) p));
		return result;
	}

	private static Map<Long, DynamicObject> table(String entityName) {
		if (MetadataServiceHelper.getDataEntityType(entityName) == null) {
			throw new IllegalArgumentException("unknown entity " + entityName);
		}
		return TABLES.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
	}
}
