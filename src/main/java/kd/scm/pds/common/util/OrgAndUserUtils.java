/*
 * Looks up a user's superior id, returning 0 when no user with that id is found.
 */
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织与用户工具类
 */
public class OrgAndUserUtils {

	/**
	 * 用户的上级领导id，没有时为0
	 */
	public static long getSuperiorIdByUserId(long userId) {
		DynamicObject user = QueryServiceHelper.queryOne("bos_user", "superior",
				new QFilter[] { new QFilter("id", "=", userId) });
		return user == null ? 0L : user.getLong("superior");
	}
}
