/*
 * Tests the my-task verify handlers and the decrypt processes for bid-open, encrypt and
 * supplier-encrypt detail rows. setUp clears the store, makes ME the current user and saves a
 * supplier whose users entry holds ME, so a row can belong to the user either as bidder or through
 * that supplier. A verify handler gets a context holding the selected ids. It must keep in handle
 * ids only the rows the current user may act on, with a message that counts them. The process
 * classes then act on those ids with an encryption code.
 */
package kd.scm.pds.common.opencontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.list.BillList;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.mytask.ISrcMyTaskHandler;
import kd.scm.pds.common.mytask.SrcMyTaskContext;
import kd.scm.pds.common.opencontrol.process.PdsDecryptTaskProcess;
import kd.scm.pds.common.opencontrol.process.PdsSupDecryptTaskProcess;
import kd.scm.pds.common.opencontrol.verify.PdsBidopenVerify;
import kd.scm.pds.common.opencontrol.verify.PdsDecryptVerify;
import kd.scm.pds.common.opencontrol.verify.PdsEncryptVerify;
import kd.scm.pds.common.opencontrol.verify.PdsSupDecryptVerify;
import kd.scm.pds.common.opencontrol.verify.PdsSupEncryptVerify;
import kd.scm.pds.common.opencontrol.verify.PdsTerminateVerify;

public class OpenControlTest {

	private static final long ME = 1001L;

	private static final long OTHER = 2002L;

	/**
	 * A row pointing to this supplier counts as the current user's even when its bidder is OTHER.
	 */
	private long mySupplier;

	@BeforeEach
	public void setUp() {
		DataStore.clear();
		// Handlers compare rows against the current user, so ME must be set before any of them
		// runs.
		RequestContext.get().setCurrUserId(ME);
		DynamicObject supplier = BusinessDataServiceHelper.newDynamicObject("srm_supplier");
		DynamicObject user = new DynamicObject(supplier.getDynamicObjectCollection("users").getDynamicObjectType());
		user.set("fbasedataid", ME);
		supplier.getDynamicObjectCollection("users").add(user);
		mySupplier = save(supplier);
	}

	private static long save(DynamicObject obj) {
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return (Long) obj.getPkValue();
	}

	/** 存一条明细：fields 为 字段、值 交替 */
	private static long detail(String entity, long bidder, Object... fields) {
		// Bid-open rows get no encrypt code. Every other entity gets 1234, the code the decrypt
		// tests treat as correct.
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
		row.set("bidder", bidder);
		if (!entity.equals("pds_bidopendetail")) {
			row.set("encryptcode", "1234");
		}
		for (int i = 0; i < fields.length; i += 2) {
			row.set((String) fields[i], fields[i + 1]);
		}
		return save(row);
	}

	/**
	 * With no ids the selection is an empty list, which is the case emptySelectionFailsEveryCheck
	 * covers.
	 */
	private static SrcMyTaskContext verify(ISrcMyTaskHandler handler, Long... selectIds) {
		SrcMyTaskContext context = new SrcMyTaskContext();
		context.setSelectIds(new ArrayList<>(Arrays.asList(selectIds)));
		handler.process(context);
		return context;
	}

	/**
	 * The check needs success, handle ids equal to ids in the same order, and the count in the
	 * message. For example, one id with action 开标 must give "1 个任务将被开标".
	 */
	private static void assertKept(SrcMyTaskContext context, String action, Long... ids) {
		assertTrue(context.isVerifyOk(), context.getVerifyMessage());
		assertEquals(Arrays.asList(ids), context.getHandleIds());
		assertTrue(context.getVerifyMessage().contains(ids.length + " 个任务将被" + action), context.getVerifyMessage());
	}

	/**
	 * Only ME's unopened row survives. When no row qualifies, the verify fails instead of
	 * returning an empty list.
	 */
	@Test
	public void bidopenVerifyKeepsMyUnopenedRows() {
		long open = detail("pds_bidopendetail", ME);
		long opened = detail("pds_bidopendetail", ME, "isbidopen", "1");
		long others = detail("pds_bidopendetail", OTHER);
		assertKept(verify(new PdsBidopenVerify(), open, opened, others), "开标", open);
		SrcMyTaskContext none = verify(new PdsBidopenVerify(), opened, others);
		assertFalse(none.isVerifyOk());
		assertTrue(none.getVerifyMessage().startsWith("没有符合开标条件"));
	}

	@Test
	public void encryptVerifyKeepsMyUnencryptedRows() {
		long plain = detail("pds_encryptdetail", ME);
		long encrypted = detail("pds_encryptdetail", ME, "isencrypt", "1");
		long others = detail("pds_encryptdetail", OTHER);
		assertKept(verify(new PdsEncryptVerify(), plain, encrypted, others), "加密", plain);
	}

	/**
	 * Each of the six verify handlers must reject an empty selection with a prompt starting 请 and
	 * set no handle ids.
	 */
	@Test
	public void emptySelectionFailsEveryCheck() {
		for (ISrcMyTaskHandler handler : Arrays.asList(new PdsBidopenVerify(), new PdsEncryptVerify(),
				new PdsDecryptVerify(), new PdsSupEncryptVerify(), new PdsSupDecryptVerify(), new PdsTerminateVerify())) {
			SrcMyTaskContext context = verify(handler);
			assertFalse(context.isVerifyOk());
			assertTrue(context.getVerifyMessage().startsWith("请"), context.getVerifyMessage());
			assertNull(context.getHandleIds());
		}
	}

