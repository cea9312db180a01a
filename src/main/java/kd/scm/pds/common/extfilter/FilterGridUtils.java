/*
 * Turns the condition rows of a scheme into one QFilter, and-ed in row order, along with a
 * readable description and the scheme's other settings, all returned in one map. getSchemeFilter
 * picks the scheme by number, audited status and enabled flag, and ExtFilterFactory uses the same
 * method.
 */
package kd.scm.pds.common.extfilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 方案的过滤条件：条件存于方案的条件分录（entryentity_cond：字段、比较符、值），各条件并且
 */
public class FilterGridUtils {

	/**
	 * 返回 qfilter、description、orderby、entitykey、filterfield、bizobject、billid；没有方案时为空map
	 */
	public static Map<String, Object> getQFilter(String entityName, String number) {
		Map<String, Object> qfilterMap = new HashMap<>(8);
		// If several schemes share the number, only the first one loaded is used.
		DynamicObject[] schemes = BusinessDataServiceHelper.load(entityName, "id", getSchemeFilter(number).toArray());
		if (schemes.length == 0) {
			return qfilterMap;
		}
		DynamicObject scheme = schemes[0];
		QFilter qfilter = null;
		List<String> descriptions = new ArrayList<>();
		for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity_cond")) {
			String field = row.getString("condfield");
			String compare = row.getString("condcompare");
			String value = row.getString("condvalue");
			// A row without a field or a comparator is skipped and is also left out of the
			// description.
			if (StringUtils.isBlank(field) || StringUtils.isBlank(compare)) {
				continue;
			}
			// in、not in 的值以逗号分隔
			boolean isSet = "in".equals(compare.trim()) || "not in".equals(compare.trim());
			// For "in" with the value "A,B" the filter gets the list [A, B]. The pieces are not
			// trimmed, so "A, B" gives "A" and " B". The trimmed comparator decides the case, but
			// the untrimmed one is passed on.
			QFilter condition = new QFilter(field, compare, isSet ? Arrays.asList(value.split(",")) : value);
			// qfilter stays null when no row is usable, and the map then holds a null qfilter and
			// an empty description.
			qfilter = qfilter == null ? condition : qfilter.and(condition);
			descriptions.add(field + ' ' + compare + ' ' + value);
		}
		qfilterMap.put("qfilter", qfilter);
		// Conditions are joined with a localised "and" word, so two rows give something like "qty
		// > 1 并且 note = A".
		qfilterMap.put("description", String.join(
				ResManager.loadKDString(" 并且 ", "FilterGridUtils_0", "scm-pds-common"), descriptions));
		qfilterMap.put("orderby", scheme.getString("orderby"));
		qfilterMap.put("entitykey", scheme.getString("entitykey"));
		qfilterMap.put("filterfield", scheme.getString("filterfield"));
		qfilterMap.put("bizobject", scheme.getString("bizobject.number"));
		// billid is the primary key of the scheme.
		qfilterMap.put("billid", scheme.getPkValue());
		return qfilterMap;
	}

	/**
	 * 已审核、已启用且编码为 number 的方案
	 */
	static QFilter getSchemeFilter(String number) {
		return new QFilter("number", "=", number).and("status", "=", BillStatusEnum.AUDIT.getVal())
				.and("enable", "=", "1");
	}
}
