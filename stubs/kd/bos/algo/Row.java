// Stand-in of the form platform: a row of a DataSet, its values by column name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

public class Row {

	private final Map<String, Object> values;

	public Row(Map<String, Object> values) {
		this.values = values;
	}

	public Object get(String name) {
		return values.get(name.toLowerCase());
	}

	public BigDecimal getBigDecimal(String name) {
		Object value = get(name);
		return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}
}
