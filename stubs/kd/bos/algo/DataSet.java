// Stand-in of the form platform: the rows of a query, with the few operations the callers use
// (orderBy, groupBy, select with the expressions CONCAT, YEAR, MONTH, DAYOFMONTH and TO_DATE).
package kd.bos.algo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;

public class DataSet implements Iterable<Row> {

	private final List<Map<String, Object>> rows;

	/** The rows, each its values by lower-case column name. */
	public DataSet(List<Map<String, Object>> rows) {
		this.rows = rows;
	}

	@Override
	public Iterator<Row> iterator() {
		List<Row> all = new ArrayList<>();
		rows.forEach(values -> all.add(new Row(values)));
		return all.iterator();
	}

	public DataSet orderBy(String[] fields) {
		List<Map<String, Object>> sorted = new ArrayList<>(rows);
		sorted.sort(comparator(fields, (row, name) -> row.get(name.toLowerCase())));
		return new DataSet(sorted);
	}

	/** The order of "field [asc|desc]" items, each field's value read through value. */
	public static <T> Comparator<T> comparator(String[] items, BiFunction<T, String, Object> value) {
		Comparator<T> order = (a, b) -> 0;
		for (String item : items) {
			String[] parts = item.trim().split("\\s+");
			Comparator<T> one = Comparator.comparing(t -> value.apply(t, parts[0]), QFilter::compare);
			order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? one.reversed() : one);
		}
		return order;
	}

	public GroupbyDataSet groupBy(String[] fields) {
		return new GroupbyDataSet(rows, fields);
	}

	/** Each row's values of the select list's columns ("expression as alias"). */
	public DataSet select(String selectFields) {
		List<Map<String, Object>> selected = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			Map<String, Object> values = new LinkedHashMap<>();
			for (String column : split(selectFields)) {
				String[] parts = column.split("(?i)\\s+as\\s+");
				values.put(parts[parts.length - 1].trim().toLowerCase(), eval(parts[0], name -> row.get(name.toLowerCase())));
			}
			selected.add(values);
		}
		return new DataSet(selected);
	}

	public void close() {
	}

	/** Splits a list at its commas that are outside brackets and quotes. */
	public static List<String> split(String list) {
		List<String> items = new ArrayList<>();
		int depth = 0;
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < list.length(); i++) {
			char c = list.charAt(i);
			quoted = c == '\'' ? !quoted : quoted;
			depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
			if (c == ',' && depth == 0 && !quoted) {
				items.add(list.substring(start, i).trim());
				start = i + 1;
			}
		}
		items.add(list.substring(start).trim());
		return items;
	}

	/** The value of an expression: a quoted text, a function of expressions, or a field read through field. */
	public static Object eval(String expression, Function<String, Object> field) {
		String e = expression.trim();
		int open = e.indexOf('(');
		if (e.startsWith("'")) {
			return e.substring(1, e.length() - 1);
		}
		if (open < 0 || !e.endsWith(")")) {
			return field.apply(e);
		}
		List<Object> args = new ArrayList<>();
		for (String arg : split(e.substring(open + 1, e.length() - 1))) {
			args.add(eval(arg, field));
		}
		String function = e.substring(0, open).trim().toUpperCase();
		Calendar cal = Calendar.getInstance();
		if (args.get(0) instanceof Date) {
			cal.setTime((Date) args.get(0));
		}
		switch (function) {
		case "CONCAT":
			return String.valueOf(args.get(0)) + args.get(1);
		case "YEAR":
			return cal.get(Calendar.YEAR);
		case "MONTH":
			return cal.get(Calendar.MONTH) + 1;
		case "DAYOFMONTH":
			return cal.get(Calendar.DAY_OF_MONTH);
		case "TO_DATE":
			try {
				return new SimpleDateFormat((String) args.get(1)).parse(String.valueOf(args.get(0)));
			} catch (ParseException ex) {
				throw new IllegalArgumentException(ex);
			}
		default:
			throw new IllegalArgumentException("unknown function " + function);
		}
	}
}
