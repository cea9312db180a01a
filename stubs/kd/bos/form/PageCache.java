// 宿主平台替身（stand-in for the host platform）：页面缓存
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class PageCache {

	private final Map<String, String> values = new HashMap<>();

	public String get(String key) {
		return values.get(key);
	}

	public void put(String key, String value) {
		values.put(key, value);
	}
}
