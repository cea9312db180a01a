/*
 * Joins names with commas, so [A, B] gives "A,B".
 */
package kd.scm.pds.common.extfilter;

import java.util.List;

/**
 * 过滤条件描述工具类
 */
public class PdsQFilterHelper {

	/**
	 * 名称以逗号连接
	 */
	public static String buildNames(List<String> names) {
		return String.join(",", names);
	}
}
