/*
 * Helpers for opening control. One copies the ids of checked rows into the task context for the
 * handling step. The other builds the filter for rows the current user may handle.
 */
package kd.scm.pds.common.opencontrol;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.mytask.SrcMyTaskContext;

/**
 * 开标控制工具类
 */
public class PdsOpenControlUtils {

	/**
	 * 将校验通过的任务id写入上下文，作为后续处理的任务
	 */
	public static void getHandleInfo(DynamicObjectCollection rows, SrcMyTaskContext context) {
		// Any earlier handle ids are replaced, and an empty collection gives an empty list rather
		// than null.
		List<Long> handleIds = new ArrayList<Long>(rows.size());
		for (DynamicObject row : rows) {
			handleIds.add(row.getLong("id"));
		}
		context.setHandleIds(handleIds);
	}

	/**
	 * 处理人为当前用户，或供应商用户包含当前用户
	 */
	public static QFilter getSupEncryptUserFilter() {
		long userId = RequestContext.get().getCurrUserId();
		// A row matches when its bidder is the current user, or when the current user is one of
		// its supplier's users.
		return new QFilter("bidder", "=", userId).or("supplier.users.fbasedataid", "=", userId);
	}
}
