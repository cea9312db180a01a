/*
 * Keeps the records of people tied to a sourcing project who must declare conflicts of interest,
 * stored as src_memberclarify rows under a container bill that getMemberSet finds or creates.
 * Members come from three sources: scorers on the bid-opening or aptitude configuration rows, the
 * bill creator, and the creator's superior. New rows are built by createMemberEntry and start
 * unnotified and unclarified. notifyAllMember may first sync scorers, then copies earlier
 * clarification results onto matching pending rows, then messages each pending person once.
 * getClarifyStatus and openClarify read the same rows to report on, or open, a pending
 * clarification.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.BizLog;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.enums.MyTaskStatusEnums;
import kd.scm.pds.common.mytask.SrcMyTaskFacade;

/**
 * <p>
 * 相关人员利益关系澄清工具类：录入相关人员、通知澄清、查询澄清状态。<br>
 * </P>
 *
 * pds_benefitclarify
 */
public class SrcClarifyUtils {

	/**
	 * <p>
	 * 打开利益关系澄清表单
	 * </p>
	 *
	 * @param currView
	 * @param projectId
	 * @param showTips
	 */
	public static void openClarify(IFormView currView, long projectId, boolean showTips) {
		// Only rows where the current user is the bidder and has not yet clarified qualify; the
		// project field is loaded so that project.billno and project.bidname can be read below.
		QFilter qFilter = new QFilter("project.id", "=", projectId)
				.and("bidder", "=", RequestContext.get().getCurrUserId()).and("isclarify", "=", "0");
		DynamicObject[] rows = BusinessDataServiceHelper.load("src_memberclarify", "project", new QFilter[] { qFilter });
		// With no pending row the user has nothing left to clarify; the tip is optional so that a
		// caller can stay silent.
		if (rows == null || rows.length == 0) {
			if (showTips) {
				currView.showTipNotification(ResManager.loadKDString("该项目已澄清，无需再澄清！", "SrcClarifyUtils_0", "scm-pds-common"));
			}
			return;
		}
		Map<String, Object> paraMap = new HashMap<String, Object>(16);
		// Only the first pending row is passed to the form, so a user with several pending rows on
		// one project opens one of them per call.
		paraMap.put("billid", rows[0].getString("id"));
		paraMap.put("projectid", rows[0].getString("project.id"));
		paraMap.put("billno", rows[0].getString("project.billno"));
		paraMap.put("bidname", rows[0].getString("project.bidname"));
		OpenFormUtils.openDynamicPage(currView, "pds_benefitclarify", ShowType.Modal, paraMap, null);
	}

	/**
	 * <p>
	 * 通知所有未通知的相关人员进行澄清
	 * </p>
	 *
	 * @param currView
	 * @param projectId
	 * @param compkey
	 */
	public static Map<String, Object> notifyAllMember(IFormView currView, long projectId, String compkey) {
		Map<String, Object> resultMap = new HashMap<String, Object>(16);
		// Scorers are synced into the member list only for the reference component, so the
		// notification below also reaches newly added scorers.
		if (StringUtils.equals("src_project_reference", compkey)) {
			addScorerToReference(currView, projectId, compkey);
		}
		// 根据是否澄清标识更新相关人员的利益便签
		setClarifystatusByHasclarify(projectId);
		// The sync above runs first, so people who already clarified under the same role have
		// their pending rows marked notified and drop out of this query; rows whose bidder id is 0
		// are excluded.
		QFilter qFilter = new QFilter("project", "=", projectId).and("isnotify", "=", "0").and("bidder.id", ">", 0L);
		DynamicObject[] memberObjs = BusinessDataServiceHelper.load("src_memberclarify",
				"project,bidder,isnotify,number", new QFilter[] { qFilter });
		// 没有需要通知的人员
		if (memberObjs == null || memberObjs.length == 0) {
			// An empty result is reported through the map as a failure with an explanatory
			// message, not as an exception.
			resultMap.put("succed", Boolean.FALSE);
			resultMap.put("message", ResManager.loadKDString(
					"没有需要通知的人员, 可能原因:1)所有人员都已通知了; 2)您尚未录入相关人员; 3)您录入的数据未保存，请先保存。", "SrcClarifyUtils_1", "scm-pds-common"));
			return resultMap;
		}
		// 消息标题
		String billNo = memberObjs[0].getString("project.billno");
		String bidName = memberObjs[0].getString("project.bidname");
		String title = String.format(ResManager.loadKDString("您有待澄清的项目(%1$s),请及时进行澄清！", "SrcClarifyUtils_2", "scm-pds-common"),
				billNo);
		String content = String.format(ResManager.loadKDString("项目编号：%1$s，项目名称：%2$s", "SrcClarifyUtils_3", "scm-pds-common"), billNo,
				bidName);
		// 发送系统消息
		int count = 0;
		StringBuilder sb = new StringBuilder();
		Set<Long> bidderIds = new HashSet<Long>(16);
		// Every loaded row is marked notified, but bidderIds lets each person get one message and
		// one name entry. For example, rows for bidders 5, 7 and 5 send two messages and give
		// count 2, and all three rows are saved as notified.
		for (DynamicObject memberObj : memberObjs) {
			memberObj.set("isnotify", "1");
			long bidderId = memberObj.getLong("bidder.id");
			if (!bidderIds.add(bidderId)) {
				continue;
			}
			// The message links to the primary key of the first row seen for that bidder.
			SendMessageUtils.sendMessage(bidderId, (Long) memberObj.getPkValue(),
					"pds_benefitclarify", title, content);
			sb.append(memberObj.getString("bidder.name"));
			sb.append(',');
			count++;
		}
		// The save comes after the loop, so if any send call throws, none of the isnotify flags
		// are saved.
		SaveServiceHelper.save(memberObjs);
		resultMap.put("succed", Boolean.TRUE);
		StringBuilder msgSb = new StringBuilder();
		// The trailing comma is cut off, and sb is never empty here because the first row always
		// adds a name. The message is stored as a StringBuilder, not a String.
		msgSb.append(
				String.format(ResManager.loadKDString("共通知：%1$s人：%2$s", "SrcClarifyUtils_4", "scm-pds-common"), count, sb.toString().substring(0, sb.length() - 1)));
		resultMap.put("message", msgSb);
		return resultMap;
	}

