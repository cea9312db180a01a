// 宿主平台替身（stand-in for the host platform）：过滤条件，在内存中按从左到右的 and/or 求值
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class QFilter {

	private final String property;

	private final String cp;

	private final Object value;

	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		nests.add(new Object[] { Boolean.TRUE, filter });
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		nests.add(new Object[] { Boolean.FALSE, filter });
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	public boolean test(DynamicObject obj) {
		boolean result = false;
		// 路径取到多个值时，任一值满足即成立
		for (Object v : DataStore.resolve(obj, property)) {
			result = result || holds(v);
		}
		for (Object[] nest : nests) {
			if ((Boolean) nest[0]) {
				result = result && ((QFilter) nest[1]).test(obj);
			} else {
				result = result || ((QFilter) nest[1]).test(obj);
			}
		}
		return result;
	}

	private boolean holds(Object v) {
		switch (cp) {
		case "=":
			return compare(v, value) == 0;
		case "!=":
		case "<>":
			return compare(v, value) != 0;
		case ">":
			return v != null && compare(v, value) > 0;
		case ">=":
			return v != null && compare(v, value) >= 0;
		case "<":
			return v != null && compare(v, value) < 0;
		case "<=":
			return v != null && compare(v, value) <= 0;
		case "in":
			return contains(v);
		case "not in":
			return !contains(v);
		case "is null":
			return v == null;
		case "is not null":
			return v != null;
		case "like":
			return v != null && String.valueOf(v).matches(
					"\\Q" + String.valueOf(value).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q") + "\\E");
		case "match":
		case "ftlike":
			return v != null && String.valueOf(v).contains(String.valueOf(value));
		default:
			throw new IllegalArgumentException("unknown compare type " + cp);
		}
	}

	private boolean contains(Object v) {
		Collection<?> values = value instanceof Collection ? (Collection<?>) value
				: value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
		for (Object item : values) {
			if (compare(v, item) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 按类别比较：数字（及数字文本）按数值，"1"/"0" 与布尔，日期，其余按文本；基础资料比较其id
	 */
	public static int compare(Object a, Object b) {
		a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
		b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return Boolean.compare(toBoolean(a), toBoolean(b));
		}
		if (a instanceof Number || b instanceof Number) {
			BigDecimal x = toNumber(a);
			BigDecimal y = toNumber(b);
			if (x != null && y != null) {
				return x.compareTo(y);
			}
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	private static boolean toBoolean(Object v) {
		return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
	}

	private static BigDecimal toNumber(Object v) {
		try {
			return new BigDecimal(v.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
