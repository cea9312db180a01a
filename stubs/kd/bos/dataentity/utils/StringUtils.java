// 宿主平台替身（stand-in for the host platform）：字符串工具
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isBlank(Object obj) {
		return obj == null || obj.toString().trim().isEmpty();
	}
}
