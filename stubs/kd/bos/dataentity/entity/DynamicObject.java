// Stand-in of the form platform: a record. Values are kept by property name without regard to
// case; get("a.b") follows references, "x_id" gives a reference's pk, and a reference kept as a
// pk is read from the store when it is got; "entry.field" is the field of an entry's first row (as a
// list row shows it).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;

public class DynamicObject {

	private final DynamicObjectType type;
	private final Map<String, Object> values = new HashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		for (DynamicProperty p : type.getProperties()) {
			values.put(p.getName().toLowerCase(), p.getDefaultValue());
		}
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public Object getPkValue() {
		return values.get("id");
	}

	public Object get(String name) {
		String key = name.toLowerCase();
		DynamicProperty p = type.getProperty(key);
		if (p != null) {
			Object value = values.get(key);
			if (p.isRef() && value != null && !(value instanceof DynamicObject)) {
				return DB.load(EntityMetadataCache.getDataEntityType(p.getRefEntity()), value);
			}
			return value;
		}
		if (key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) != null) {
			return DynamicProperty.toPk(values.get(key.substring(0, key.length() - 3)));
		}
		if (key.endsWith(".id") && type.getProperty(key.substring(0, key.length() - 3)) != null) {
			return get(key.substring(0, key.length() - 3) + "_id");
		}
		int dot = key.indexOf('.');
		if (dot > 0 && type.getProperty(key.substring(0, dot)) != null) {
			Object head = get(key.substring(0, dot));
			if (head instanceof DynamicObjectCollection) {
				head = ((DynamicObjectCollection) head).isEmpty() ? null : ((DynamicObjectCollection) head).get(0);
			}
			return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
		}
		throw new IllegalArgumentException(type.getName() + " has no property " + name);
	}

	/** The value of the type's property at this index. */
	public Object get(int index) {
		return get(type.getProperties().get(index).getName());
	}

	public void set(String name, Object value) {
		String key = name.toLowerCase();
		if (type.getProperty(key) == null && key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) != null) {
			set(key.substring(0, key.length() - 3), value);
			return;
		}
		DynamicProperty p = type.getProperty(name);
		int dot = key.indexOf('.');
		if (p == null && dot > 0 && type.getProperty(key.substring(0, dot)) != null && type.getProperty(key.substring(0, dot)).isCollection()) {
			DynamicObjectCollection rows = getDynamicObjectCollection(key.substring(0, dot));
			(rows.isEmpty() ? rows.addNew() : rows.get(0)).set(key.substring(dot + 1), value);
			return;
		}
		if (p == null) {
			throw new IllegalArgumentException(type.getName() + " has no property " + name);
		}
		values.put(name.toLowerCase(), p.convert(value));
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public BigDecimal getBigDecimal(String name) {
		return (BigDecimal) get(name);
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	public long getLong(String name) {
		Object value = get(name);
		return value == null ? 0L : ((Number) value).longValue();
	}

	public int getInt(String name) {
		Object value = get(name);
		return value == null ? 0 : ((Number) value).intValue();
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	/** The values as the store keeps them: references as pks, entries as lists of rows. */
	public Map<String, Object> toStored() {
		Map<String, Object> stored = new LinkedHashMap<>();
		for (DynamicProperty p : type.getProperties()) {
			Object value = values.get(p.getName().toLowerCase());
			if (p.isDbIgnore()) {
				continue;
			} else if (p.isCollection()) {
				List<Map<String, Object>> rows = new ArrayList<>();
				for (DynamicObject row : (DynamicObjectCollection) value) {
					rows.add(row.toStored());
				}
				value = rows;
			} else if (p.isRef()) {
				value = DynamicProperty.toPk(value);
			}
			stored.put(p.getName().toLowerCase(), value);
		}
		return stored;
	}

	/** A record of the given type from stored values; values the type has no property for are left out. */
	@SuppressWarnings("unchecked")
	public static DynamicObject fromStored(DynamicObjectType type, Map<String, Object> stored) {
		DynamicObject obj = new DynamicObject(type);
		for (DynamicProperty p : type.getProperties()) {
			String key = p.getName().toLowerCase();
			if (!stored.containsKey(key)) {
				continue;
			}
			if (p.isCollection()) {
				DynamicObjectCollection rows = (DynamicObjectCollection) obj.values.get(key);
				for (Map<String, Object> row : (List<Map<String, Object>>) stored.get(key)) {
					rows.add(fromStored(p.getItemType(), row));
				}
			} else {
				obj.values.put(key, stored.get(key));
			}
		}
		return obj;
	}
}
