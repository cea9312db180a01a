// 宿主平台替身（stand-in for the host platform）：业务异常
package kd.bos.exception;

public class KDBizException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(message);
	}
}
