/*
 * Builds query filters for scheme lookups from two sources: configured filter schemes
 * ("pds_extfilter" records) and plugins registered for an entity and number. getExtQFilters ANDs
 * the scheme grid filter with the filter that the plugins build on a shared ExtFilterContext.
 * getFieldMatchQFilter turns a scheme's enabled field-relation rows and a value object into one
 * ANDed filter plus a readable description, collected in a two-key map and then merged into the
 * context. The context getters resolve the source type and the source flow, preferring explicit
 * parameters over the project object. Property name and type maps for the scheme form are cached
 * per page as JSON.
 */
package kd.scm.pds.common.extfilter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;

import org.apache.commons.lang3.StringUtils;

public class ExtFilterUtils {

    /**
     * 获取单据类型查询方案匹配的字段
     */
    public static Set<String> getFilterFields(final String number) {

        // A scheme matches either by its own number or by its base data number, and only audited,
        // enabled schemes count. The selected field ids from every matching row are merged into
        // one set, so the same field from several schemes appears once.
        final QFilter qFilter = new QFilter("number", "=", number).or("basedata.number", "=", number);
        qFilter.and("status", "=", BillStatusEnum.AUDIT.getVal());
        qFilter.and("enable", "=", "1");
        final DynamicObjectCollection rows = QueryServiceHelper.query("pds_extfilter",
                "entryselect.fieldid", qFilter.toArray());
        // Returns null rather than an empty set when no scheme matches, so callers must null-check
        // the result.
        if (rows == null || rows.size() == 0) {
            return null;
        }
        return rows.stream().map(row -> row.getString("entryselect.fieldid"))
                .collect(Collectors.toSet());
    }


    /**
     * 获取查询方案匹配字段个数
     */
    public static int getMatchFields(final IFormView view, final String number) {

        int count = 0;
        final Set<String> fieldSet = ExtFilterUtils.getFilterFields(number);
        // A field counts only if the form holds a real value; null, the empty string, the string
        // "0" and empty multi-select collections are skipped. For example, fields {a,b,c} with
        // a="0", b an empty collection and c holding a base data object give 1.
        if (fieldSet != null && fieldSet.size() != 0) {
            for (final String field : fieldSet) {
                final Object obj = view.getModel().getValue(field);
                if (Objects.isNull(obj) || String.valueOf(obj).equals("")
                        || String.valueOf(obj).equals("0")) {
                    continue;
                }
                if (obj instanceof DynamicObjectCollection
                        && ((DynamicObjectCollection) obj).size() == 0) {
                    continue;
                }
                count++;
            }
            return count;
        }
        return count;
    }

    /**
     * 根据插件构建过滤条件
     */
    public static QFilter getExtFilterByPlugin(final String entityName, final String number,
            final IFormView view, Map<String, Object> paramMap) {

        final ExtFilterContext context = new ExtFilterContext();
        // A null map is replaced so that entityname and number can always be added. A map passed
        // in by the caller is changed in place, so these two keys overwrite any existing entries.
        if (null == paramMap) {
            paramMap = new HashMap<>(4);
        }
        paramMap.put("entityname", entityName);
        paramMap.put("number", number);
        context.setParamMap(paramMap);
        context.setView(view);
        // Each plugin found for the entity and number runs in turn on the same context and may set
        // or extend its filter. With no plugins, the method returns whatever filter the new
        // context holds.
        final List<IExtFilterPlugin> extFilters = ExtFilterFactory.getInstance()
                .getExtFilterInstance(entityName, number);
        if (null != extFilters && extFilters.size() > 0) {
            for (final IExtFilterPlugin extFilter : extFilters) {
                extFilter.buildQFilter(context);
            }
        }
        return context.getQfilter();
    }

    /**
     * 获取多个查询方案的的过滤条件
     */
    public static QFilter getExtQFilters(final String entityName, final String number,
            final IFormView view, final Map<String, Object> paramMap) {

        QFilter qFilter = null;
        // The grid filter comes from the map's "qfilter" entry. The plugin filter is ANDed onto it
        // in place, or used alone when the grid gives none, so the result is null only when both
        // are absent.
        final Map<String, Object> qFilterMap = FilterGridUtils.getQFilter(entityName, number);
        if (!Objects.isNull(qFilterMap.get("qfilter"))) {
            qFilter = (QFilter) qFilterMap.get("qfilter");
        }
        final QFilter plugQFilter = ExtFilterUtils.getExtFilterByPlugin(entityName, number, view,
                paramMap);
        if (plugQFilter != null) {
            if (qFilter == null) {
                qFilter = plugQFilter;
            } else {
                qFilter.and(plugQFilter);
            }
        }
        return qFilter;
    }

