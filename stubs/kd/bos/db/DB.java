// Stand-in of the form platform: the in-memory store. One table an entity (entities that share a
// table name it in their metadata); a row is kept as its stored values by pk.
package kd.bos.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DB {

	private static final Map<String, Map<Object, Map<String, Object>>> TABLES = new HashMap<>();
	private static long lastId = 100000L;

	public static synchronized long genLongId(String table) {
		return ++lastId;
	}

	/** Stores a record: it and its entry rows get new pks where they have none; stored values that its type lacks stay. */
	public static synchronized void save(DynamicObject obj) {
		assignIds(obj);
		Map<String, Object> stored = obj.toStored();
		table(obj.getDynamicObjectType().getAlias()).merge(obj.getPkValue(), stored, (old, now) -> {
			old.putAll(now);
			return old;
		});
	}

	/** The stored record with this pk, read as the given type; null where there is none. */
	public static synchronized DynamicObject load(DynamicObjectType type, Object pk) {
		Map<String, Object> stored = table(type.getAlias()).get(DynamicProperty.toPk(pk));
		return stored == null ? null : DynamicObject.fromStored(type, stored);
	}

	/** Every stored record of the type's table, in the order they were first stored. */
	public static synchronized List<DynamicObject> loadAll(DynamicObjectType type) {
		List<DynamicObject> all = new ArrayList<>();
		for (Map<String, Object> stored : table(type.getAlias()).values()) {
			all.add(DynamicObject.fromStored(type, stored));
		}
		return all;
	}

	/** Removes the stored record of the type's table with this pk; whether there was one. */
	public static synchronized boolean delete(DynamicObjectType type, Object pk) {
		return table(type.getAlias()).remove(DynamicProperty.toPk(pk)) != null;
	}

	/** A copy of the whole store, which restore puts back. */
	@SuppressWarnings("unchecked")
	public static synchronized Map<String, Map<Object, Map<String, Object>>> snapshot() {
		return (Map<String, Map<Object, Map<String, Object>>>) deepCopy(TABLES);
	}

	public static synchronized void restore(Map<String, Map<Object, Map<String, Object>>> snapshot) {
		TABLES.clear();
		TABLES.putAll(snapshot);
	}

	private static Object deepCopy(Object value) {
		if (value instanceof Map) {
			Map<Object, Object> copy = new LinkedHashMap<>();
			((Map<?, ?>) value).forEach((k, v) -> copy.put(k, deepCopy(v)));
			return copy;
		}
		if (value instanceof List) {
			List<Object> copy = new ArrayList<>();
			((List<?>) value).forEach(v -> copy.add(deepCopy(v)));
			return copy;
		}
		return value;
	}

	/** Empties the store. */
	public static synchronized void clear() {
		TABLES.clear();
	}

	private static Map<Object, Map<String, Object>> table(String name) {
		return TABLES.computeIfAbsent(name, key -> new LinkedHashMap<>());
	}

	private static void assignIds(DynamicObject obj) {
		DynamicObjectType type = obj.getDynamicObjectType();
		if (obj.getPkValue() == null) {
			obj.set("id", genLongId(type.getAlias()));
		}
		for (DynamicProperty p : type.getProperties()) {
			if (p.isCollection()) {
				for (DynamicObject row : (DynamicObjectCollection) obj.get(p.getName())) {
					assignIds(row);
				}
			}
		}
	}
}