	/**
	 * <p>
	 * 判断项目相关人员是否已澄清
	 * </p>
	 *
	 * @param projectId
	 * @return
	 */
	public static Map<String, Object> getClarifyStatus(long projectId, long userId) {
		// 默认全部都已澄清，且无利益冲突
		Map<String, Object> resultMap = new HashMap<String, Object>(16);
		// These defaults describe the all-clear case and are returned unchanged when no row
		// matches.
		resultMap.put("isclarify", Boolean.TRUE);
		resultMap.put("isbenifit", Boolean.FALSE);
		resultMap.put("succed", Boolean.TRUE);
		resultMap.put("message", ResManager.loadKDString("该项目已进行利益关系澄清，且无利益冲突！", "SrcClarifyUtils_5", "scm-pds-common"));
		QFilter qFilter = new QFilter("project.id", "=", projectId);
		// Only rows whose entry status is not started or granted are counted.
		qFilter = qFilter.and(new QFilter("entrystatus", "=", MyTaskStatusEnums.NOTSTARTED.getValue())
				.or("entrystatus", "=", MyTaskStatusEnums.GRANTED.getValue()));
		// A positive userId narrows the check to one person; zero or a negative value checks
		// everyone on the project.
		if (userId > 0) {
			qFilter = qFilter.and("bidder.id", "=", userId);
		}
		// A row qualifies if it is unclarified or flagged as conflicted ("1"); the value "2" given
		// to new rows matches neither branch.
		qFilter = qFilter.and(new QFilter("isclarify", "=", "0").or("isbenifit", "=", "1"));
		DynamicObject[] rows = BusinessDataServiceHelper.load("src_memberclarify", "bidder,isclarify,isbenifit",
				new QFilter[] { qFilter });
		// 已澄清，且无利益冲突
		if (rows == null || rows.length == 0) {
			return resultMap;
		}
		// 未澄清的人员与有利益冲突的人员
		StringBuilder sb = new StringBuilder();
		Set<String> noclarifySet = new HashSet<String>();
		Set<String> isbenifitSet = new HashSet<String>();
		// Both sets hold bidder names, so two people with the same display name are merged into
		// one entry.
		getBidderSet(rows, noclarifySet, isbenifitSet);
		// Only unclarified people make succed false. If everyone has clarified but one person has
		// a conflict, the result is succed true, isbenifit true and a conflict-only message.
		boolean isSuccess = true;
		if (noclarifySet.size() > 0) {
			resultMap.put("isclarify", Boolean.FALSE);
			sb = sb.append(String.format(ResManager.loadKDString("该项目这些人员未澄清：%1$s", "SrcClarifyUtils_6", "scm-pds-common"),
					getBidderName(noclarifySet)));
			isSuccess = false;
		}
		if (isbenifitSet.size() > 0) {
			resultMap.put("isbenifit", Boolean.TRUE);
			// The separator is added only when the unclarified text came first.
			if (sb.toString().trim().length() > 0) {
				sb = sb.append(',');
			}
			sb = sb.append(String.format(ResManager.loadKDString("该项目这些人员有利益冲突：%1$s", "SrcClarifyUtils_7", "scm-pds-common"),
					getBidderName(isbenifitSet)));
		}
		resultMap.put("succed", isSuccess);
		resultMap.put("message", sb.toString());
		return resultMap;
	}

