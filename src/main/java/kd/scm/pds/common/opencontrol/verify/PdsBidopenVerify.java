/*
 * Checks, before bid opening, which selected tasks may be opened. An empty or null selection is
 * rejected first. Then pds_bidopendetail is queried for selected ids that are still unopened and
 * have the current user as bidder. Matching rows go to PdsOpenControlUtils.getHandleInfo to fill
 * the context's handling list, and a confirmation reports their count. Every failure path sets
 * verifyOk to false with a reason.
 */
package kd.scm.pds.common.opencontrol.verify;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.mytask.ISrcMyTaskHandler;
import kd.scm.pds.common.mytask.SrcMyTaskContext;
import kd.scm.pds.common.opencontrol.PdsOpenControlUtils;

/**
 * 寻源任务 开标 我的任务校验接口
 */
public class PdsBidopenVerify implements ISrcMyTaskHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcMyTaskContext context) {
		if (context.getSelectIds() == null || context.getSelectIds().size() == 0) {
			String verifyMessage = ResManager.loadKDString("请至少选择一个任务进行 开标！", "PdsBidopenVerify_0", "scm-pds-common",
					new Object[0]);
			context.setVerifyMessage(verifyMessage);
			context.setVerifyOk(false);
			return;
		}

		// 过滤 选中的任务
		QFilter taskFilter = new QFilter("id", "in", context.getSelectIds());
		// 过滤开标状态
		QFilter isbidOpenFilter = new QFilter("isbidopen", "=", "0");
		// 过滤 处理人
		QFilter bidderFilter = new QFilter("bidder", "=", RequestContext.get().getCurrUserId());

		// The three conditions are ANDed, so a selected task that is already opened or has another
		// bidder is dropped silently. For example, 5 selected with 2 already opened leaves 3 rows.
		taskFilter.and(isbidOpenFilter).and(bidderFilter);

		String selectFields = "id,project.id,package.id,supplier.id,opentype";

		DynamicObjectCollection rows = QueryServiceHelper.query("pds_bidopendetail",
				selectFields, taskFilter.toArray());

		if (rows == null || rows.size() == 0) {
			String verifyMessage = ResManager.loadKDString(
					"没有符合开标条件（未开标，处理人为当前用户）的任务，请重新选择！", "PdsBidopenVerify_1",
					"scm-pds-common", new Object[0]);
			context.setVerifyMessage(verifyMessage);
			context.setVerifyOk(false);
			return;
		}

		// 保存信息到任务上下文
		// 完善处理的单据列表
		PdsOpenControlUtils.getHandleInfo(rows, context);
		// The count is rows.size(), the tasks that passed the filters, not the number selected.
		String verifyMessage = String.format(
				ResManager.loadKDString("共有： %1$s 个任务将被开标，是否继续？", "PdsBidopenVerify_2",
						"scm-pds-common", new Object[0]),
				rows.size());
		context.setVerifyMessage(verifyMessage);
		context.setVerifyOk(true);
	}
}
