// Stand-in of the form platform: queries over the in-memory store. A query gives flat rows named
// by its select list ("customer.name", "x as y"); a reference selected whole gives its pk.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
		List<DynamicObject> found = new ArrayList<>();
		for (DynamicObject obj : DB.loadAll(EntityMetadataCache.getDataEntityType(entityName))) {
			if (QFilter.testAll(filters, obj)) {
				found.add(obj);
			}
		}
		if (orderBys != null && !orderBys.trim().isEmpty()) {
			found.sort(orderBy(orderBys));
		}
		List<String[]> columns = new ArrayList<>();
		DynamicObjectType rowType = new DynamicObjectType(entityName, entityName);
		for (String field : selectFields.split(",")) {
			String[] column = field.trim().split("(?i)\\s+as\\s+");
			columns.add(new String[] { column[0], column[column.length - 1] });
			rowType.addProperty(new DynamicProperty(column[column.length - 1], "raw", null, null));
		}
		DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
		for (DynamicObject obj : found) {
			DynamicObject row = new DynamicObject(rowType);
			for (String[] column : columns) {
				List<Object> values = QFilter.values(obj, column[0]);
				row.set(column[1], values.isEmpty() ? null : values.get(0));
			}
			rows.add(row);
		}
		return rows;
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return new DataSet(query(entityName, selectFields, filters, orderBys));
	}

	private static Comparator<DynamicObject> orderBy(String orderBys) {
		Comparator<DynamicObject> order = (a, b) -> 0;
		for (String item : orderBys.split(",")) {
			String[] parts = item.trim().split("\\s+");
			Comparator<DynamicObject> one = Comparator.comparing(obj -> first(obj, parts[0]), QFilter::compare);
			order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? one.reversed() : one);
		}
		return order;
	}

	private static Object first(DynamicObject obj, String path) {
		List<Object> values = QFilter.values(obj, path);
		return values.isEmpty() ? null : values.get(0);
	}
}
