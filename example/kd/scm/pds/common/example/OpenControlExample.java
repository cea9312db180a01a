/*
 * Plays the host platform for the decrypt flow: it saves three encrypted detail rows, two with the
 * current user as bidder and one with another user, then runs the decrypt check and the decrypt
 * step and prints what they report. Both steps get the same SrcMyTaskContext object, so whatever
 * the check writes to it is still there when the decrypt step runs. The rows are then reloaded and
 * printed so their stored state can be compared with the results.
 */
package kd.scm.pds.common.example;

import java.util.Arrays;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.mytask.SrcMyTaskContext;
import kd.scm.pds.common.opencontrol.process.PdsDecryptTaskProcess;
import kd.scm.pds.common.opencontrol.verify.PdsDecryptVerify;

/**
 * 示例：扮演宿主平台，对三条已加密的明细先做解密校验，再以正确的密码解密，打印消息与明细的新状态
 */
public class OpenControlExample {

	public static void main(String[] args) {
		// 当前用户
		RequestContext.get().setCurrUserId(1001L);
		long mine1 = saveDetail(1001L);
		long mine2 = saveDetail(1001L);
		// This row has a different bidder, so the output shows how a row not belonging to the
		// current user is treated.
		long other = saveDetail(2002L);

		SrcMyTaskContext context = new SrcMyTaskContext();
		context.setSelectIds(Arrays.asList(mine1, mine2, other));
		new PdsDecryptVerify().process(context);
		System.out.println("校验：" + context.isVerifyOk() + "，" + context.getVerifyMessage());

		// The password is put on the context only after the check, just before the decrypt step.
		context.setEncryptCode("1234");
		new PdsDecryptTaskProcess().process(context);
		System.out.println("解密：" + context.isHandleOk());

		// The rows are reloaded from storage so the printout shows what was saved, not the objects
		// held in memory.
		for (DynamicObject row : BusinessDataServiceHelper.load("pds_encryptdetail", "id,bidder,isdecrypt,decryptdate",
				new QFilter[] { new QFilter("id", "in", Arrays.asList(mine1, mine2, other)) })) {
			System.out.println("明细 " + row.getPkValue() + "：处理人 " + row.getLong("bidder.id") + "，已解密 "
					+ row.getBoolean("isdecrypt") + "，解密时间 " + row.get("decryptdate"));
		}
	}

	/**
	 * Saves one encrypted detail with the given bidder and returns the primary key read after the
	 * save.
	 */
	private static long saveDetail(long bidderId) {
		DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("pds_encryptdetail");
		detail.set("bidder", bidderId);
		detail.set("isencrypt", true);
		detail.set("encryptcode", "1234");
		SaveServiceHelper.save(new DynamicObject[] { detail });
		return (Long) detail.getPkValue();
	}
}