	/**
	 * Decrypt keeps only ME's row that is encrypted and not yet decrypted.
	 */
	@Test
	public void decryptVerifyThenProcessChangesExactlyTheKeptRows() {
		long ready = detail("pds_encryptdetail", ME, "isencrypt", "1");
		long decrypted = detail("pds_encryptdetail", ME, "isencrypt", "1", "isdecrypt", "1");
		long plain = detail("pds_encryptdetail", ME);
		long others = detail("pds_encryptdetail", OTHER, "isencrypt", "1");
		SrcMyTaskContext context = verify(new PdsDecryptVerify(), ready, decrypted, plain, others);
		assertKept(context, "解密", ready);

		// A wrong code leaves the row unchanged and reports the failure through the handle flag
		// and message.
		context.setEncryptCode("9999");
		new PdsDecryptTaskProcess().process(context);
		assertFalse(context.isHandleOk());
		assertEquals("没有符合条件的记录，请重新输入密码!", context.getHandleMessage());
		assertFalse(load("pds_encryptdetail", ready).getBoolean("isdecrypt"));

		// The flag is still false from the failed run, so it is reset before retrying with the
		// right code.
		context.setHandleOk(true);
		context.setEncryptCode("1234");
		new PdsDecryptTaskProcess().process(context);
		assertTrue(context.isHandleOk());
		assertTrue(load("pds_encryptdetail", ready).getBoolean("isdecrypt"));
		assertNotNull(load("pds_encryptdetail", ready).get("decryptdate"));
		// Only handle ids are processed. plain, others and the already decrypted row keep their
		// state, and the last one still has no decryptdate.
		assertFalse(load("pds_encryptdetail", plain).getBoolean("isdecrypt"));
		assertFalse(load("pds_encryptdetail", others).getBoolean("isdecrypt"));
		assertNull(load("pds_encryptdetail", decrypted).get("decryptdate"));
	}

	/**
	 * Rows whose bidder is ME or whose supplier lists ME are kept; rows that are already encrypted
	 * drop out.
	 */
	@Test
	public void supplierChecksAcceptBidderOrSupplierUser() {
		long mine = detail("pds_supencryptdetail", ME);
		long viaSupplier = detail("pds_supencryptdetail", OTHER, "supplier", mySupplier);
		long others = detail("pds_supencryptdetail", OTHER);
		long encrypted = detail("pds_supencryptdetail", OTHER, "supplier", mySupplier, "isencrypt", "1");
		assertKept(verify(new PdsSupEncryptVerify(), mine, viaSupplier, others, encrypted), "加密", mine, viaSupplier);

		SrcMyTaskContext none = verify(new PdsSupEncryptVerify(), others, encrypted);
		assertFalse(none.isVerifyOk());
		assertTrue(none.getVerifyMessage().contains("供应商用户包含当前用户"));
	}

	@Test
	public void supplierDecryptVerifyThenProcess() {
		long ready = detail("pds_supencryptdetail", OTHER, "supplier", mySupplier, "isencrypt", "1");
		long plain = detail("pds_supencryptdetail", ME);
		long others = detail("pds_supencryptdetail", OTHER, "isencrypt", "1");
		SrcMyTaskContext context = verify(new PdsSupDecryptVerify(), ready, plain, others);
		assertKept(context, "解密", ready);

		context.setEncryptCode("1234");
		new PdsSupDecryptTaskProcess().process(context);
		assertTrue(context.isHandleOk());
		assertTrue(load("pds_supencryptdetail", ready).getBoolean("isdecrypt"));
		assertFalse(load("pds_supencryptdetail", others).getBoolean("isdecrypt"));

		// A wrong code after a successful run must turn the handle flag back to false.
		context.setEncryptCode("0000");
		new PdsSupDecryptTaskProcess().process(context);
		assertFalse(context.isHandleOk());
	}

	/**
	 * The entity comes from the billlistap list. Bid-open rows must be unopened, and encrypt rows
	 * must be encrypted and neither decrypted nor terminated.
	 */
	@Test
	public void terminateVerifyUsesTheListEntity() {
		long open = detail("pds_bidopendetail", ME);
		long opened = detail("pds_bidopendetail", ME, "isbidopen", "1");
		long decrypted = detail("pds_encryptdetail", ME, "isdecrypt", "1");
		long terminated = detail("pds_encryptdetail", ME, "isterminate", "1");
		long encrypted = detail("pds_encryptdetail", ME, "isencrypt", "1");

		assertKept(terminate("pds_bidopendetail", open), "终止", open);
		assertFalse(terminate("pds_bidopendetail", opened).isVerifyOk());
		assertKept(terminate("pds_encryptdetail", encrypted), "终止", encrypted);
		assertFalse(terminate("pds_encryptdetail", decrypted).isVerifyOk());
		assertFalse(terminate("pds_encryptdetail", terminated).isVerifyOk());
		// Here one unqualified row fails the whole check instead of being filtered out.
		assertFalse(terminate("pds_bidopendetail", open, opened).isVerifyOk());
	}

	/**
	 * The view carries a BillList bound to entity, which is where PdsTerminateVerify looks for the
	 * entity.
	 */
	private static SrcMyTaskContext terminate(String entity, Long... selectIds) {
		FormView view = new FormView("pds_mytask", null);
		view.addControl(new BillList("billlistap", entity));
		SrcMyTaskContext context = new SrcMyTaskContext();
		context.setCurrView(view);
		context.setSelectIds(Arrays.asList(selectIds));
		new PdsTerminateVerify().process(context);
		return context;
	}

	private static DynamicObject load(String entity, long id) {
		return BusinessDataServiceHelper.loadSingle(id, entity);
	}

}
