/*
 * Small helpers used across sourcing code: saving objects, converting values to long and string,
 * splitting multi-select combo values and telling project bills from other bills.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 寻源公共工具类
 */
public class PdsCommonUtils {

	public static void saveDynamicObjects(DynamicObject[] objs) {
		SaveServiceHelper.save(objs);
	}

	/**
	 * 转为long，空值或非数字为0
	 */
	public static long object2Long(Object obj) {
		// Numbers are narrowed with longValue, so 3.9 becomes 3. Other values are parsed as
		// trimmed text, so " 42 " gives 42, while "4.2" or null gives 0.
		if (obj instanceof Number) {
			return ((Number) obj).longValue();
		}
		try {
			return obj == null ? 0L : Long.parseLong(obj.toString().trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	/**
	 * 转为字符串，空值或空串取默认值
	 */
	public static String object2String(Object obj, String defaultValue) {
		// Only empty text falls back to the default, so a blank value such as " " is kept.
		return obj == null || obj.toString().isEmpty() ? defaultValue : obj.toString();
	}

	/**
	 * 多选下拉的值（以逗号分隔存储）
	 */
	public static List<String> getMulComboFieldValue(DynamicObject row, String field) {
		List<String> values = new ArrayList<String>();
		// ",A, ,B" gives [A, B], because empty and blank parts are dropped and each kept part is
		// trimmed.
		for (String value : object2String(row.getString(field), "").split(",")) {
			if (value.trim().length() > 0) {
				values.add(value.trim());
			}
		}
		return values;
	}

	/**
	 * 是否为项目以外的单据
	 */
	public static boolean isNotProjectBill(String entityName) {
		// True for every entity name except src_project, null included.
		return !"src_project".equals(entityName);
	}
}
