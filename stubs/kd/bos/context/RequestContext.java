// 宿主平台替身（stand-in for the host platform）：请求上下文，宿主在此设置当前用户
package kd.bos.context;

public class RequestContext {

	private static final RequestContext CONTEXT = new RequestContext();

	private long currUserId;

	/**
	 * One context is shared by all threads here; the platform keeps one per request.
	 */
	public static RequestContext get() {
		return CONTEXT;
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}
}