	/**
	 * Sorts rows into the two name sets; a single row can go into both, for example an unclarified
	 * row already flagged "1".
	 */
	private static void getBidderSet(DynamicObject[] rows, Set<String> noclarifySet, Set<String> isbenifitSet) {
		for (DynamicObject row : rows) {
			if (!row.getBoolean("isclarify")) {
				noclarifySet.add(row.getString("bidder.name"));
			}
			if (StringUtils.equals(row.getString("isbenifit"), "1")) {
				isbenifitSet.add(row.getString("bidder.name"));
			}
		}
	}

	/**
	 * Joins names with commas in HashSet iteration order, so the order is not stable; a null or
	 * empty set returns null.
	 */
	private static String getBidderName(Set<String> set) {
		if (set == null || set.size() == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String str : set) {
			sb = sb.append(str).append(',');
		}
		return sb.toString().substring(0, sb.length() - 1);
	}

	/**
	 * Looks up the container bill for compkey under the project, matching parentid on the project
	 * id as a string, and creates and saves one if it is absent. It then adds each existing
	 * member's "roleId_bidderId" key to memberSet and returns the bill id.
	 */
	private static long getMemberSet(long projectId, Set<String> memberSet, String compkey) {
		DynamicObject billObj = QueryServiceHelper.queryOne(compkey, "id",
				new QFilter[] { new QFilter("parentid", "=", String.valueOf(projectId)).and("entitykey", "=", compkey) });
		long billId = 0;
		// 不存在，则创建
		if (billObj == null) {
			DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(compkey);
			// The key is assigned before the save so that getPkValue can be read right after.
			ORM.create().setPrimaryKey(newObj);
			newObj.set("parentid", projectId);
			// Only src_project_man is filed under src_project; any other compkey is filed under
			// src_bidopen.
			if ("src_project_man".equals(compkey)) {
				newObj.set("pentitykey", "src_project");
			} else {
				newObj.set("pentitykey", "src_bidopen");
			}
			newObj.set("entitykey", compkey);
			newObj.set("origin", "1");
			SaveServiceHelper.save(new DynamicObject[] { newObj });
			billId = PdsCommonUtils.object2Long(newObj.getPkValue());
		} else {
			billId = billObj.getLong("id");
		}
		QFilter qFilter = new QFilter("billid", "=", billId);
		DynamicObjectCollection rows = QueryServiceHelper.query("src_memberclarify", "bizrole.id,bidder.id",
				new QFilter[] { qFilter });
		// Keys combine role and person, so one person under two roles gives two keys; callers
		// build the same form to test membership.
		Set<String> set = rows.stream().map(e -> e.getString("bizrole.id") + '_' + e.getString("bidder.id"))
				.collect(Collectors.toSet());
		memberSet.addAll(set);
		return billId;
	}
	
