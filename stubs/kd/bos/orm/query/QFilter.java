// Stand-in of the form platform: a query filter, "property operator value", joined to others by
// and/or (and/or change the filter they are called on). test() decides whether a record matches;
// a path through an entry matches when any row matches.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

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

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	public QFilter and(QFilter filter) {
		nests.add(new Object[] { "and", filter });
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public static QFilter isNotNull(String property) {
		return new QFilter(property, "is not null", null);
	}

	public QFilter or(QFilter filter) {
		nests.add(new Object[] { "or", filter });
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	/** The filter as text (JSON), which fromSerializedString reads back. */
	public String toSerializedString() {
		return toJson().toString();
	}

	public static QFilter fromSerializedString(String text) {
		return fromJson(JSONObject.fromObject(text));
	}

	private JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("property", property);
		json.put("cp", cp);
		json.put("value", value != null && (value instanceof Collection || value.getClass().isArray()) ? JSONArray.fromObject(candidates()) : value);
		JSONArray nested = new JSONArray();
		for (Object[] nest : nests) {
			nested.add(new Object[] { nest[0], ((QFilter) nest[1]).toJson() });
		}
		json.put("nests", nested);
		return json;
	}

	private static QFilter fromJson(JSONObject json) {
		Object value = json.opt("value");
		value = value instanceof JSONArray ? new ArrayList<Object>((JSONArray) value) : value instanceof JSONNull ? null : value;
		QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), value);
		for (Object nest : json.getJSONArray("nests")) {
			JSONArray pair = (JSONArray) nest;
			filter.nests.add(new Object[] { pair.getString(0), fromJson(pair.getJSONObject(1)) });
		}
		return filter;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/** Whether the record matches this filter and the filters joined to it, taken from left to right. */
	public boolean test(DynamicObject obj) {
		boolean result = testSelf(obj);
		for (Object[] nest : nests) {
			boolean other = ((QFilter) nest[1]).test(obj);
			result = "and".equals(nest[0]) ? result && other : result || other;
		}
		return result;
	}

	/** Whether the record matches every filter given; null filters are skipped. */
	public static boolean testAll(QFilter[] filters, DynamicObject obj) {
		for (QFilter filter : filters == null ? new QFilter[0] : filters) {
			if (filter != null && !filter.test(obj)) {
				return false;
			}
		}
		return true;
	}

	private boolean testSelf(DynamicObject obj) {
		for (Object actual : values(obj, property)) {
			if (matches(actual)) {
				return true;
			}
		}
		return false;
	}

	private boolean matches(Object actual) {
		switch (cp) {
		case "=":
			return value != null && (value instanceof Collection || value.getClass().isArray()) ? candidates().stream().anyMatch(v -> equal(actual, v))
					: equal(actual, value);
		case "!=":
		case "<>":
			return !equal(actual, value);
		case "like":
			return actual != null && actual.toString().matches("(?s)" + Pattern.quote(value.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
		case "is not null":
			return actual != null && !"".equals(actual);
		case "in":
			return candidates().stream().anyMatch(v -> equal(actual, v));
		case "not in":
			return candidates().stream().noneMatch(v -> equal(actual, v));
		default:
			int c = compare(actual, value);
			return ">".equals(cp) ? c > 0 : "<".equals(cp) ? c < 0 : ">=".equals(cp) ? c >= 0 : c <= 0;
		}
	}

	private Collection<?> candidates() {
		if (value instanceof Collection) {
			return (Collection<?>) value;
		}
		List<Object> items = new ArrayList<>();
		for (int i = 0; value != null && value.getClass().isArray() && i < Array.getLength(value); i++) {
			items.add(Array.get(value, i));
		}
		return value != null && value.getClass().isArray() ? items : Collections.singletonList(value);
	}

	/** The values at a property path of a record: a reference at the path's end gives its pk; an entry gives each row. */
	public static List<Object> values(DynamicObject obj, String path) {
		List<Object> current = Collections.singletonList(obj);
		String[] names = path.toLowerCase().split("\\.");
		if (obj.getDynamicObjectType().getProperty(path) != null) {
			names = new String[] { path };
		}
		for (int i = 0; i < names.length; i++) {
			boolean pkOfRef = false;
			List<Object> next = new ArrayList<>();
			for (Object o : current) {
				if (!(o instanceof DynamicObject)) {
					continue;
				}
				DynamicObject d = (DynamicObject) o;
				DynamicProperty p = d.getDynamicObjectType().getProperty(names[i]);
				pkOfRef = p != null && p.isRef() && (i == names.length - 1 || i == names.length - 2 && "id".equals(names[i + 1]));
				if (p == null) {
					continue;
				} else if (p.isCollection()) {
					next.addAll((Collection<?>) d.get(names[i]));
				} else {
					next.add(pkOfRef ? d.get(names[i] + "_id") : d.get(names[i]));
				}
			}
			current = next;
			i += pkOfRef ? 1 : 0;
		}
		return current;
	}

	private static boolean equal(Object a, Object b) {
		a = normalize(a);
		b = normalize(b);
		if (a == null || b == null) {
			return a == b || "".equals(a) || "".equals(b);
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return toBoolean(a) == toBoolean(b);
		}
		if (a instanceof BigDecimal || b instanceof BigDecimal) {
			BigDecimal x = toDecimal(a);
			BigDecimal y = toDecimal(b);
			return x != null && y != null && x.compareTo(y) == 0;
		}
		return a.equals(b) || a.toString().equals(b.toString());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(Object a, Object b) {
		a = normalize(a);
		b = normalize(b);
		if (a == null || b == null) {
			return a == b ? 0 : a == null ? -1 : 1;
		}
		if (a instanceof BigDecimal || b instanceof BigDecimal) {
			return toDecimal(a).compareTo(toDecimal(b));
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
	}

	private static Object normalize(Object v) {
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		return v instanceof Number && !(v instanceof BigDecimal) ? new BigDecimal(v.toString()) : v;
	}

	private static boolean toBoolean(Object v) {
		return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
	}

	private static BigDecimal toDecimal(Object v) {
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		try {
			return new BigDecimal(v.toString());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
