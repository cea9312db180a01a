/*
 * Reads an object's primary key as a long, giving 0 for a null object.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 供应链公共工具类
 */
public class SrmCommonUtil {

	/**
	 * 对象的主键，对象为空时为0
	 */
	public static long getPkValue(DynamicObject obj) {
		// The key must be numeric, because the cast to Number fails for anything else.
		return obj == null ? 0L : ((Number) obj.getPkValue()).longValue();
	}
}