	/**
	 * Reconciles scorer rows. For each scorer on each configuration row, it keeps a matching
	 * member row keyed by configuration row id and scorer id, or creates a new one. It then
	 * deletes member rows linked to these configuration rows that no scorer matched. Returns true
	 * only when new rows were saved.
	 */
	public static boolean addScorerToReference(IFormView currView, long projectId, String compkey) {
		Set<String> memberSet = new HashSet<String>(16);
		long billId = getMemberSet(projectId, memberSet, compkey);
		// Configuration rows are matched by billid equal to the project id, not by the container
		// bill id.
		QFilter qFilter = new QFilter("billid", "=", projectId);
		String entityName = "src_bidopenconfig";
		// The calling form decides which configuration entity supplies the scorers; any form other
		// than the two aptitude forms uses src_bidopenconfig.
		if (currView.getEntityId().equals("src_aptitudeconfig")) {
			entityName = "src_aptitudeconfigf7";
		}else if (currView.getEntityId().equals("src_aptitudeconfig2")) {
			entityName = "src_aptitudeconfig2f7";
		}
		String selectFields = kd.scm.common.util.DynamicObjectUtil.getSelectfields(entityName,false);
		DynamicObject[] bidopencfgObjs = BusinessDataServiceHelper.load(entityName, selectFields,
				new QFilter[] { qFilter });
	    // With no configuration rows nothing is created or deleted, so existing member rows stay
	    // as they are.
	    if(bidopencfgObjs == null || bidopencfgObjs.length == 0) { return false; }
		Set<Long> srcEntryIds = Arrays.asList(bidopencfgObjs).stream().map(e->e.getLong("id")).collect(Collectors.toSet());
		// 查询已经存在有绑定关系的人员
		DynamicObjectCollection memberClarifyCols = getMemberClarify(projectId, srcEntryIds);
		// 符合过滤条件的人员
		Map<String, DynamicObject> memberClarifyMap = getMemberClarifyMap(memberClarifyCols);
		// 已经存在既有记录的评分标准人员
		Set<Long> existDataSet = new HashSet<Long>(8);
		List<DynamicObject> newEntryObjs = new ArrayList<DynamicObject>(8);
		int seq = 0;
		String bizType = null;
		for (DynamicObject bidopencfgObj : bidopencfgObjs) {
			DynamicObjectCollection rows = bidopencfgObj.getDynamicObjectCollection("scorer");
			for (DynamicObject row : rows) {
				DynamicObject basedataObj = row.getDynamicObject("fbasedataid");
				long scorerId = PdsCommonUtils.object2Long(basedataObj.getPkValue());
				StringBuilder memberClarifyKey = new StringBuilder();
				// The key format "configRowId-scorerId" matches getMemberClarifyMap; for example,
				// row 100 with scorer 42 gives "100-42".
				memberClarifyKey.append(bidopencfgObj.getPkValue()).append("-").append(scorerId);
				DynamicObject memberClarifyObj = memberClarifyMap.get(memberClarifyKey.toString());
				// 已经存在的人员，收集其id，不作处理
				if (null != memberClarifyObj) {
					existDataSet.add(memberClarifyObj.getLong("id"));
					continue;
				}
				// The business type depends on each configuration row's index type, so it is
				// worked out per row.
				bizType = getBizType(bidopencfgObj);
				// 新的记录，增加至新增的实体集合
				DynamicObject newObj = createMemberEntry(scorerId, projectId, billId, seq++, "3",
						bizType);
				// srcentryid links the row back to its configuration row, which later matching and
				// deletion rely on; the note set here replaces the empty note written by
				// createMemberEntry.
				newObj.set("srcentryid", bidopencfgObj.getPkValue());
				newObj.set("note", getScorerNote(bidopencfgObj));
				// A scorer who is the current user starts as notified, clarified and
				// conflict-free, so notifyAllMember does not message them.
				if (scorerId == RequestContext.get().getCurrUserId()) {
					newObj.set("isnotify", "1");
					newObj.set("isclarify", "1");
					newObj.set("isbenifit", "0");
				}
				newEntryObjs.add(newObj);
			}
		}
		// 清除无需通知人员
		deleteMemberClarify(projectId,  existDataSet, memberClarifyCols, srcEntryIds);
		
		// Deletion runs before this save and only targets rows loaded earlier, so the new rows are
		// never among those deleted.
		if (null != newEntryObjs && newEntryObjs.size() > 0) {
			SaveServiceHelper.save(newEntryObjs.toArray(new DynamicObject[newEntryObjs.size()]));
			return true;
		}
		return false;
	}
	
	/**
	 * Builds a note from the row's package, index type and scheme, joined by ";". A missing
	 * package name defaults to "ByItem", which is treated as no package. For example, package P1
	 * with index type Tech gives "标段：P1;指标类型：Tech".
	 */
	public static String getScorerNote(DynamicObject scorerObj) {
		StringBuilder sb = new StringBuilder();
		String packageName = PdsCommonUtils.object2String(scorerObj.getString("package.packagename"), "ByItem");
		if (!packageName.equals("ByItem")) {
			sb.append(ResManager.loadKDString("标段：", "SrcClarifyUtils_8", "scm-pds-common"));
			sb = sb.append(scorerObj.getString("package.packagename"));
		}
		if (null != scorerObj.getDynamicObject("indextype")) {
			if (sb.length() > 0) {
				sb.append(";");
			}
			sb.append(ResManager.loadKDString("指标类型：", "SrcClarifyUtils_9", "scm-pds-common"));
			sb = sb.append(scorerObj.getString("indextype.name"));
		}
		if (null != scorerObj.getDynamicObject("scheme")) {
			if (sb.length() > 0) {
				sb.append(";");
			}
			sb.append(ResManager.loadKDString("评标方案：", "SrcClarifyUtils_10", "scm-pds-common"));
			sb = sb.append(scorerObj.getString("scheme.name"));
		}
		return sb.toString();
	}