    /**
     * 根据方案的字段关系和取值对象构建过滤条件
     * 返回结果包含<"qfilter":QFilter,"description":StringBuilder>
     */
    private static Map<String, Object> getFieldMatchQFilter(final DynamicObject schemeObj,
            final DynamicObject valueObj) {

        // Returns null for missing inputs or for a scheme without field rows. Otherwise the map
        // always holds both keys, with null values when no row produced a condition.
        if (null == schemeObj || null == valueObj) {
            return null;
        }
        final DynamicObjectCollection rows = schemeObj
                .getDynamicObjectCollection("entryentity_field");
        if (rows.size() == 0) {
            return null;
        }
        final Map<String, Object> qfilterMap = new HashMap<>(2);
        qfilterMap.put("qfilter", null);
        qfilterMap.put("description", null);
        for (final DynamicObject row : rows) {
            // Disabled rows are skipped here, so every row passed to buildQFilter is enabled.
            if (!row.getBoolean("fieldenable")) {
                continue;
            }
            buildQFilter(schemeObj, valueObj, row, qfilterMap);
        }
        return qfilterMap;
    }

    /**
     * Adds one condition for a field-relation row to the shared map: the filter is ANDed onto
     * "qfilter", and a phrase starting with an "and" label is appended to "description". A row
     * missing its query field, value field or match type, or whose value resolves to nothing,
     * leaves the map unchanged.
     */
    private static void buildQFilter(final DynamicObject schemeObj, final DynamicObject valueObj,
            final DynamicObject row, final Map<String, Object> qfilterMap) {

        String queryField = row.getString("queryfield");
        final String queryFieldType = row.getString("queryfieldtype");
        final String queryFieldName = row.getString("queryfieldname");
        final String valueField = row.getString("valuefield");
        final String valueFieldType = row.getString("valuefieldtype");
        String matchType = row.getString("matchtype");
        if (StringUtils.isBlank(queryField) || StringUtils.isBlank(valueField)
                || StringUtils.isBlank(matchType)) {
            return;
        }
        // Multi-select base data is filtered on its fbasedataid sub-field; for example, "supplier"
        // becomes "supplier.fbasedataid".
        if (queryFieldType.equals("MulBasedataEdit")) {
            queryField = queryField + "." + "fbasedataid";
        }
        //判断用于货对值类型
        if (valueFieldType.equals("BasedataEdit") || valueObj.get(valueField) instanceof DynamicObject) {
            matchType = "=";
        }
        // A multi-valued source yields a set of ids, so the operator must be set-based. "=",
        // "match" and "exists" become "in"; any other type except "in" and "not in" becomes "not
        // in", so "<>" turns into "not in".
        if (valueFieldType.equals("MulBasedataEdit") || valueObj.get(valueField) instanceof DynamicObjectCollection) {
            if (!matchType.equals("in") && !matchType.equals("not in")) {
                if (matchType.equals("=") || matchType.equals("match") || matchType.equals("exists")) {
                    matchType = "in";
                } else {
                    matchType = "not in";
                }
            }
        }
        // Stops when the value object lacks the field or the value is empty; such a row adds
        // neither a filter nor a description.
        final Map<String, Object> valueMap = getConditionValue(valueObj, valueField, valueFieldType);
        if (null == valueMap || null == valueMap.get("value")) {
            return;
        }
        QFilter qfilters = null;
        if (qfilterMap.get("qfilter") != null) {
            qfilters = (QFilter) qfilterMap.get("qfilter");
        }
        final Object value = valueMap.get("value");
        final QFilter qfilter = new QFilter(queryField, matchType, value);
        // Only enabled rows reach this point, so each condition also admits records whose query
        // field is unset. Unset means null for multi-select fields, id 0 for base data, and null,
        // "" or " " for other fields.
        if (row.getBoolean("fieldenable")) {
            if (queryFieldType.equals("MulBasedataEdit")) {
                qfilter.or(queryField, "is null", 0L);
            } else if (queryFieldType.equals("BasedataEdit")) {
                qfilter.or(queryField, "=", 0L);
            } else {
                qfilter.or(queryField, "is null", "").or(queryField, "=", "").or(queryField, "=", " ");
            }
        }
        // Conditions from later rows are ANDed into the first filter object, which stays the one
        // stored in the map.
        if (null != qfilters) {
            qfilters.and(qfilter);
        } else {
            qfilters = qfilter;
        }
        if (null != qfilters) {
            qfilterMap.put("qfilter", qfilters);
        }
        StringBuilder descriptions = null;
        if (qfilterMap.get("description") != null) {
            descriptions = (StringBuilder) qfilterMap.get("description");
        }
        final String matchTypeName = ExtFilterUtils.getMatchTypeName(matchType);
        final Object descriptionValue = valueMap.get("description");
        // Each phrase starts with the localized " and " label, so the joined description starts
        // with it too. A phrase has the form: label, field name, operator name, value description.
        final StringBuilder description = new StringBuilder()
                .append(ResManager.loadKDString(" 并且 ", "ExtFilterUtils_0", "scm-pds-common",
                        new Object[0]))
                .append(queryFieldName).append(' ').append(matchTypeName).append(' ')
                .append(descriptionValue);
        if (null != descriptions) {
            descriptions.append(description);
        } else {
            descriptions = description;
        }
        if (null != descriptions) {
            qfilterMap.put("description", descriptions);
        }
    }

