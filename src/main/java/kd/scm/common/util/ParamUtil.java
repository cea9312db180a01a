/*
 * Reads an application parameter and reduces a basedata value to a map that holds only its primary
 * key.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.ParameterServiceHelper;

/**
 * 应用参数工具类
 */
public class ParamUtil {

	/**
	 * 读取应用参数；基础资料参数返回含 masterid 的 map，未设置时为null
	 */
	public static Object getParamObj(String appId, String key) {
		Object value = ParameterServiceHelper.getParameter(appId, key);
		// A basedata value arrives as a DynamicObject and callers get only {masterid=key}; any
		// other value, null included, passes through unchanged.
		if (value instanceof DynamicObject) {
			Map<String, Object> basedata = new HashMap<String, Object>(2);
			basedata.put("masterid", ((DynamicObject) value).getPkValue());
			return basedata;
		}
		return value;
	}
}
