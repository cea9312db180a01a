/*
 * Tests the extended filter scheme helpers against an in-memory store. setUp rebuilds the same
 * base data, four transaction schemes S1 to S4, a draft filter scheme and an audited filter scheme
 * "TS" before every test. Each test calls ExtFilterUtils or SchemeFilterUtils and turns a returned
 * QFilter into the list of matching scheme ids with ids(QFilter). MyPlugin is registered on TS by
 * class name, so its "skip" parameter lets a test either drop one scheme number or mark the run
 * unsuccessful. obj, row and save build and store dynamic objects from alternating field/value
 * pairs.
 */
package kd.scm.pds.common.extfilter;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ExtFilterTest {

	/** 调用方的插件：参数 skip 为 reject 时置否，否则排除该编码的方案 */
	public static class MyPlugin implements IExtFilterPlugin {
		/**
		 * With no "skip" parameter the context is left untouched. The "reject" case is what
		 * pluginClearingSuccessEmptiesEveryResult uses to empty every SchemeFilterUtils result.
		 */
		@Override
		public void buildQFilter(ExtFilterContext context) {
			String skip = ExtFilterUtils.getParamValueFromContext(context, "skip");
			if ("reject".equals(skip)) {
				context.setSucced(false);
			} else if (skip != null) {
				QFilter f = new QFilter("number", "!=", skip);
				// The new condition is ANDed onto any filter already built, so earlier conditions
				// survive; when there is none yet it stands alone. With skip "S1", S1 drops out of
				// the extQFilters result.
				context.setQfilter(context.getQfilter() == null ? f : context.getQfilter().and(f));
			}
		}
	}

	/**
	 * This is the description expected from the two enabled relation rows of TS, flow first and
	 * source type second, in setUp's row order. The disabled remark relation adds nothing.
	 */
	private static final String REL = " 并且 寻源流程  等于  流程A 并且 寻源方式  等于  公开招标";

	private DynamicObject typeA, typeB, flowA, project, ts, s1, s2, s3, s4;

	@BeforeEach
	void setUp() {
		// Emptying the store keeps ids, counts and scheme lists the same in every test.
		DataStore.clear();
		typeA = base("src_sourcetype", "T1", "公开招标");
		typeB = base("src_sourcetype", "T2", "邀请招标");
		flowA = base("src_srctype", "F1", "流程A");
		DynamicObject flowB = base("src_srctype", "F2", "流程B");
		DynamicObject eoProject = base("bos_entityobject", "src_project", "寻源项目");
		DynamicObject eoBid = base("bos_entityobject", "src_testbid", "测试投标单");
		DynamicObject eoScheme = base("bos_entityobject", "src_transscheme", "交易方案");
		// The project carries typeA and flowA, which are the values the enabled relation rows
		// compare the schemes against.
		project = save(obj("src_project", "billno", "P001", "bidname", "项目一", "sourcetype", typeA, "srctype", flowA));
		// matchfield values 1 to 4 drive ranking. S1 fits the project on flow and type, S2 has no
		// flow and no types and a different bizobject, S3 has the wrong type, and S4 has the wrong
		// flow plus the remark the stored condition rejects.
		s1 = scheme("S1", 1, flowA, "一般", eoProject, typeA);
		s2 = scheme("S2", 2, null, null, eoBid);
		s3 = scheme("S3", 3, flowA, null, eoProject, typeB);
		s4 = scheme("S4", 4, flowB, "停用", eoProject);
		// 同编码未审核的方案不得采用
		DynamicObject draft = obj("pds_extfilter", "number", "TS", "status", "A", "enable", "1", "entitykey",
				"src_transscheme", "basedata", eoScheme);
		// If this draft were read, bidname would join the filter fields and its condition number =
		// none would match no scheme.
		row(draft, "entryselect", "fieldid", "bidname");
		row(draft, "entryentity_cond", "condfield", "number", "condcompare", "=", "condvalue", "none");
		save(draft);
		// This audited copy with status C shares the number TS and is the scheme every assertion
		// is built from.
		ts = obj("pds_extfilter", "number", "TS", "basedata", eoScheme, "status", "C",
				"enable", "1", "entitykey", "src_transscheme", "bizobject", eoProject);
		// These three select fields are the set getFilterFields must return and the set
		// setProperiesVisibleByScheme hides.
		for (String field : asList("billno", "sourcetype", "srctype")) {
			row(ts, "entryselect", "fieldid", field);
		}
		row(ts, "entryentity", "entryenable", "1", "displayfields", ",billno,");
		row(ts, "entryentity", "entryenable", "0", "displayfields", ",creator,");
		relation(ts, "1", "srctype", "BasedataEdit", "寻源流程", "srctype", "BasedataEdit");
		// The query field is read from the scheme and the value field from the bill, so the
		// multi-select sourcetypes is matched against the project's single sourcetype.
		relation(ts, "1", "sourcetypes", "MulBasedataEdit", "寻源方式", "sourcetype", "BasedataEdit");
		// 停用的关系若生效，会排除备注不等于项目名称的 S1
		relation(ts, "0", "remark", "TextEdit", "备注", "bidname", "TextEdit");
		// This stored condition removes S4. S2 and S3 have no remark and still pass in every
		// assertion.
		row(ts, "entryentity_cond", "condfield", "remark", "condcompare", "!=", "condvalue", "停用");
		// This class cannot be loaded, yet MyPlugin must still run after it. The nested class is
		// given by its binary name with $.
		row(ts, "entryentity_plugin", "pluginclass", "no.such.Plugin");
		row(ts, "entryentity_plugin", "pluginclass", "kd.scm.pds.common.extfilter.ExtFilterTest$MyPlugin");
		save(ts);
	}

	/**
	 * The filter fields come only from the audited scheme and can be found by number or by entity
	 * key; an unknown key gives null. getMatchFields must return 2 because billno and sourcetype
	 * are filled while srctype stays empty.
	 */
	@Test
	void filterFieldsOfAuditedSchemeAndMatchCountOnView() {
		HashSet<String> fields = new HashSet<>(asList("billno", "sourcetype", "srctype"));
		assertEquals(fields, ExtFilterUtils.getFilterFields("TS"));
		assertEquals(fields, ExtFilterUtils.getFilterFields("src_transscheme"));
		assertNull(ExtFilterUtils.getFilterFields("NONE"));
		FormView view = new FormView("src_project", null);
		view.getModel().setValue("billno", "P001");
		view.getModel().setValue("sourcetype", typeA.getPkValue());
		assertEquals(2, ExtFilterUtils.getMatchFields(view, "TS"));
	}

	/**
	 * With skip S1 the result is S2 and S3: the stored condition drops S4 and MyPlugin drops S1.
	 * The call also writes the scheme number into params under "number".
	 */
	@Test
	void extQFiltersAndStoredFilterWithPluginsSkippingUnknownClass() {
		Map<String, Object> params = new HashMap<>();
		params.put("skip", "S1");
		QFilter f = ExtFilterUtils.getExtQFilters("pds_extfilter", "TS", new FormView("src_project", null), params);
		assertEquals(asList(id(s2), id(s3)), ids(f));
		assertEquals("TS", params.get("number"));
		// 插件无条件时只有存的条件
		assertEquals(asList(id(s1), id(s2), id(s3)), ids(ExtFilterUtils.getExtQFilters("pds_extfilter", "TS", null, null)));
	}

	/**
	 * Only relation rows apply here, so S4 is dropped for its flow and not for its remark, and the
	 * description is REL alone, without the stored condition text.
	 */
	@Test
	void fieldMatchQFilterFromRelationRows() {
		ExtFilterContext context = new ExtFilterContext();
		ExtFilterUtils.getFieldMatchQFilter(context, BusinessDataServiceHelper.loadSingle(id(ts), "pds_extfilter"), project);
		// S3 的寻源方式不符，S4 的流程不符；未填的视为满足
		assertEquals(asList(id(s1), id(s2)), ids(context.getQfilter()));
		assertEquals(REL, context.getDescription().toString());
		// 多选取值：包括所选的任一个
		DynamicObject multi = obj("pds_extfilter");
		// The value comes from S3, whose only type is typeB. S3 matches itself, S2 and S4 have no
		// types and pass, S1 with typeA is left out, and the operator text reads 包括.
		relation(multi, "1", "sourcetypes", "MulBasedataEdit", "寻源方式", "sourcetypes", "MulBasedataEdit");
		context = new ExtFilterContext();
		ExtFilterUtils.getFieldMatchQFilter(context, multi, BusinessDataServiceHelper.loadSingle(id(s3), "src_transscheme"));
		assertEquals(asList(id(s2), id(s3), id(s4)), ids(context.getQfilter()));
		assertEquals(" 并且 寻源方式  包括  邀请招标", context.getDescription().toString());
	}

	/**
	 * Each select field of TS is set to false on the view. The second call, with id 1L and true,
	 * leaves the map as it was.
	 */
	@Test
	void schemeFieldsHiddenOnView() {
		FormView view = new FormView("src_project", null);
		ExtFilterUtils.setProperiesVisibleByScheme(id(ts), "pds_extfilter", view, false);
		Map<String, Boolean> hidden = new HashMap<>();
		for (String field : asList("billno", "srctype", "sourcetype")) {
			hidden.put(field, false);
		}
		assertEquals(hidden, view.getVisibles());
		ExtFilterUtils.setProperiesVisibleByScheme(1L, "pds_extfilter", view, true);
		assertEquals(hidden, view.getVisibles());
	}

	/**
	 * Row 0 of entryentity_field gets the type in the named column, and for queryfieldtype the
	 * display name also goes into queryfieldname.
	 */
	@Test
	void propertyTypeWrittenFromPageCachedMetadata() {
		FormView view = new FormView("pds_extfilter", null);
		DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity_field");
		rows.add(new DynamicObject(rows.getDynamicObjectType()));
		DynamicObject row = rows.get(0);
		ExtFilterUtils.setPropertyType(view, "src_transscheme", "sourcetypes", "queryfieldtype", 0);
		ExtFilterUtils.setPropertyType(view, "src_transscheme", "srctype", "valuefieldtype", 0);
		assertEquals("MulBasedataEdit", row.getString("queryfieldtype"));
		assertEquals("寻源方式", row.getString("queryfieldname"));
		assertEquals("BasedataEdit", row.getString("valuefieldtype"));
		// 再次取用时读页面缓存
		view.getPageCache().put("src_transscheme_pro", "{\"remark\":\"说明\"}");
		ExtFilterUtils.setPropertyType(view, "src_transscheme", "remark", "queryfieldtype", 0);
		assertEquals("TextEdit", row.getString("queryfieldtype"));
		assertEquals("说明", row.getString("queryfieldname"));
		// An empty field name clears both the type and the name.
		ExtFilterUtils.setPropertyType(view, "src_transscheme", "", "queryfieldtype", 0);
		assertNull(row.get("queryfieldtype"));
		assertNull(row.get("queryfieldname"));
	}

	/**
	 * An empty context gives 0. A "project" parameter holding a bill that refers to the project,
	 * or projectObj itself, yields typeA and flowA.
	 */
	@Test
	void sourceTypeAndFlowFromParamsProjectOrBill() {
		ExtFilterContext context = new ExtFilterContext();
		assertEquals(0, ExtFilterUtils.getSourceTypeIdFromContext(context));
		Map<String, Object> params = new HashMap<>();
		params.put("project", BusinessDataServiceHelper.loadSingle(id(save(obj("src_testbid", "project", project))), "src_testbid"));
		context.setParamMap(params);
		assertEquals(id(typeA), ExtFilterUtils.getSourceTypeIdFromContext(context));
		assertEquals(id(flowA), ExtFilterUtils.getSourceFlowIdFromContext(context));
		context.setParamMap(null);
		context.setProjectObj(project);
		assertEquals(id(typeA), ExtFilterUtils.getSourceTypeIdFromContext(context));
		assertEquals(id(flowA), ExtFilterUtils.getSourceFlowIdFromContext(context));
		// Explicit sourcetype and srctype parameters win over the nested project and projectObj,
		// and the string "77" comes back as 77L.
		params.put("sourcetype", id(typeB));
		params.put("srctype", "77");
		context.setParamMap(params);
		assertEquals(id(typeB), ExtFilterUtils.getSourceTypeIdFromContext(context));
		assertEquals(77L, ExtFilterUtils.getSourceFlowIdFromContext(context));
	}

	/**
	 * With bizobject src_project only S1 is eligible. With null, the best-ranked qualifying scheme
	 * is returned: S2, matchfield 2.
	 */
	@Test
	void firstSchemeIdByBizObject() {
		assertEquals(id(s1), SchemeFilterUtils.getFirstSchemeIdByBizObject("src_project", project, "src_transscheme", "TS", null));
		assertEquals(id(s2), SchemeFilterUtils.getFirstSchemeIdByBizObject(null, project, "src_transscheme", "TS", null));
	}

	/**
	 * Ranking is matchfield descending, so S2 (2) comes before S1 (1). Without a project S3
	 * returns in first place (3), and S4 stays out through the stored condition.
	 */
	@Test
	void qualifyingSchemesBestFirst() {
		ExtFilterContext context = new ExtFilterContext();
		context.setProjectObj(project);
		context.setNumber("TS");
		SchemeFilterUtils.getSchemeQFilter(context);
		assertEquals("src_transscheme", context.getBaseDataType());
		assertEquals("remark != 停用" + REL, context.getDescription().toString());
		assertEquals(asList(id(s2), id(s1)), ids(SchemeFilterUtils.getAllSchemes(context)));
		assertEquals(asList(id(s2), id(s1)), SchemeFilterUtils.getAllSchemeIds(project, "TS", null));
		assertEquals(id(s2), SchemeFilterUtils.getFirstSchemeId(project, "TS", null));
		// 无项目时不加字段关系；方案存的排序优先
		assertEquals(asList(id(s3), id(s2), id(s1)), SchemeFilterUtils.getAllSchemeIds(null, "TS", null));
		// Saving orderby=number on TS turns S2,S1 into S1,S2.
		ts.set("orderby", "number");
		save(ts);
		assertEquals(asList(id(s1), id(s2)), SchemeFilterUtils.getAllSchemeIds(project, "TS", null));
	}

	/**
	 * An empty field gets S2. A value that still qualifies (S1) is kept, and one that does not
	 * (S3) is replaced by S2.
	 */
	@Test
	void schemeDefaultValueSetKeptOrReplaced() {
		FormView view = new FormView("src_testbid", null);
		SchemeFilterUtils.setSchemeDefaultValue(view, project, "TS", "transscheme", null);
		assertEquals(id(s2), view.getModel().getDataEntity().getLong("transscheme.id"));
		view.getModel().setValue("transscheme", id(s1));
		SchemeFilterUtils.setSchemeDefaultValue(view, project, "TS", "transscheme", null);
		assertEquals(id(s1), view.getModel().getDataEntity().getLong("transscheme.id"));
		view.getModel().setValue("transscheme", id(s3));
		SchemeFilterUtils.setSchemeDefaultValue(view, project, "TS", "transscheme", null);
		assertEquals(id(s2), view.getModel().getDataEntity().getLong("transscheme.id"));
	}

	/**
	 * The F7 list is limited to S1 and S2, and schemetype is carried over into the custom
	 * parameters.
	 */
	@Test
	void f7ListLimitedToQualifyingSchemes() {
		BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, new ListShowParameter());
		Map<String, Object> params = new HashMap<>();
		params.put("schemetype", "2");
		SchemeFilterUtils.setSchemeF7Filter(evt, project, "TS", params);
		ListShowParameter show = (ListShowParameter) evt.getFormShowParameter();
		assertEquals(asList(id(s1), id(s2)), ids(show.getListFilterParameter().getFilter()));
		assertEquals("matchfield desc,number", show.getListFilterParameter().getOrderBy());
		assertEquals("2", show.getCustomParams().get("schemetype"));
	}

	/**
	 * Once the context is marked unsuccessful, list calls return empty, first-id calls return 0,
	 * no F7 filter is set, and the value S3 is left as it is.
	 */
	@Test
	void pluginClearingSuccessEmptiesEveryResult() {
		Map<String, Object> reject = new HashMap<>();
		reject.put("skip", "reject");
		assertEquals(asList(), SchemeFilterUtils.getAllSchemeIds(project, "TS", reject));
		assertEquals(0, SchemeFilterUtils.getFirstSchemeId(project, "TS", reject));
		assertEquals(0, SchemeFilterUtils.getFirstSchemeIdByBizObject(null, project, "src_transscheme", "TS", reject));
		BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, new ListShowParameter());
		SchemeFilterUtils.setSchemeF7Filter(evt, project, "TS", reject);
		assertNull(((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getFilter());
		FormView view = new FormView("src_testbid", null);
		view.getModel().setValue("transscheme", id(s3));
		SchemeFilterUtils.setSchemeDefaultValue(view, project, "TS", "transscheme", reject);
		assertEquals(id(s3), view.getModel().getDataEntity().getLong("transscheme.id"));
	}

	/**
	 * Results come sorted by number, so lists checked through this helper are in number order and
	 * not in scheme ranking.
	 */
	private static List<Long> ids(QFilter filter) {
		return ids(QueryServiceHelper.query("src_transscheme", "id", filter.toArray(), "number"));
	}

	private static List<Long> ids(List<DynamicObject> rows) {
		return rows.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
	}

	private static long id(DynamicObject obj) {
		return (Long) obj.getPkValue();
	}

	/**
	 * Each type becomes one row of the sourcetypes entry. With no types the entry stays empty,
	 * which relation matching treats as satisfied.
	 */
	private static DynamicObject scheme(String number, int match, DynamicObject flow, String remark,
			DynamicObject biz, DynamicObject... types) {
		DynamicObject s = obj("src_transscheme", "number", number, "matchfield", match, "srctype",
				flow, "remark", remark, "bizobject", biz);
		for (DynamicObject type : types) {
			row(s, "sourcetypes", "fbasedataid", type);
		}
		return save(s);
	}

	private static void relation(DynamicObject scheme, String enable, String queryField, String queryType,
			String queryName, String valueField, String valueType) {
		row(scheme, "entryentity_field", "fieldenable", enable, "queryfield", queryField, "queryfieldtype", queryType,
				"queryfieldname", queryName, "valuefield", valueField, "valuefieldtype", valueType, "matchtype", "=");
	}

	private static DynamicObject base(String entity, String number, String name) {
		return save(obj(entity, "number", number, "name", name));
	}

	/**
	 * An odd count of values throws ArrayIndexOutOfBoundsException, and a non-String key throws
	 * ClassCastException.
	 */
	private static DynamicObject obj(String entity, Object... values) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < values.length; i += 2) {
			obj.set((String) values[i], values[i + 1]);
		}
		return obj;
	}

	private static void row(DynamicObject obj, String entry, Object... values) {
		DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
		DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
		for (int i = 0; i < values.length; i += 2) {
			row.set((String) values[i], values[i + 1]);
		}
		rows.add(row);
	}

	/**
	 * The saved object is returned so callers can read its primary key afterwards.
	 */
	private static DynamicObject save(DynamicObject obj) {
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}
}
