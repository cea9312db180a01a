// 宿主平台替身（stand-in for the host platform）：应用缓存接口
package kd.bos.entity.cache;

public interface IAppCache {

	<T> T get(String key, Class<T> type);

	void put(String key, Object value, int timeoutSeconds);
}
