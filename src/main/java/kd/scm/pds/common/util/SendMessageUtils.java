/*
 * Sends a system message to a user about a bill, passing the arguments to MessageServiceHelper in
 * its own order: user, entity, bill key, title, content.
 */
package kd.scm.pds.common.util;

import kd.bos.servicehelper.MessageServiceHelper;

/**
 * 发送系统消息工具类
 */
public class SendMessageUtils {

	public static void sendMessage(long userId, Long billPk, String entityNumber, String title, String content) {
		MessageServiceHelper.sendMessage(userId, entityNumber, billPk, title, content);
	}
}
