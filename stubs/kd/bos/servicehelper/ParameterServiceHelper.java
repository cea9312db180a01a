// 宿主平台替身（stand-in for the host platform）：应用参数，按应用与参数键保存
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParameterServiceHelper {

	private static final Map<String, Object> PARAMETERS = new ConcurrentHashMap<>();

	public static Object getParameter(String appId, String key) {
		return PARAMETERS.get(appId + '/' + key);
	}

	public static void setParameter(String appId, String key, Object value) {
		PARAMETERS.put(appId + '/' + key, value);
	}
}