	/**
	 * <p>
	 * 将创建人添加为相关人员
	 * </p>
	 *
	 * @param currView
	 * @param projectId
	 * @param compkey
	 */
	public static boolean addCreatorToMember(IFormView currView, long projectId, String compkey, String memberType) {
		// Without a parent view the method adds nothing and returns false.
		IFormView parentView = currView.getParentView();
		if (Objects.isNull(parentView)) {
			return false;
		}
		Set<String> memberSet = new HashSet<String>(16);
		long billId = getMemberSet(projectId, memberSet, compkey);
		// This runs after getMemberSet has made sure the container bill exists; on the two member
		// forms it also deletes blank entry rows from the view.
		int seq = deleteNullRowAndGetSeq(currView, billId);
		// 创建人ID，取不到时使用当前用户ID
		long userId = 0L;
		// On the project form the creator is read from the form itself; on any other form it is
		// read from the parent form.
		if (StringUtils.equals(currView.getEntityId(), "src_project")) {
			userId = currView.getModel().getDataEntity().getLong("creator.id");
		} else {
			userId = parentView.getModel().getDataEntity().getLong("creator.id");
		}
		if (userId == 0L) {
			userId = RequestContext.get().getCurrUserId();
		}
		// 前端的人员已存在, 直接更新其状态
		String key = String.valueOf(getBizRoleId("creatorrole")) + '_' + String.valueOf(userId);
		// If the creator is already a member under the creator role, only their unnotified row is
		// updated; setCreatorStatus returns false when that row was already notified.
		if (memberSet.contains(key)) {
			return setCreatorStatus(billId, userId, "creatorrole");
		}
		// 添加人员
		List<DynamicObject> newEntryObjs = new ArrayList<DynamicObject>(2);
		// updateCreatorStatus marks the new creator row as notified, clarified and conflict-free,
		// so it is never messaged.
		DynamicObject newObj = createMemberEntry(userId, projectId, billId, seq++, memberType, null);
		updateCreatorStatus(newObj, "creatorrole");
		newEntryObjs.add(newObj);
		if (newEntryObjs.size() > 0) {
			SaveServiceHelper.save(newEntryObjs.toArray(new DynamicObject[newEntryObjs.size()]));
			return true;
		}
		return false;
	}

	/**
	 * <p>
	 * 将创建人的上级领导添加为相关人员
	 * </p>
	 *
	 * @param currView
	 * @param projectId
	 * @param compkey
	 */
	public static boolean addCreatorSuperiorToMember(IFormView currView, long projectId, String compkey,
			String memberType) {
		Set<String> memberSet = new HashSet<String>(16);
		long billId = getMemberSet(projectId, memberSet, compkey);
		int seq = deleteNullRowAndGetSeq(currView, billId);
		// 创建人ID，取不到时使用当前用户ID
		long userId = 0L;
		if (StringUtils.equals(currView.getEntityId(), "src_project")) {
			userId = currView.getModel().getDataEntity().getLong("creator.id");
		} else {
			userId = currView.getParentView().getModel().getDataEntity().getLong("creator.id");
		}
		if (userId == 0L) {
			userId = RequestContext.get().getCurrUserId();
		}
		// 获取用户的上级领导
		long superiorId = OrgAndUserUtils.getSuperiorIdByUserId(userId);
		// Without a superior (id 0) nothing is added or updated.
		if (superiorId == 0L) {
			return false;
		}
		// 前端的人员已存在, 直接更新其状态
		String key = String.valueOf(getBizRoleId("leaderrole")) + '_' + String.valueOf(superiorId);
		// Same handling as for the creator, but keyed and updated under the leader role.
		if (memberSet.contains(key)) {
			return setCreatorStatus(billId, superiorId, "leaderrole");
		}
		// 添加人员
		List<DynamicObject> newEntryObjs = new ArrayList<DynamicObject>(2);
		DynamicObject newObj = createMemberEntry(superiorId, projectId, billId, seq++, memberType, null);
		updateCreatorStatus(newObj, "leaderrole");
		newEntryObjs.add(newObj);
		if (newEntryObjs.size() > 0) {
			SaveServiceHelper.save(newEntryObjs.toArray(new DynamicObject[newEntryObjs.size()]));
			return true;
		}
		return false;
	}

