/*
 * Marks encrypt-detail records as decrypted, but only when the code the user entered matches.
 * process hands off to setDecryptStatus. It loads the records whose ids the context lists for
 * handling and whose encryptcode equals the context's code. It then stamps each matching record
 * with the flag and the current time and saves them all in one batch.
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
 * 寻源任务解密 我的任务处理接口
 */
public class PdsDecryptTaskProcess implements ISrcMyTaskHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcMyTaskContext context) {
		setDecryptStatus(context);
	}

	protected void setDecryptStatus(SrcMyTaskContext context) {
		// 按任务和密码过滤
		QFilter qfilter = new QFilter("id", "in", context.getHandleIds());
		qfilter.and("encryptcode", "=", context.getEncryptCode());
		DynamicObject[] rows = BusinessDataServiceHelper.load("pds_encryptdetail",
				"isdecrypt,decryptdate", qfilter.toArray());
		// When the code matches no listed record, the result is zero rows: nothing is written,
		// handleOk is set to false and a message asks for the code again.
		if (rows.length == 0) {
			context.setHandleOk(false);
			context.setHandleMessage(ResManager.loadKDString("没有符合条件的记录，请重新输入密码!", "PdsDecryptTaskProcess_0", "scm-pds-common",
					new Object[0]));
			return;
		}
		// 标记已解密
		for (DynamicObject row : rows) {
			// The flag is stored as the string "1", the same form the verify handlers filter on
			// for isencrypt and isdecrypt.
			row.set("isdecrypt", "1");
			row.set("decryptdate", TimeServiceHelper.now());
		}
		PdsCommonUtils.saveDynamicObjects(rows);
	}
}
