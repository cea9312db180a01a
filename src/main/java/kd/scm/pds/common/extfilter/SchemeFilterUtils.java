/*
 * Finds the transaction schemes that match a project and applies them to a form. getSchemeQFilter
 * fills an ExtFilterContext for a scheme number with the grid filter, description, order, scheme
 * entity key and id field. It then adds field-relation conditions taken from the project object
 * and lets registered plugins extend the filter. The other methods call it first and then query
 * the scheme entity, mostly through getAllSchemes. Results follow the configured order, or
 * matchfield descending then number, so the first row is the preferred scheme. The id column read
 * from rows is "id" unless a filterfield parameter names a reference field.
 */
package kd.scm.pds.common.extfilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SchemeFilterUtils {

    /**
     * 获取第一个交易方案id
     * 按照交由方案优先级获取
     */
    public static long getFirstSchemeIdByBizObject(final String entityName,
            final DynamicObject projectObj,
            final String schemeName, final String number, final Map<String, Object> paramMap) {

        // Unlike the other lookups, this one queries the entity named by schemeName rather than
        // the context's base data type, and can narrow the result by business object number.
        final ExtFilterContext context = new ExtFilterContext();
        context.setProjectObj(projectObj);
        context.setParamMap(paramMap);
        context.setNumber(number);
        SchemeFilterUtils.getSchemeQFilter(context);
        final QFilter qfilter = context.getQfilter();
        if (null == qfilter) {
            return 0;
        }
        if (null != entityName) {
            qfilter.and("bizobject.number", "=", entityName);
        }
        // An empty configured order falls back to the highest matchfield first, then number.
        final String orderBy = context.getOrderBy().length() > 0 ? context.getOrderBy() : "matchfield desc,number";
        final DynamicObjectCollection rows = QueryServiceHelper.query(schemeName,
                SchemeFilterUtils.getFilterField(context) + "," + "number" + "," + "matchfield", qfilter.toArray(),
                orderBy);
        if (null == rows || rows.size() == 0) {
            return 0;
        }
        // Reads the same id column that was selected; for example, it reads "supplier.id" when
        // filterfield is "supplier".
        return rows.get(0).getLong(SchemeFilterUtils.getFilterField(context));
    }

    /**
     * 获取第一个交易方案id
     */
    public static long getFirstSchemeId(final DynamicObject projectObj, final String number, final Map<String, Object> paramMap) {

        final ExtFilterContext context = new ExtFilterContext();
        context.setProjectObj(projectObj);
        context.setParamMap(paramMap);
        context.setNumber(number);
        return SchemeFilterUtils.getFirstSchemeId(context);
    }

    public static long getFirstSchemeId(final ExtFilterContext context) {

        // The filter must be built first, because getAllSchemes reads the filter, order and base
        // data type from the context.
        SchemeFilterUtils.getSchemeQFilter(context);
        final DynamicObjectCollection rows = SchemeFilterUtils.getAllSchemes(context);
        if (null == rows || rows.size() == 0) {
            return 0;
        }
        return rows.get(0).getLong(SchemeFilterUtils.getFilterField(context));
    }

    /**
     * 获取所有满足条件的交易方案id
     */
    public static List<Long> getAllSchemeIds(final DynamicObject projectObj, final String number, final Map<String, Object> paramMap) {

        final ExtFilterContext context = new ExtFilterContext();
        context.setProjectObj(projectObj);
        context.setParamMap(paramMap);
        context.setNumber(number);
        return SchemeFilterUtils.getAllSchemeIds(context);
    }

    public static List<Long> getAllSchemeIds(final ExtFilterContext context) {

        SchemeFilterUtils.getSchemeQFilter(context);
        final DynamicObjectCollection rows = SchemeFilterUtils.getAllSchemes(context);
        if (null == rows || rows.size() == 0) {
            return Collections.emptyList();
        }
        // Ids keep the query order, so the first element is the preferred scheme.
        return rows.stream().map(e -> e.getLong(SchemeFilterUtils.getFilterField(context)))
                .collect(Collectors.toList());
    }

    /**
     * 设置交易方案默认值
     */
    public static void setSchemeDefaultValue(final IFormView view, final DynamicObject projectObj,
            final String number, final String schemeField, final Map<String, Object> paramMap) {

        final ExtFilterContext context = new ExtFilterContext();
        context.setView(view);
        context.setProjectObj(projectObj);
        context.setParamMap(paramMap);
        context.setNumber(number);
        context.setSchemeField(schemeField);
        SchemeFilterUtils.setSchemeDefaultValue(context);
    }

    /**
     * 设置交易方案默认值
     * 未设置交易方案时，则获取满足条件第一条交易方案
     * 已设置时，检验原交易方案是否满足条件，如果不满足，则取满足条件的第一条交易方案
     */
    public static void setSchemeDefaultValue(final ExtFilterContext context) {

        SchemeFilterUtils.getSchemeQFilter(context);
        final DynamicObjectCollection rows = SchemeFilterUtils.getAllSchemes(context);
        // With no matches or no view nothing changes, so an existing value is kept.
        if (null == rows || rows.size() == 0 || null == context.getView()) {
            return;
        }
        final long firstSchemeId = rows.get(0).getLong(SchemeFilterUtils.getFilterField(context));
        final long schemeId = SrmCommonUtil.getPkValue(
                context.getView().getModel().getDataEntity().getDynamicObject(context.getSchemeField()));
        // An empty scheme field gets the first match. A set value is replaced only when it is not
        // among the matches; for example, current 7 with matches [3,7] stays 7, while current 9
        // becomes 3.
        if (schemeId == 0) {
            context.getView().getModel().setValue(context.getSchemeField(), firstSchemeId);
            return;
        }
        if (rows.stream().allMatch(row -> schemeId != row.getLong(SchemeFilterUtils.getFilterField(context)))) {
            context.getView().getModel().setValue(context.getSchemeField(), firstSchemeId);
        }
    }

    /**
     * 设置方F7查询条件
     */
    public static void setSchemeF7Filter(final BeforeF7SelectEvent evt, final DynamicObject projectObj,
            final String number, final Map<String, Object> paramMap) {

        final ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        final ExtFilterContext context = new ExtFilterContext();
        context.setProjectObj(projectObj);
        context.setParamMap(paramMap);
        context.setNumber(number);
        // With no matching schemes the F7 list is left without this filter.
        final List<Long> schemeIds = SchemeFilterUtils.getAllSchemeIds(context);
        if (schemeIds.size() == 0) {
            return;
        }
        // The list is limited to the matched ids and sorted like the lookups, so the preferred
        // scheme shows first. The schemetype parameter is passed on to the list form.
        final QFilter qfilter = new QFilter("id", "in", schemeIds);
        showParameter.getListFilterParameter().setFilter(qfilter);
        if (null != paramMap) {
            showParameter.getCustomParams().put("schemetype", paramMap.get("schemetype"));
        }
        final String orderBy = context.getOrderBy().length() > 0 ? context.getOrderBy() : "matchfield desc,number";
        showParameter.getListFilterParameter().setOrderBy(orderBy);
    }

    /**
     * 构建交易方案查询过滤条件，并写入上下文
     * 包括qfilter、description、orderby、entitykey、filterfield
     */
    public static void getSchemeQFilter(final ExtFilterContext context) {

        // Keys read from the grid result are qfilter, description, orderby, entitykey,
        // filterfield, bizobject and billid.
        final Map<String, Object> qfilterMap = FilterGridUtils.getQFilter("pds_extfilter", context.getNumber());
        context.setQfilter((QFilter) qfilterMap.get("qfilter"));
        if (!StringUtils.isBlank(qfilterMap.get("description"))) {
            context.setDescription(new StringBuilder(qfilterMap.get("description").toString()));
        }
        // orderby defaults to the empty string, so callers can test its length without a null
        // check.
        context.setOrderBy(PdsCommonUtils.object2String(qfilterMap.get("orderby"), ""));
        if (null != qfilterMap.get("entitykey")) {
            context.setBaseDataType(qfilterMap.get("entitykey").toString());
        }
        // filterfield is stored in the parameter map, created here when absent, because
        // getFilterField reads it from there.
        if (!StringUtils.isBlank(qfilterMap.get("filterfield"))) {
            if (null == context.getParamMap()) {
                context.setParamMap(new HashMap<>(4));
            }
            context.getParamMap().put("filterfield", qfilterMap.get("filterfield"));
        }
        //加入字段关联条件
        if (null != qfilterMap.get("bizobject") && null != context.getProjectObj()) {
            final DynamicObject extFilterObj = BusinessDataServiceHelper.loadSingle(
                    PdsCommonUtils.object2Long(qfilterMap.get("billid")), "pds_extfilter");
            ExtFilterUtils.getFieldMatchQFilter(context, extFilterObj, context.getProjectObj());
        }
        final List<IExtFilterPlugin> extFilters = ExtFilterFactory.getInstance()
                .getExtFilterInstance("pds_extfilter", context.getNumber());
        if (null != extFilters && extFilters.size() > 0) {
            for (final IExtFilterPlugin extFilter : extFilters) {
                extFilter.buildQFilter(context);
            }
        }
        // A context not marked as succeeded has its filter cleared. getAllSchemes then returns
        // null, and the callers return 0, an empty list or nothing.
        if (!context.isSucced()) {
            context.setQfilter(null);
        }
    }

    public static DynamicObjectCollection getAllSchemes(final ExtFilterContext context) {

        // Returns null, never an empty collection, when the filter or the entity is missing or
        // when nothing matches.
        if (null == context.getQfilter() || null == context.getBaseDataType()) {
            return null;
        }
        final String orderBy = context.getOrderBy().length() > 0 ? context.getOrderBy() : "matchfield desc,number";
        final DynamicObjectCollection rows = QueryServiceHelper.query(context.getBaseDataType(),
                SchemeFilterUtils.getFilterField(context) + "," + "number" + "," + "matchfield",
                context.getQfilter().toArray(), orderBy);
        if (null == rows || rows.size() == 0) {
            return null;
        }
        return rows;
    }

    /**
     * Uses "id" unless the parameter map has a non-blank filterfield.
     */
    private static String getFilterField(final ExtFilterContext context) {

        final String idField = "id";
        if (null == context || null == context.getParamMap()) {
            return idField;
        }
        final Object filterField = context.getParamMap().get("filterfield");
        if (!StringUtils.isBlank(filterField)) {
            return SchemeFilterUtils.getFilterField(context.getParamMap().get("filterfield"));
        }
        return idField;
    }

    private static String getFilterField(final Object filterField) {

        // Appends ".id" unless the name already contains it: "supplier" gives "supplier.id", while
        // "supplier.id" stays as it is.
        final StringBuilder sb = new StringBuilder().append(filterField);
        if (sb.toString().contains(".id")) {
            return sb.toString();
        }
        return sb.append(".id").toString();
    }
}