	/**
	 * Targets only rows of this bill, person and role that are still unnotified, and returns false
	 * if there are none, so a member who was already notified is left unchanged.
	 */
	private static boolean setCreatorStatus(long billId, long userId, String bizRole) {
		QFilter qFilter = new QFilter("billid", "=", billId);
		qFilter.and("bidder.id", "=", userId);
		qFilter.and("isnotify", "=", "0");
		qFilter.and("bizrole", "=", getBizRoleId(bizRole));
		DynamicObject[] memberObjs = BusinessDataServiceHelper.load("src_memberclarify",
				"bidder,isnotify,isclarify,isbenifit,bizrole", new QFilter[] { qFilter });
		if (memberObjs == null || memberObjs.length == 0) {
			return false;
		}
		for (DynamicObject memberObj : memberObjs) {
			updateCreatorStatus(memberObj, bizRole);
		}
		SaveServiceHelper.save(memberObjs);
		return true;
	}

	/**
	 * Marks a member as notified, clarified and conflict-free; the given role replaces the scorer
	 * role that createMemberEntry sets.
	 */
	private static void updateCreatorStatus(DynamicObject memberObj, String bizRole) {
		memberObj.set("isnotify", "1");
		memberObj.set("isclarify", "1");
		memberObj.set("isbenifit", "0");
		memberObj.set("bizrole", getBizRoleId(bizRole));
	}

	/**
	 * For creatorrole and leaderrole the id is the masterid of the parameter map. Any other role,
	 * or a parameter that is not a HashMap, falls back to the fixed default id.
	 */
	private static long getBizRoleId(String bizRole) {
		long roleId = 773680364982926336L; // 默认为项目经理角色id
		if (StringUtils.equals(bizRole, "creatorrole")) {
			Object creatorrole = ParamUtil.getParamObj("0DUM2+6E41IA", bizRole);
			if (creatorrole instanceof HashMap) {
				roleId = PdsCommonUtils.object2Long(((HashMap) creatorrole).get("masterid"));
			}
		} else if (StringUtils.equals(bizRole, "leaderrole")) {
			Object leaderrole = ParamUtil.getParamObj("0DUM2+6E41IA", bizRole);
			if (leaderrole instanceof HashMap) {
				roleId = PdsCommonUtils.object2Long(((HashMap) leaderrole).get("masterid"));
			}
		}
		return roleId;
	}

	/**
	 * Builds an unsaved member row with a preset primary key; callers are responsible for saving
	 * it.
	 */
	private static DynamicObject createMemberEntry(long scorerId, long projectId, long billId, int seq,
			String memberType, String bizType) {
		DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject("src_memberclarify");
		ORM.create().setPrimaryKey(newObj);
		newObj.set("fseq", seq);
		newObj.set("billid", billId);
		newObj.set("project", projectId);
		newObj.set("bidder", scorerId);
		newObj.set("type", memberType); // 1项目经理录入 2评标总管录入 3开标大厅重新加载
		/**
		 * 由项目经理或评标总管录入的人员，是否签到标识默认设置为是，签到时间默认为当前时间。<br>
		 */
		if ("1".equals(memberType) || "2".equals(memberType)) {
			newObj.set("issignin", "1");
			newObj.set("signintime", TimeServiceHelper.now());
		}
		// 评标专家角色id
		Object scorerrole = ParamUtil.getParamObj("0DUM2+6E41IA", "scorerrole");
		if (scorerrole instanceof HashMap) {
			newObj.set("bizrole", ((HashMap) scorerrole).get("masterid"));
		} else {
			newObj.set("bizrole", 1244160800789105664L);
		}
		// 获取该人员的业务类型
		QFilter qfilter = new QFilter("group.number", "=", "C0218");
		// A null business type, or C021806, selects the three types C021801 to C021803 together;
		// any other value selects that single type.
		if (null == bizType || "C021806".equals(bizType)) {
			Set<String> bizTypeSet = new HashSet<String>(4);
			bizTypeSet.add("C021801");
			bizTypeSet.add("C021802");
			bizTypeSet.add("C021803");
			qfilter = qfilter.and("number", "in", bizTypeSet);
		} else {
			qfilter = qfilter.and("number", "=", bizType);
		}
		DynamicObjectCollection biztypeRows = QueryServiceHelper.query("pds_extdata", "masterid,id fbasedataid",
				qfilter.toArray());
		// When no matching type record exists, the biztype field is cleared.
		if (biztypeRows != null && biztypeRows.size() > 0) {
			MultiBasedataUtils.setMultiBasedataForObject(newObj, biztypeRows, "biztype");
		} else {
			newObj.set("biztype", null);
		}
		newObj.set("note", "");
		// New rows start unnotified and unclarified with isbenifit "2", which getClarifyStatus
		// does not treat as a conflict.
		newObj.set("entrystatus", "A");
		newObj.set("isnotify", "0");
		newObj.set("isclarify", "0");
		newObj.set("isbenifit", "2");
		// 附加用户信息：工号、部门、岗位、手机、邮箱
		setUserInfo(newObj, scorerId);
		// 设置角色与用户关系
		SrcMyTaskFacade.setBizRoleUser(projectId, newObj);
		return newObj;
	}