    /**
     * 获取匹配类型名称
     */
    private static String getMatchTypeName(final String matchType) {

        // Only "=", "in" and the like-style types get localized names. Any other type, such as
        // "not in", is shown as the raw operator string.
        String matchTypeName = matchType;
        switch (matchType) {
            case "=":
                matchTypeName = ResManager.loadKDString(" 等于 ", "ExtFilterUtils_1", "scm-pds-common",
                        new Object[0]);
                break;
            case "in":
                matchTypeName = ResManager.loadKDString(" 包括 ", "ExtFilterUtils_2", "scm-pds-common",
                        new Object[0]);
                break;
            case "match":
            case "ftlike":
            case "like":
                matchTypeName = ResManager.loadKDString(" 匹配 ", "ExtFilterUtils_3", "scm-pds-common",
                        new Object[0]);
                break;

        }
        return matchTypeName;
    }

    /**
     * 交易对象中获取条件值
     * 包括<"value":value,"description":name>
     */
    private static Map<String, Object> getConditionValue(final DynamicObject valueObj,
                                                         final String valueField, final String valueFieldType) {

        final Map<String, Object> valueMap = new HashMap<>(2);
        Object value = null;
        // If the value object's type has no such field, get throws. That case, like a null or
        // empty value, returns an empty map, and the caller then skips the row.
        try {
            value = valueObj.get(valueField);
        } catch (final Exception e) {
            return valueMap;
        }
        if (null == value || value.toString().length() == 0) {
            return valueMap;
        }
        // Base data is reduced to its primary key. Its name becomes the description when it can be
        // read; otherwise the description stays absent.
        if (valueFieldType.equals("BasedataEdit") || valueObj.get(valueField) instanceof DynamicObject) {
            valueMap.put("value", SrmCommonUtil.getPkValue((DynamicObject) value));
            try {
                valueMap.put("description", ((DynamicObject) value).getString("name"));
            } catch (final Exception e) {
                //Nothing to do
            }
            return valueMap;
        }
        // For multi-select data the value is the set of selected base data ids, and the
        // description joins the selected names. With no ids the map stays empty.
        if (valueFieldType.equals("MulBasedataEdit") || valueObj.get(valueField) instanceof DynamicObjectCollection) {
            final Set<Long> valueSet = MultiBasedataUtils.getBasedataIdSet(valueObj, valueField);
            if (valueSet.size() > 0) {
                valueMap.put("value", valueSet);
                final List<String> selectNames = ((DynamicObjectCollection) valueObj.get(valueField)).stream()
                        .map(row -> row.getString("fbasedataid.name")).collect(Collectors.toList());
                final String description = PdsQFilterHelper.buildNames(selectNames);
                valueMap.put("description", description);
            }
            return valueMap;
        }
        // Plain values serve unchanged as both the condition value and the description.
        valueMap.put("value", value);
        valueMap.put("description", value);
        return valueMap;
    }

