// 宿主平台替身（stand-in for the host platform）：系统消息服务，保存已发送的消息供查看
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageServiceHelper {

	private static final List<Map<String, Object>> SENT = new ArrayList<>();

	/**
	 * Only records the message in memory, whereas the platform delivers it to the receiver.
	 */
	public static synchronized void sendMessage(long receiverId, String entityNumber, Object bizDataId, String title,
			String content) {
		Map<String, Object> message = new HashMap<>(8);
		message.put("receiver", receiverId);
		message.put("entitynumber", entityNumber);
		message.put("bizdataid", bizDataId);
		message.put("title", title);
		message.put("content", content);
		SENT.add(message);
	}

	public static synchronized List<Map<String, Object>> getSentMessages() {
		return new ArrayList<>(SENT);
	}
}