	/**
	 * Copies number, department, position, phone and email from the first matching bos_user row;
	 * an unknown user id leaves these fields untouched.
	 */
	public static void setUserInfo(DynamicObject userObj, long userId) {
		// 附加用户信息：工号、部门、岗位、手机、邮箱
		DynamicObjectCollection userRows = QueryServiceHelper.query("bos_user",
				"id,number,entryentity.dpt dept,entryentity.position position,phone,email",
				new QFilter[] { new QFilter("id", "=", userId) });
		if (userRows != null && userRows.size() > 0) {
			userObj.set("number", userRows.get(0).get("number"));
			userObj.set("dept", userRows.get(0).get("dept"));
			userObj.set("position", userRows.get(0).get("position"));
			userObj.set("phone", userRows.get(0).get("phone"));
			userObj.set("email", userRows.get(0).get("email"));
		}
	}

	/**
	 * <p>
	 * 将已澄清人员的澄清结果同步到同一角色、同一人员尚未澄清的记录
	 * </p>
	 *
	 * @param projectId
	 */
	public static void setClarifystatusByHasclarify(long projectId) {
		// Clarified rows are grouped by role and person, so clarifying under one role does not
		// affect the same person's rows under another role.
		QFilter clarifyFilter = new QFilter("project", "=", projectId).and("isclarify", "=", "1");
		DynamicObjectCollection clarifyObjs = QueryServiceHelper.query("src_memberclarify",
				"bizrole.id,bidder.id,isnotify,isclarify,isbenifit,description", clarifyFilter.toArray());
		if (clarifyObjs == null || clarifyObjs.size() == 0) {
			return;
		}
		// 已澄清的人员
		Map<String, List<DynamicObject>> bidderMap = clarifyObjs.stream()
				.collect(Collectors.groupingBy(e -> e.getString("bizrole.id") + '_' + e.getString("bidder.id")));
		QFilter noClarifyFilter = new QFilter("project", "=", projectId).and("isclarify", "=", "0");
		DynamicObject[] noClarifyObjs = BusinessDataServiceHelper.load("src_memberclarify",
				"bizrole.id,bidder,isnotify,isclarify,isbenifit,description", noClarifyFilter.toArray());
		if (noClarifyObjs == null || noClarifyObjs.length == 0) {
			return;
		}
		List<DynamicObject> noclarifyList = new ArrayList<DynamicObject>();
		for (DynamicObject noclarifyObj : noClarifyObjs) {
			String key = noclarifyObj.getString("bizrole.id") + '_' + noclarifyObj.getString("bidder.id");
			List<DynamicObject> bidderList = bidderMap.get(key);
			// 相关人员已澄清
			if (null != bidderList) {
				noclarifyObj.set("isnotify", "1");
				noclarifyObj.set("isclarify", "1");
				// Copies the conflict flag and description of the first clarified row; if one
				// person clarified differently on two rows, the result depends on query order.
				noclarifyObj.set("isbenifit", bidderList.get(0).get("isbenifit"));
				noclarifyObj.set("description", bidderList.get(0).get("description"));
				noclarifyList.add(noclarifyObj);
			}
		}
		if (null != noclarifyList && noclarifyList.size() > 0) {
			SaveServiceHelper.save(noclarifyList.toArray(new DynamicObject[noclarifyList.size()]));
		}
	}

	/**
	 * 
	 * <p>删除空行, 获取序号</p>
	 *
	 * @param billId
	 * @return
	 */
	private static Integer deleteNullRowAndGetSeq(IFormView currView, long billId) {
		// src_project_man、src_project_reference 界面：删除分录空行后按分录行数取序号
		if (StringUtils.equals(currView.getEntityId(), "src_project_man")
				|| StringUtils.equals(currView.getEntityId(), "src_project_reference")) {
			// 从后往前删除，避免删除后跳过相邻的空行
			for (int i = currView.getModel().getEntryRowCount("entryentity") - 1; i >= 0; i--) {
				DynamicObject row = currView.getModel().getEntryRowEntity("entryentity", i);
				if (row == null || row.get("bidder") == null || row.getLong("bidder.id") == 0L) {
					currView.getModel().deleteEntryRow("entryentity", i);
				}
			}
			// The sequence is the remaining row count plus one; for example, three rows with one
			// blank give 3.
			return currView.getModel().getEntryRowCount("entryentity") + 1;
		}
		// On other forms the sequence comes from the bill's saved rows, and a bill with no rows
		// gives 1.
		DynamicObjectCollection rows = QueryServiceHelper.query("src_memberclarify", "id",
				new QFilter[] { new QFilter("billid", "=", billId) });
		if (rows == null || rows.size() == 0) {
			return 1;
		}
		return rows.size() + 1;
	}
	