    /**
     * 字段关联条件
     */
    public static void getFieldMatchQFilter(final ExtFilterContext context,
            final DynamicObject schemeObj, final DynamicObject valueObj) {

        // The row-derived filter is ANDed into the context's filter, or set when the context has
        // none. The new description is appended to an existing non-empty one; otherwise it
        // replaces it.
        final Map<String, Object> fieldQFilterMap = ExtFilterUtils.getFieldMatchQFilter(schemeObj,
                valueObj);
        if (null == fieldQFilterMap || null == fieldQFilterMap.get("qfilter")) {
            return;
        }
        final QFilter qfilter = context.getQfilter();
        if (null == qfilter) {
            context.setQfilter((QFilter) fieldQFilterMap.get("qfilter"));
        } else {
            context.setQfilter(qfilter.and((QFilter) fieldQFilterMap.get("qfilter")));
        }
        final StringBuilder sb = context.getDescription();
        if (null != sb && sb.length() != 0) {
            final Object description = fieldQFilterMap.get("description");
            if (null != description) {
                context.setDescription(sb.append(new StringBuilder(description.toString())));
            }
        } else {
            context.setDescription(new StringBuilder(fieldQFilterMap.get("description").toString()));
        }
    }

    /**
     * 选择查询方案后，属性的显示/隐藏
     */
    public static void setProperiesVisibleByScheme(final long schemeId, final String entityName,
            final IFormView view,
            final Boolean isVisible) {

        // Does nothing when no record with this id exists in the given entity.
        if (!QueryServiceHelper.exists(entityName, schemeId)) {
            return;
        }
        // Collects fields from enabled display rows (the multi-select displayfields values) and
        // from enabled field-relation rows (valuefield). The set drops duplicates, so each field
        // is shown or hidden once.
        final Set<String> fields = new HashSet<>(16);
        final DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(schemeId, entityName);
        DynamicObjectCollection rows = schemeObj.getDynamicObjectCollection("entryentity");
        if (rows.size() > 0) {
            final List<DynamicObject> displayRows = rows.stream()
                    .filter(e -> e.getBoolean("entryenable") && !StringUtils.isEmpty(e.getString("displayfields")))
                    .collect(Collectors.toList());
            for (final DynamicObject row : displayRows) {
                fields.addAll(PdsCommonUtils.getMulComboFieldValue(row, "displayfields"));
            }
        }
        rows = schemeObj.getDynamicObjectCollection("entryentity_field");
        if (rows.size() > 0) {
            final List<DynamicObject> fieldRows = rows.stream()
                    .filter(e -> e.getBoolean("fieldenable") && !StringUtils.isEmpty(e.getString("valuefield")))
                    .collect(Collectors.toList());
            for (final DynamicObject row : fieldRows) {
                final String field = row.getString("valuefield");
                if (null != field && field.length() > 0) {
                    fields.add(field);
                }
            }
        }
        for (final String field : fields) {
            view.setVisible(isVisible, new String[] {field});
        }
    }

    /**
     * 设置属性类型
     */
    public static void setPropertyType(final IFormView view, final String entityName,
            final Object newValue,
            final String fieldName, final int index) {

        // An empty selection clears the target field. For queryfieldtype it also clears
        // queryfieldname in the same row.
        if (null == newValue || newValue.toString().length() == 0) {
            view.getModel().setValue(fieldName, null, index);
            if (fieldName.equals("queryfieldtype")) {
                view.getModel().setValue("queryfieldname", null, index);
            }
            return;
        }
        // Looks up the selected property key in the cached type map. For queryfieldtype it also
        // fills queryfieldname at the same row index from the "pro" map, so one selection sets
        // both the type and the display name.
        final Map<String, String> proTypeMap = getProMapFromPageCache(view, entityName, "protype");
        view.getModel().setValue(fieldName, proTypeMap.get(newValue.toString()), index);
        if (fieldName.equals("queryfieldtype")) {
            final Map<String, String> proMap = getProMapFromPageCache(view, entityName, "pro");
            view.getModel().setValue("queryfieldname", proMap.get(newValue.toString()), index);
        }
    }

