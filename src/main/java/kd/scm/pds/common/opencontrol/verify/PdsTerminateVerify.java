/*
 * Checks, before termination, that exactly one task is selected and that it can still be
 * terminated. The entity to query is taken from the current view's list, so the same handler
 * serves both the bid-open detail list and other detail lists. The row must not be terminated,
 * must be assigned to the current user as bidder, and must meet a state condition chosen by
 * entity. Matches fill the context's handling list and a confirmation is shown.
 */
package kd.scm.pds.common.opencontrol.verify;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.mytask.ISrcMyTaskHandler;
import kd.scm.pds.common.mytask.SrcMyTaskContext;
import kd.scm.pds.common.opencontrol.PdsOpenControlUtils;

/**
 * 寻源任务 终止 我的任务校验接口
 */
public class PdsTerminateVerify implements ISrcMyTaskHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcMyTaskContext context) {
		// 仅支持选择一个任务
		if (context.getSelectIds() == null || context.getSelectIds().size() == 0
				|| context.getSelectIds().size() > 1) {
			String verifyMessage = ResManager.loadKDString("请选择一个任务进行 终止！", "PdsTerminateVerify_0", "scm-pds-common");
			context.setVerifyMessage(verifyMessage);
			context.setVerifyOk(false);
			return;
		}
		// The cast requires the current view to hold a BillList control keyed "billlistap",
		// because its entity type decides which table is queried.
		BillList list = (BillList) context.getCurrView().getControl("billlistap");
		String entityName = list.getEntityType().getName();
		// 过滤 选中的任务
		QFilter taskFilter = new QFilter("id", "in", context.getSelectIds());
		// 过滤是否终止
		QFilter isTerminateFilter = new QFilter("isterminate", "=", "0");
		// For pds_bidopendetail the task must still be unopened. Any other entity is checked on
		// isdecrypt instead. For example, a pds_encryptdetail list requires isterminate "0" and
		// isdecrypt "0".
		if (entityName.equals("pds_bidopendetail")) {
			// 过滤开标状态
			isTerminateFilter.and("isbidopen", "=", "0");
		} else {
			// 过滤解密状态
			isTerminateFilter.and("isdecrypt", "=", "0");
		}
		// 过滤 处理人
		QFilter bidderFilter = new QFilter("bidder", "=",
				RequestContext.get().getCurrUserId());
		taskFilter.and(isTerminateFilter).and(bidderFilter);
		String selectFields = "id,project.id,package.id,supplier.id,opentype";
		DynamicObjectCollection rows = QueryServiceHelper.query(entityName,
				selectFields, taskFilter.toArray());
		// Zero rows means the one selected task is already terminated, already opened or
		// decrypted, or belongs to another bidder.
		if (rows == null || rows.size() == 0) {
			String verifyMessage = ResManager.loadKDString(
					"没有符合终止条件（未终止/未开标/未解密，处理人为当前用户）的任务，请重新选择！", "PdsTerminateVerify_1",
					"scm-pds-common", new Object[0]);
			context.setVerifyMessage(verifyMessage);
			context.setVerifyOk(false);
			return;
		}
		// 保存信息到任务上下文
		// 完善处理的单据列表
		PdsOpenControlUtils.getHandleInfo(rows, context);
		// With a single selected id the count shown here can only be 1.
		String verifyMessage = String.format(
				ResManager.loadKDString("共有： %1$s 个任务将被终止，是否继续？", "PdsTerminateVerify_2",
						"scm-pds-common", new Object[0]),
				rows.size());
		context.setVerifyMessage(verifyMessage);
		context.setVerifyOk(true);
	}
}
