// Stand-in of the form platform: the rows of a DataSet grouped by some columns, with the
// aggregates asked for (count, sum); finish() gives a row a group.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

	private final Map<List<Object>, List<Map<String, Object>>> groups = new LinkedHashMap<>();
	private final String[] fields;
	private final Map<String, String> sums = new LinkedHashMap<>();
	private String countAlias;

	public GroupbyDataSet(List<Map<String, Object>> rows, String[] fields) {
		this.fields = fields;
		for (Map<String, Object> row : rows) {
			List<Object> key = new ArrayList<>();
			for (String field : fields) {
				key.add(row.get(field.toLowerCase()));
			}
			groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
		}
	}

	public GroupbyDataSet count(String alias) {
		countAlias = alias;
		return this;
	}

	public GroupbyDataSet sum(String field, String alias) {
		sums.put(alias.toLowerCase(), field.toLowerCase());
		return this;
	}

	public DataSet finish() {
		List<Map<String, Object>> rows = new ArrayList<>();
		groups.forEach((key, members) -> {
			Map<String, Object> row = new LinkedHashMap<>();
			for (int i = 0; i < fields.length; i++) {
				row.put(fields[i].toLowerCase(), key.get(i));
			}
			if (countAlias != null) {
				row.put(countAlias.toLowerCase(), members.size());
			}
			sums.forEach((alias, field) -> {
				BigDecimal total = BigDecimal.ZERO;
				for (Map<String, Object> member : members) {
					Object value = member.get(field);
					total = value == null ? total : total.add(new BigDecimal(value.toString()));
				}
				row.put(alias, total);
			});
			rows.add(row);
		});
		return new DataSet(rows);
	}
}
