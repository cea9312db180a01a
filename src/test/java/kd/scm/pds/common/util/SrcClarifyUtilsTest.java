/*
 * Tests SrcClarifyUtils on src_memberclarify rows, which record whether project members have
 * clarified interest conflicts. It covers opening the clarify form, notifying members, summarising
 * status, and adding scorers, the creator and the creator's superior as members. setUp clears the
 * store, stores three role objects as parameters, creates four users and a project created by u1,
 * adds three ext data rows of one group, and makes u1 the current user. member, config and the
 * set/put/save helpers build rows from alternating key/value pairs.
 */
package kd.scm.pds.common.util;

import static java.util.Arrays.asList;
import static kd.scm.pds.common.util.SrcClarifyUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.*;
import kd.bos.entity.datamodel.*;
import kd.bos.form.*;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.*;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SrcClarifyUtilsTest {

	/**
	 * bizrole.id on new member rows is compared against these ids, which setUp stores through
	 * role.
	 */
	static final long SCORER = 13L, CREATOR = 11L, LEADER = 12L;

	static final String REF = "src_project_reference", MAN = "src_project_man";

	/**
	 * ext2 is the ext row with paramvalue "2", the same value as the basetype of the index type
	 * that config saves.
	 */
	long u1, u2, u3, u4, project, ext2;

	@BeforeEach
	void setUp() {
		DataStore.clear();
		role("scorerrole", SCORER);
		role("creatorrole", CREATOR);
		role("leaderrole", LEADER);
		u2 = save("bos_user", "number", "E002", "name", "李四");
		// u1 has u2 as superior, while u3 has none.
		u1 = save("bos_user", "number", "E001", "name", "张三", "superior", u2);
		u3 = save("bos_user", "number", "E003", "name", "王五");
		DynamicObject u = BusinessDataServiceHelper.newDynamicObject("bos_user");
		DynamicObjectCollection jobs = u.getDynamicObjectCollection("entryentity");
		// This job row supplies the dept 900 and the position expected on u4's scorer row.
		jobs.add(set(new DynamicObject(jobs.getDynamicObjectType()), "dpt", 900L, "position", "工程师"));
		u4 = (Long) put(u, "number", "E004", "name", "赵六", "phone", "139", "email", "z@x.cn").getPkValue();
		project = save("src_project", "billno", "P001", "bidname", "项目A", "creator", u1);
		long group = save("pds_extdatagroup", "number", "C0218");
		for (int i = 1; i <= 3; i++) {
			long id = save("pds_extdata", "number", "C02180" + i, "group", group, "paramvalue", String.valueOf(i));
			ext2 = i == 2 ? id : ext2;
		}
		// u1, the project creator, stays current unless a test switches users.
		RequestContext.get().setCurrUserId(u1);
	}

	@Test
	void openClarifyShowsFormForUnclarifiedRowElseTip() {
		RequestContext.get().setCurrUserId(u3);
		member(u3, SCORER, "isclarify", "1");
		long row = member(u3, CREATOR);
		member(u4, SCORER);
		FormView view = new FormView("src_project", null);
		openClarify(view, project, true);
		FormShowParameter p = view.getShownForms().get(0);
		assertEquals(asList("pds_benefitclarify", ShowType.Modal), asList(p.getFormId(), p.getShowType()));
		assertEquals("{bidname=项目A, billid=" + row + ", billno=P001, projectid=" + project + "}",
				new TreeMap<>(p.getCustomParams()).toString());
		// 全部已澄清：只提示
		put(one(row), "isclarify", "1");
		// With all of u3's rows clarified, neither call opens a second form, and the two calls
		// together record a single tip.
		openClarify(view, project, true);
		openClarify(view, project, false);
		assertEquals(1, view.getShownForms().size());
		assertEquals(asList("该项目已澄清，无需再澄清！"), view.getTips());
	}

	@Test
	void notifyAllMemberReloadsScorersAndSendsOneMessagePerBidder() {
		config("src_bidopenconfig", u4);
		member(u3, SCORER);
		member(u3, CREATOR);
		member(u2, SCORER, "isnotify", "1");
		long noBidder = member(0L, SCORER);
		// The count is taken before the call so only messages sent here are examined.
		int sent = MessageServiceHelper.getSentMessages().size();
		FormView view = new FormView(REF, null);
		Map<String, Object> result = notifyAllMember(view, project, REF);
		assertEquals("true 共通知：2人：王五,赵六", result.get("succed") + " " + result.get("message"));
		List<Map<String, Object>> msgs = MessageServiceHelper.getSentMessages().subList(sent, sent + 2);
		assertEquals(asList(u3, u4), msgs.stream().map(m -> m.get("receiver")).collect(Collectors.toList()));
		assertEquals(asList("您有待澄清的项目(P001),请及时进行澄清！", "项目编号：P001，项目名称：项目A"),
				asList(msgs.get(0).get("title"), msgs.get(0).get("content")));
		assertEquals(noBidder, load(new QFilter("isnotify", "=", "0"))[0].getPkValue());
		// 再次通知：无人可通知
		result = notifyAllMember(view, project, REF);
		assertTrue((result.get("succed") + " " + result.get("message")).startsWith("false 没有需要通知的人员"));
		assertEquals(sent + 2, MessageServiceHelper.getSentMessages().size()); // 无人员的行与已通知者不发
	}

	@Test
	void getClarifyStatusTellsUnclarifiedFromConflict() {
		member(u3, SCORER); // 新行 isbenifit=2：仅未澄清
		member(u4, SCORER, "isclarify", "1", "isbenifit", "1", "entrystatus", "B");
		member(u2, SCORER, "isclarify", "1", "isbenifit", "0");
		member(u1, SCORER, "entrystatus", "C"); // 其他状态不计
		assertEquals(asList(false, true, false, "该项目这些人员未澄清：王五,该项目这些人员有利益冲突：赵六"),
				status(project, 0L));
		assertEquals(asList(false, false, false, "该项目这些人员未澄清：王五"), status(project, u3));
		assertEquals(asList(true, true, true, "该项目这些人员有利益冲突：赵六"), status(project, u4));
		assertEquals(asList(true, false, true, "该项目已进行利益关系澄清，且无利益冲突！"), status(project, u1));
	}

	@Test
	void addScorerToReferenceKeepsOldDeletesStaleAddsNew() {
		RequestContext.get().setCurrUserId(u4);
		long cfg = config("src_bidopenconfig", u3, u4);
		long kept = member(u3, SCORER, "srcentryid", cfg);
		long stale = member(u2, SCORER, "srcentryid", cfg);
		long other = member(u2, SCORER, "srcentryid", 777L);
		assertTrue(addScorerToReference(new FormView(REF, null), project, REF));
		assertEquals(asList(true, false), asList(one(stale) == null, one(other) == null)); // 只删本配置的旧人员
		assertEquals(asList(1, kept), asList(of(u3).length, of(u3)[0].getPkValue()));
		DynamicObject ref = QueryServiceHelper.queryOne(REF, "id,pentitykey",
				new QFilter("parentid", "=", project).toArray());
		DynamicObject n = of(u4)[0];
		// The new row links to the reference bill and to the config, has type 3 and status A, and
		// gets a note joining package, index type and scheme names with ";".
		assertEquals(asList("src_bidopen", ref.getLong("id"), cfg, SCORER, "3", "A"),
				asList(ref.getString("pentitykey"), n.getLong("billid"),
				n.getLong("srcentryid"), n.getLong("bizrole.id"), n.getString("type"), n.getString("entrystatus")));
		assertEquals("标段：一标段;指标类型：商务;评标方案：综合评分", n.getString("note"));
		DynamicObjectCollection types = n.getDynamicObjectCollection("biztype");
		assertEquals(asList(1, ext2), asList(types.size(), types.get(0).getLong("fbasedataid.id")));
		assertEquals(asList("E004", 900L, "工程师", "139", "z@x.cn"), asList(n.getString("number"),
				n.getLong("dept.id"), n.getString("position"), n.getString("phone"), n.getString("email")));
		assertTrue(n.getBoolean("isclarify")); // 当前用户即评分人：视为已澄清
		assertNotNull(QueryServiceHelper.queryOne("src_bizroleuser", "id", new QFilter("project", "=", project)
				.and("bizrole", "=", SCORER).and("user", "=", u4).toArray()));
	}

	@Test
	void addScorerToReferenceReadsConfigOfView() {
		config("src_aptitudeconfig2f7", u3);
		config("src_bidopenconfig", u4);
		assertTrue(addScorerToReference(new FormView("src_aptitudeconfig2", null), project, REF));
		assertEquals(asList(1, 0), asList(of(u3).length, of(u4).length));
		// 无配置：不增不删
		assertFalse(addScorerToReference(new FormView("src_aptitudeconfig", null), project, REF));
		assertEquals(1, load(null).length);
		// 配置无指标类型：取默认业务类型
		long cfg = config("src_aptitudeconfig2f7", u4);
		put(BusinessDataServiceHelper.loadSingle(cfg, "src_aptitudeconfig2f7"), "indextype", null);
		assertTrue(addScorerToReference(new FormView("src_aptitudeconfig2", null), project, REF));
		assertEquals("C021801", of(u4)[0].getDynamicObjectCollection("biztype").get(0).getString("fbasedataid.number"));
	}

	@Test
	void addCreatorToMemberAddsCreatorAsClarified() {
		FormView view = manView();
		assertTrue(addCreatorToMember(view, project, MAN, "1"));
		assertEquals(2, view.getModel().getEntryRowCount("entryentity")); // 空行已删
		DynamicObject m = of(u1)[0];
		assertEquals(asList(CREATOR, 3, "0", 3), asList(m.getLong("bizrole.id"), m.getInt("fseq"),
				m.getString("isbenifit"), m.getDynamicObjectCollection("biztype").size()));
		assertTrue(m.getBoolean("isnotify") && m.getBoolean("isclarify") && m.getBoolean("issignin"));
		DynamicObject bill = QueryServiceHelper.queryOne(MAN, "id,pentitykey",
				new QFilter("parentid", "=", project).toArray());
		assertEquals(asList(bill.getLong("id"), "src_project"),
				asList(m.getLong("billid"), bill.getString("pentitykey")));
	}

	@Test
	void addCreatorSuperiorToMemberAddsSuperior() {
		FormView view = new FormView("src_project", null);
		view.getModel().setValue("creator", u1);
		assertTrue(addCreatorSuperiorToMember(view, project, MAN, "1"));
		DynamicObject m = of(u2)[0];
		assertEquals(asList(LEADER, 1, true), asList(m.getLong("bizrole.id"), m.getInt("fseq"),
				m.getBoolean("isclarify")));
		view.getModel().setValue("creator", u3); // 无上级
		assertFalse(addCreatorSuperiorToMember(view, project, MAN, "1"));
		assertEquals(1, load(null).length);
	}

	@Test
	void superiorIsAddedAfterCreatorOnlyOnce() {
		FormView view = manView();
		assertTrue(addCreatorToMember(view, project, MAN, "1"));
		assertTrue(addCreatorSuperiorToMember(view, project, MAN, "1"));
		assertEquals(LEADER, of(u2)[0].getLong("bizrole.id"));
		// 已有且已通知：不再新增
		assertFalse(addCreatorSuperiorToMember(view, project, MAN, "1"));
		assertFalse(addCreatorToMember(view, project, MAN, "1"));
		assertEquals(2, load(null).length);
	}

	@Test
	void setClarifystatusByHasclarifyCopiesToSameRoleAndBidder() {
		member(u3, SCORER, "isclarify", "1", "isnotify", "1", "isbenifit", "1", "description", "亲属");
		long same = member(u3, SCORER);
		long otherRole = member(u3, CREATOR);
		long otherProject = member(u3, SCORER, "project", save("src_project", "billno", "P002"));
		setClarifystatusByHasclarify(project);
		DynamicObject m = one(same);
		assertEquals(asList(true, true, "1", "亲属"), asList(m.getBoolean("isclarify"), m.getBoolean("isnotify"),
				m.getString("isbenifit"), m.getString("description")));
		assertFalse(one(otherRole).getBoolean("isclarify"));
		assertFalse(one(otherProject).getBoolean("isclarify"));
	}

	private static List<Object> status(long projectId, long userId) {
		Map<String, Object> r = getClarifyStatus(projectId, userId);
		return asList(r.get("isclarify"), r.get("isbenifit"), r.get("succed"), r.get("message"));
	}

	// 项目相关人员视图：分录有一空行，上级为项目视图（创建人 u1）
	private FormView manView() {
		FormView parent = new FormView("src_project", null);
		parent.getModel().setValue("creator", u1);
		FormView view = new FormView(MAN, parent);
		TableValueSetter rows = new TableValueSetter();
		rows.set("bidder", u3, 0);
		// This blank row is the one addCreatorToMember removes.
		rows.set("bidder", null, 1);
		rows.set("bidder", u4, 2);
		((AbstractFormDataModel) view.getModel()).batchCreateNewEntryRow("entryentity", rows);
		return view;
	}

	/**
	 * The names of the saved package, index type and scheme make up the note that
	 * addScorerToReference is expected to build.
	 */
	private long config(String entity, long... scorers) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
		DynamicObjectCollection c = o.getDynamicObjectCollection("scorer");
		for (long s : scorers) {
			c.add(set(new DynamicObject(c.getDynamicObjectType()), "fbasedataid", s));
		}
		return (Long) put(o, "billid", project, "package", save("src_package", "packagename", "一标段"),
				"indextype", save("src_indextype", "name", "商务", "basetype", "2"),
				"scheme", save("src_scheme", "name", "综合评分")).getPkValue();
	}

	/**
	 * The defaults are set first and kv is applied afterwards, so callers can override any of
	 * them.
	 */
	private long member(long bidder, long role, Object... kv) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject("src_memberclarify");
		set(o, "project", project, "bidder", bidder, "bizrole", role, "isnotify", "0", "isclarify", "0",
				"isbenifit", "2", "entrystatus", "A");
		return (Long) put(o, kv).getPkValue();
	}

	private static void role(String key, long id) {
		ParameterServiceHelper.setParameter("0DUM2+6E41IA", key,
				set(BusinessDataServiceHelper.newDynamicObject("src_bizrole"), "id", id));
	}

	private static DynamicObject one(long id) {
		return BusinessDataServiceHelper.loadSingle(id, "src_memberclarify");
	}

	private static DynamicObject[] of(long bidder) {
		return load(new QFilter("bidder", "=", bidder));
	}

	/**
	 * A null filter loads every clarify row.
	 */
	private static DynamicObject[] load(QFilter filter) {
		return BusinessDataServiceHelper.load("src_memberclarify", "id", filter == null ? null : filter.toArray());
	}

	private static long save(String entity, Object... kv) {
		return (Long) put(BusinessDataServiceHelper.newDynamicObject(entity), kv).getPkValue();
	}

	/**
	 * The object is returned after saving, so its primary key can be read.
	 */
	private static DynamicObject put(DynamicObject o, Object... kv) {
		SaveServiceHelper.save(new DynamicObject[] { set(o, kv) });
		return o;
	}

	/**
	 * An odd kv length throws ArrayIndexOutOfBoundsException.
	 */
	private static DynamicObject set(DynamicObject o, Object... kv) {
		for (int i = 0; i < kv.length; i += 2) {
			o.set((String) kv[i], kv[i + 1]);
		}
		return o;
	}
}
