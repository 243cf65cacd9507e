// Stand-in of the form platform: queries over the in-memory store. A query gives flat rows named
// by its select list ("customer.name", "expression as y"); a reference selected whole gives its
// pk. Where the select list reads an entry, there is a row for each entry row, and the filters on
// the entry test that row.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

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
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
		List<String> columns = DataSet.split(selectFields);
		String entry = null;
		for (String column : columns) {
			DynamicProperty p = type.getProperty(column.split("[.\\s(]")[0]);
			entry = p != null && p.isCollection() ? p.getName() : entry;
		}
		List<DynamicObject> found = new ArrayList<>();
		for (DynamicObject obj : DB.loadAll(type)) {
			for (DynamicObject one : entry == null ? Collections.singletonList(obj) : perEntryRow(obj, entry)) {
				if (QFilter.testAll(filters, one)) {
					found.add(one);
				}
			}
		}
		if (orderBys != null && !orderBys.trim().isEmpty()) {
			found.sort(DataSet.comparator(orderBys.split(","), QueryServiceHelper::first));
		}
		DynamicObjectType rowType = new DynamicObjectType(entityName, entityName);
		for (String column : columns) {
			String[] parts = column.split("(?i)\\s+as\\s+");
			rowType.addProperty(new DynamicProperty(parts[parts.length - 1].trim(), "raw", null, null));
		}
		DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
		for (DynamicObject obj : found) {
			DynamicObject row = new DynamicObject(rowType);
			for (String column : columns) {
				String[] parts = column.split("(?i)\\s+as\\s+");
				row.set(parts[parts.length - 1].trim(), DataSet.eval(parts[0], path -> first(obj, path)));
			}
			rows.add(row);
		}
		return rows;
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return !query(entityName, "id", filters).isEmpty();
	}

	/** Whether a record of the entity with this pk is stored. */
	public static boolean exists(String entityName, Object pk) {
		return exists(entityName, new QFilter("id", "=", pk).toArray());
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
		List<Map<String, Object>> rows = new ArrayList<>();
		query(entityName, selectFields, filters, orderBys).forEach(row -> rows.add(row.toStored()));
		return new DataSet(rows);
	}

	/** The record once for each row of the entry, holding that row alone (or no row where the entry is empty). */
	private static List<DynamicObject> perEntryRow(DynamicObject obj, String entry) {
		List<DynamicObject> result = new ArrayList<>();
		List<DynamicObject> entryRows = new ArrayList<>((DynamicObjectCollection) obj.get(entry));
		for (DynamicObject entryRow : entryRows.isEmpty() ? Collections.singletonList((DynamicObject) null) : entryRows) {
			DynamicObject one = DynamicObject.fromStored(obj.getDynamicObjectType(), obj.toStored());
			DynamicObjectCollection own = (DynamicObjectCollection) one.get(entry);
			own.clear();
			if (entryRow != null) {
				own.add(entryRow);
			}
			result.add(one);
		}
		return result;
	}

	private static Object first(DynamicObject obj, String path) {
		List<Object> values = QFilter.values(obj, path);
		return values.isEmpty() ? null : values.get(0);
	}
}