	private static String getBizType(DynamicObject bidopencfgObj) {
		String bizType = "C021801";
		String baseType = bidopencfgObj.getString("indextype.basetype");
		// 获取该人员的业务类型
		QFilter qfilter = new QFilter("group.number", "=", "C0218");
		qfilter.and("paramvalue", "=", baseType);
		// A pds_extdata record in group C0218 whose paramvalue equals the index base type takes
		// priority over the built-in mapping below.
		DynamicObject extData = QueryServiceHelper.queryOne("pds_extdata", "number", qfilter.toArray());
		if (null != extData) { // 从基础资料中去找
			return extData.getString("number");
		} 
		//找不到，就使用系统默认的
		switch (null == baseType ? "" : baseType) { //指标类型: 1-技术指标、2-商务指标、3-价格指标；7-资格分析、4-投标分析、6-立场分析
		// A null base type becomes "" and keeps the default; for example, base type "2" with no
		// matching record yields C021802.
		case "1":
			bizType = "C021801";
			break;
		case "2":
			bizType = "C021802";
			break;
		case "3":
			bizType = "C021803";
			break;
		case "6": // 立场分析
			bizType = "C021806";
			break;
		case "4": // 投标分析
			bizType = "C021804";
			break;
		case "7": // 资格分析
			bizType = "C021807";
			break;
		default:
			break;
		}
		return bizType;
	}
	
	public static DynamicObjectCollection getMemberClarify(long projectId, Set<Long> srcEntryIds) {
		// Loads every member row of the project tied to the given configuration rows; id is
		// appended to the field list so that deletion can use it.
		QFilter qfilter = new QFilter("project.id", "=", projectId);
		qfilter.and("srcentryid", "in", srcEntryIds);
		String selectFields = kd.scm.common.util.DynamicObjectUtil.getSelectfields("src_memberclarify", false);
		selectFields += ",id";
		DynamicObjectCollection memberClarifyCols = QueryServiceHelper.query("src_memberclarify", selectFields,
				qfilter.toArray());
		return memberClarifyCols;
	}
	/**
	 * 不在最新的绑定关系中的记录，则不再展示
	 * 
	 * @param projectId
	 * @param notDelDataIdSet
	 * @param memberClarifyCols
	 * @param srcEntryIds
	 */
	private static void deleteMemberClarify(long projectId, Set<Long> notDelDataIdSet,
			DynamicObjectCollection memberClarifyCols, Set<Long> srcEntryIds) {
		// Any loaded row not kept as a current scorer is deleted. The delete filter repeats the
		// project and configuration limits, and the deleted count is logged.
		Set<Long> needDelDataIdSet = new HashSet<Long>(memberClarifyCols.size());
		for (DynamicObject memberClarifyCol : memberClarifyCols) {
			Long entryId = memberClarifyCol.getLong("id");
			if (!notDelDataIdSet.contains(entryId)) {
				needDelDataIdSet.add(entryId);
			}
		}
		if (needDelDataIdSet.size() > 0) {
			QFilter qfilter = new QFilter("project.id", "=", projectId);
			qfilter.and("srcentryid", "in", srcEntryIds);
			qfilter.and("id", "in", needDelDataIdSet);
			int delCount = DeleteServiceHelper.delete("src_memberclarify", qfilter.toArray());
			BizLog.log("###SrcClarifyUtils deleteMemberClarify:" + delCount);
		}
	}
	
	private static Map<String, DynamicObject> getMemberClarifyMap(DynamicObjectCollection memberClarifyCols) {
		// A later row with the same key replaces an earlier one, so only one row per key is kept
		// as existing and its duplicates end up deleted.
		Map<String, DynamicObject> memberClarifyMap = new HashMap<String, DynamicObject>(memberClarifyCols.size());
		for (DynamicObject memberClarifyCol : memberClarifyCols) {
			StringBuilder memberClarifyKey = new StringBuilder();
			long srcentryId = memberClarifyCol.getLong("srcentryid");
			long bidderId = memberClarifyCol.getLong("bidder.id");
			memberClarifyKey.append(srcentryId).append("-").append(bidderId);
			memberClarifyMap.put(memberClarifyKey.toString(), memberClarifyCol);
		}
		return memberClarifyMap;
	}

}
