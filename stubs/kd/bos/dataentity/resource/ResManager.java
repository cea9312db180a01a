// 宿主平台替身（stand-in for the host platform）：多语言资源，返回给定的文本
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
		return text;
	}
}
