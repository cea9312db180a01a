/*
 * Writes and reads multi-select basedata fields, whose values are rows that hold the referenced
 * item in fbasedataid.
 */
package kd.scm.pds.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 多选基础资料工具类
 */
public class MultiBasedataUtils {

	/**
	 * 以各行的 fbasedataid 设置多选基础资料字段
	 */
	public static void setMultiBasedataForObject(DynamicObject obj, DynamicObjectCollection rows, String field) {
		DynamicObjectCollection values = obj.getDynamicObjectCollection(field);
		// The field is cleared first, so afterwards its values are exactly those of rows, in
		// order; an empty rows simply clears it.
		values.clear();
		for (DynamicObject row : rows) {
			// Each new row uses the row type of this field, so the values of another object's
			// field can be copied in.
			DynamicObject value = new DynamicObject(values.getDynamicObjectType());
			value.set("fbasedataid", row.get("fbasedataid"));
			values.add(value);
		}
	}

	public static Set<Long> getBasedataIdSet(DynamicObject obj, String field) {
		Set<Long> ids = new HashSet<Long>();
		for (DynamicObject row : obj.getDynamicObjectCollection(field)) {
			// Ids come from fbasedataid.id and duplicates collapse in the set.
			ids.add(row.getLong("fbasedataid.id"));
		}
		return ids;
	}
}
