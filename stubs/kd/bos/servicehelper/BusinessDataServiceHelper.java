// Stand-in of the form platform: whole records of an entity, new or from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
	}

	/** The stored record of the entity with this pk, whole; null where there is none. */
	public static DynamicObject loadSingle(Object pk, String entityName) {
		return DB.load(EntityMetadataCache.getDataEntityType(entityName), pk);
	}

	/** As loadSingle(pk, entityName): the record is read whole whatever the fields asked for. */
	public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
		// Unlike here, the platform reads only the fields named, so a field outside selectFields
		// is not there on its record.
		return loadSingle(pk, entityName);
	}

	/** The first stored record of the entity that the filters let through; null where there is none. */
	public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
		DynamicObject[] found = load(entityName, selectFields, filters);
		return found.length == 0 ? null : found[0];
	}

	/** The stored record of the type with this pk; null where there is none. */
	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		return DB.load(type, pk);
	}

	/** As load(entityName, selectFields, filters), in the order given and at most top of them. */
	public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
		return loadFromCache(entityName, selectFields, filters, orderBys).values().stream().limit(top).toArray(DynamicObject[]::new);
	}

	/** The stored records of the type with these pks, in the order of the pks. */
	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		List<DynamicObject> found = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject obj = DB.load(type, pk);
			if (obj != null) {
				found.add(obj);
			}
		}
		return found.toArray(new DynamicObject[0]);
	}

	/** The stored records of the entity with these pks, by pk. */
	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
		Map<Object, DynamicObject> found = new LinkedHashMap<>();
		for (DynamicObject obj : load(pks, EntityMetadataCache.getDataEntityType(entityName))) {
			found.put(obj.getPkValue(), obj);
		}
		return found;
	}

	/** The stored records of the entity that the filters let through, whole, by pk. */
	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
		return loadFromCache(entityName, selectFields, filters, null);
	}

	/** As loadFromCache, in the order given ("field [desc], ..."; none or empty keeps the stored order). */
	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters, String orderBys) {
		List<DynamicObject> found = new ArrayList<>(Arrays.asList(load(entityName, selectFields, filters)));
		if (orderBys != null && !orderBys.trim().isEmpty()) {
			found.sort(DataSet.comparator(orderBys.split(","), (obj, path) -> obj.get(path)));
		}
		Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
		found.forEach(obj -> byPk.put(obj.getPkValue(), obj));
		return byPk;
	}

	/** Reads the records' references from the store into them. */
	public static void loadRefence(Object[] objs, DynamicObjectType type) {
		for (Object obj : objs) {
			for (DynamicProperty p : type.getProperties()) {
				if (p.isRef()) {
					((DynamicObject) obj).set(p.getName(), ((DynamicObject) obj).get(p.getName()));
				}
			}
		}
	}

	/**
	 * This keeps no cache, unlike the platform; each call reads the store, so it sees the latest
	 * save.
	 */
	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
		return loadSingle(entityName, null, filters);
	}

	/** The stored records of the entity that the filters let through, whole whatever the fields asked for. */
	public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
		List<DynamicObject> found = new ArrayList<>();
		for (DynamicObject obj : DB.loadAll(EntityMetadataCache.getDataEntityType(entityName))) {
			if (QFilter.testAll(filters, obj)) {
				found.add(obj);
			}
		}
		return found.toArray(new DynamicObject[0]);
	}
}