    private static Map<String, String> getProMapFromPageCache(final IFormView view,
            final String entityName,
            final String type) {

        // The cache key is the entity name, "_" and the type. The first call on a page builds the
        // map from metadata and stores it as JSON; later calls on that page deserialize the stored
        // copy instead of reading metadata again.
        Map<String, String> proMap = new HashMap<>();
        final String key = entityName + '_' + type;
        final String proMapString = view.getPageCache().get(key);
        if (null != proMapString) {
            proMap = SerializationUtils.fromJsonString(proMapString, proMap.getClass());
        } else {
            if (type.equals("pro")) {
                proMap = PdsMetadataUtil.getProMap(entityName, true);
            } else {
                proMap = PdsMetadataUtil.getProTypeMap(entityName, true);
            }
            view.getPageCache().put(key, SerializationUtils.toJsonString(proMap));
        }
        return proMap;
    }

    /**
     * 从上下文获取参数
     */
    @SuppressWarnings("unchecked")
    public static <T> T getParamValueFromContext(final ExtFilterContext context, final String key) {

        // Returns null for a missing map or key. Because the cast is unchecked, a value of the
        // wrong type fails only where the caller assigns it.
        final Map<String, Object> paramMap = context.getParamMap();
        if (null == paramMap) {
            return null;
        }
        final Object obj = paramMap.get(key);
        if (null == obj) {
            return null;
        }
        return (T) obj;
    }

    /**
     * 从上下文获取项目对象
     */
    public static DynamicObject getProjectObjFromContext(final ExtFilterContext context) {

        // The context's own project object takes precedence; the "project" parameter is only a
        // fallback.
        DynamicObject projectObj = context.getProjectObj();
        if (null == projectObj) {
            projectObj = getParamValueFromContext(context, "project");
        }
        return projectObj;
    }

    /**
     * 从上下文获取寻源类型id
     */
    public static long getSourceTypeIdFromContext(final ExtFilterContext context) {
        //如果传入的寻源类型参数有效，则使用传入者
        long sourceTypeId = PdsCommonUtils.object2Long(getParamValueFromContext(context, "sourcetype"));
        // Only a positive id counts as passed in.
        if (sourceTypeId > 0) {
            return sourceTypeId;
        }
        //否则，从项目或关联项目的单据中获取寻源类型
        final DynamicObject projectObj = getProjectObjFromContext(context);
        if (null == projectObj) {
            return 0;
        }
        try {
            // Bills other than the project itself reach the source type through their project
            // field. Exceptions from a missing field are swallowed, which leaves the value from
            // the parameter lookup.
            if (PdsCommonUtils.isNotProjectBill(projectObj.getDataEntityType().getName())) {
                sourceTypeId = SrmCommonUtil.getPkValue(projectObj.getDynamicObject("project.sourcetype"));
            } else {
                sourceTypeId = SrmCommonUtil.getPkValue(projectObj.getDynamicObject("sourcetype"));
            }
        } catch (final Exception e) {
            //Nothing to do
        }
        return sourceTypeId;
    }

    /**
     * 从上下文获取寻源流程id
     */
    public static long getSourceFlowIdFromContext(final ExtFilterContext context) {
        //如果传入的寻源流程参数有效，则使用传入者
        long sourceFlowId = PdsCommonUtils.object2Long(getParamValueFromContext(context, "srctype"));
        // Same resolution as the source type: a positive "srctype" parameter wins, then the
        // project, then the bill's project reference.
        if (sourceFlowId > 0) {
            return sourceFlowId;
        }
        //否则，从项目或关联项目的单据中获取寻源流程
        final DynamicObject projectObj = getProjectObjFromContext(context);
        if (null == projectObj) {
            return 0;
        }
        try {
            if (PdsCommonUtils.isNotProjectBill(projectObj.getDataEntityType().getName())) {
                sourceFlowId = SrmCommonUtil.getPkValue(projectObj.getDynamicObject("project.srctype"));
            } else {
                sourceFlowId = SrmCommonUtil.getPkValue(projectObj.getDynamicObject("srctype"));
            }
        } catch (final Exception e) {
            //Nothing to do
        }
        return sourceFlowId;
    }


}
