// 宿主平台替身（stand-in for the host platform）：业务日志，写到标准错误
package kd.bos.logging;

public class BizLog {

	public static void log(String message) {
		System.err.println(message);
	}
}
