/*
 * Checks, before supplier decryption, which selected tasks qualify. An empty selection is
 * rejected. Otherwise pds_supencryptdetail is queried for selected ids that are encrypted ("1")
 * and not decrypted ("0"). A user condition built by PdsOpenControlUtils.getSupEncryptUserFilter
 * is also applied, instead of a plain bidder match. Matches fill the context's handling list and a
 * count is shown for confirmation.
 */
package kd.scm.pds.common.opencontrol.verify;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.mytask.ISrcMyTaskHandler;
import kd.scm.pds.common.mytask.SrcMyTaskContext;
import kd.scm.pds.common.opencontrol.PdsOpenControlUtils;

/**
 * 寻源任务 供应商解密 我的任务校验接口
 */
public class PdsSupDecryptVerify implements ISrcMyTaskHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcMyTaskContext context) {
		if (context.getSelectIds() == null || context.getSelectIds().size() == 0) {
			String verifyMessage = ResManager.loadKDString("请至少选择一个任务进行 解密！", "PdsSupDecryptVerify_0",
					"scm-pds-common");
			context.setVerifyMessage(verifyMessage);
			context.setVerifyOk(false);
			return;
		}

		// 过滤 选中的任务
		QFilter taskFilter = new QFilter("id", "in", context.getSelectIds());
		// 过滤加密状态
		QFilter isencryptFilter = new QFilter("isencrypt", "=", "1");
		// 过滤解密状态
		isencryptFilter.and("isdecrypt", "=", "0");
		// 过滤 处理人或供应商用户
		QFilter bidderFilter = PdsOpenControlUtils.getSupEncryptUserFilter();

		// The user filter from PdsOpenControlUtils is ANDed with the id and state filters, so any
		// row it excludes never reaches getHandleInfo.
		taskFilter.and(isencryptFilter).and(bidderFilter);

		String selectFields = "id,project.id,package.id,supplier.id,opentype";

		// Rows are read from the supplier table, pds_supencryptdetail, rather than
		// pds_encryptdetail.
		DynamicObjectCollection rows = QueryServiceHelper.query(
				"pds_supencryptdetail", selectFields, taskFilter.toArray());

		if (rows == null || rows.size() == 0) {
			String verifyMessage = ResManager.loadKDString(
					"没有符合解密条件（已加密未解密，处理人为当前用户，或供应商用户包含当前用户）的任务，请重新选择！", "PdsSupDecryptVerify_4",
					"scm-pds-common", new Object[0]);
			context.setVerifyMessage(verifyMessage);
			context.setVerifyOk(false);
			return;
		}

		// 保存信息到任务上下文
		// 完善处理的单据列表
		PdsOpenControlUtils.getHandleInfo(rows, context);
		// No code is checked here, so rows counted now can still stay encrypted later if their
		// code does not match.
		String verifyMessage = String.format(
				ResManager.loadKDString("共有： %1$s 个任务将被解密(密码一致才能解密)，是否继续？", "PdsSupDecryptVerify_3",
						"scm-pds-common", new Object[0]),
				rows.size());
		context.setVerifyMessage(verifyMessage);
		context.setVerifyOk(true);
	}
}
