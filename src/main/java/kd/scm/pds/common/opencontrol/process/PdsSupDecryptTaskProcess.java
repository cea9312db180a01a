/*
 * Marks supplier encrypt-detail records (pds_supencryptdetail) as decrypted when the entered code
 * matches. process delegates to setDecryptStatus. It loads the context's handle ids that also
 * carry the matching encryptcode, then flags and timestamps each row. The rows are saved together.
 */
package kd.scm.pds.common.opencontrol.process;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.mytask.ISrcMyTaskHandler;
import kd.scm.pds.common.mytask.SrcMyTaskContext;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 寻源任务供应商解密 我的任务处理接口
 */
public class PdsSupDecryptTaskProcess implements ISrcMyTaskHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcMyTaskContext context) {
		setDecryptStatus(context);
	}

	protected void setDecryptStatus(SrcMyTaskContext context) {
		// 按任务和密码过滤
		QFilter qfilter = new QFilter("id", "in", context.getHandleIds());
		qfilter.and("encryptcode", "=", context.getEncryptCode());
		DynamicObject[] rows = BusinessDataServiceHelper.load("pds_supencryptdetail",
				"isdecrypt,decryptdate", qfilter.toArray());
		// A wrong code gives zero rows, so the handler stops before saving and reports failure on
		// the context.
		if (rows.length == 0) {
			context.setHandleOk(false);
			context.setHandleMessage(ResManager.loadKDString("没有符合条件的记录，请重新输入密码!", "PdsSupDecryptTaskProcess_0",
					"scm-pds-common", new Object[0]));
			return;
		}
		// 标记已解密
		for (DynamicObject row : rows) {
			// The flag is written as the string "1", matching the string form used by the
			// isdecrypt filters.
			row.set("isdecrypt", "1");
			row.set("decryptdate", TimeServiceHelper.now());
		}
		PdsCommonUtils.saveDynamicObjects(rows);
	}
}
