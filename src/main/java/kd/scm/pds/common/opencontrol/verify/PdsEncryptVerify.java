/*
 * Checks, before encryption, which selected tasks can be encrypted. An empty selection is
 * rejected. Otherwise pds_encryptdetail is queried for selected ids still unencrypted (isencrypt
 * "0") and assigned to the current user as bidder. Matching rows fill the context's handling list
 * through PdsOpenControlUtils.getHandleInfo, and the user confirms the count before continuing.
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
 * 寻源任务 加密 我的任务校验接口
 */
public class PdsEncryptVerify implements ISrcMyTaskHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcMyTaskContext context) {
		if (context.getSelectIds() == null || context.getSelectIds().size() == 0) {
			String verifyMessage = ResManager.loadKDString("请至少选择一个任务进行 加密！", "PdsEncryptVerify_0", "scm-pds-common");
			context.setVerifyMessage(verifyMessage);
			context.setVerifyOk(false);
			return;
		}

		// 过滤 选中的任务
		QFilter taskFilter = new QFilter("id", "in", context.getSelectIds());
		// 过滤加密状态
		QFilter isencryptFilter = new QFilter("isencrypt", "=", "0");
		// 过滤 处理人
		QFilter bidderFilter = new QFilter("bidder", "=",
				RequestContext.get().getCurrUserId());

		// All conditions are ANDed. Selecting 4 tasks of which 1 is already encrypted yields 3
		// rows, and that 3 is what the confirmation shows.
		taskFilter.and(isencryptFilter).and(bidderFilter);

		String selectFields = "id,project.id,package.id,supplier.id,opentype";

		DynamicObjectCollection rows = QueryServiceHelper.query(
				"pds_encryptdetail", selectFields, taskFilter.toArray());

		if (rows == null || rows.size() == 0) {
			String verifyMessage = ResManager.loadKDString(
					"没有符合加密条件（未加密，处理人为当前用户）的任务，请重新选择！", "PdsEncryptVerify_3",
					"scm-pds-common", new Object[0]);
			context.setVerifyMessage(verifyMessage);
			context.setVerifyOk(false);
			return;
		}

		// 保存信息到任务上下文
		// 完善处理的单据列表
		PdsOpenControlUtils.getHandleInfo(rows, context);
		// The message is loaded first and then filled with String.format, so %1$s receives
		// rows.size().
		String verifyMessage = String.format(
				ResManager.loadKDString("共有： %1$s 个任务将被加密，是否继续？", "PdsEncryptVerify_2",
						"scm-pds-common", new Object[0]),
				rows.size());
		context.setVerifyMessage(verifyMessage);
		context.setVerifyOk(true);
	}
}
