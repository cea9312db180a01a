// 宿主平台替身（stand-in for the host platform）：按应用分区的内存缓存，到期失效
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache implements IAppCache {

	private static final Map<String, AppCache> CACHES = new ConcurrentHashMap<>();

	private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

	public static IAppCache get(String appName) {
		return CACHES.computeIfAbsent(appName, k -> new AppCache());
	}

	@Override
	public <T> T get(String key, Class<T> type) {
		Object[] entry = entries.get(key);
		if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
			entries.remove(key);
			return null;
		}
		// Returns the very object that was stored; the platform's shared cache returns a
		// deserialized copy.
		return type.cast(entry[0]);
	}

	@Override
	public void put(String key, Object value, int timeoutSeconds) {
		entries.put(key, new Object[] { value, System.currentTimeMillis() + timeoutSeconds * 1000L });
	}
}
