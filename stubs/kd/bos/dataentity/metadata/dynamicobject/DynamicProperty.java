// Stand-in of the form platform: a property of a record type, with the type of its values
// (text, decimal, integer, long, boolean, date, combo, a referenced entity, an entry or mulbasedata).
// A text field that holds nothing reads as an empty text, not null.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

	private String name;
	private final String kind;
	private final String refEntity;
	private final DynamicObjectType itemType;
	private Object defaultValue;
	private boolean dbIgnore;

	/** kind is a plain type name; refEntity names the entity of a reference; itemType is an entry's row type. */
	public DynamicProperty(String name, String kind, String refEntity, DynamicObjectType itemType) {
		this.name = name;
		this.kind = kind;
		this.refEntity = refEntity;
		this.itemType = itemType;
	}

	@Override
	public String getName() {
		return name;
	}

	/** This property's value on a record. */
	public Object getValue(Object dataEntity) {
		return ((DynamicObject) dataEntity).get(name);
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Whether the store leaves this property out. */
	public boolean isDbIgnore() {
		return dbIgnore;
	}

	public void setDbIgnore(boolean dbIgnore) {
		this.dbIgnore = dbIgnore;
	}

	public String getKind() {
		return kind;
	}

	public String getRefEntity() {
		return refEntity;
	}

	public DynamicObjectType getItemType() {
		return itemType;
	}

	public boolean isRef() {
		return refEntity != null;
	}

	public boolean isCollection() {
		return itemType != null;
	}

	/** The value a new record starts with, where the metadata gives one ("status:combo=0", "billdate:date=today"). */
	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public Object getDefaultValue() {
		if (defaultValue != null) {
			return convert(defaultValue);
		}
		switch (kind) {
		case "decimal":
			return BigDecimal.ZERO;
		case "integer":
			return 0;
		case "long":
			return 0L;
		case "boolean":
			return Boolean.FALSE;
		case "text":
			return "";
		default:
			return isCollection() ? new DynamicObjectCollection(itemType) : null;
		}
	}

	/** Converts a value to this property's type, as the model does when a value is set. */
	public Object convert(Object value) {
		if ("raw".equals(kind) || isCollection() && value != null) {
			return value;
		}
		if (value == null) {
			return getDefaultValue();
		}
		if (value instanceof DynamicObject) {
			return value;
		}
		if (isRef() || "id".equals(kind)) {
			Object pk = toPk(value);
			return Long.valueOf(0L).equals(pk) || "".equals(pk) ? null : pk;
		}
		String text = value.toString();
		switch (kind) {
		case "decimal":
			return value instanceof BigDecimal ? value : text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
		case "integer":
			return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
		case "long":
			return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
		case "boolean":
			return value instanceof Boolean ? value : "1".equals(text) || "true".equalsIgnoreCase(text);
		case "date":
			return value instanceof Date ? value : "today".equals(text) ? today() : null;
		case "combo":
			return value instanceof Boolean ? (Boolean) value ? "1" : "0" : text;
		default:
			return text;
		}
	}

	private static Date today() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/** A primary key as the store keeps it: a Long where the value is a number. */
	public static Object toPk(Object value) {
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getPkValue();
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String && ((String) value).matches("-?\\d+")) {
			return Long.valueOf((String) value);
		}
		return value;
	}
}
