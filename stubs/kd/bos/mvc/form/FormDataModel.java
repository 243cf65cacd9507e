// Stand-in of the form platform: the data of an open form; it lives with the page. Setting a
// value converts it to the field's type and, where it changed, fires propertyChanged.
package kd.bos.mvc.form;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;

public class FormDataModel implements IDataModel, IListModel {

	private final FormView view;
	private DynamicObjectType type;
	private DynamicObject dataEntity;
	private boolean dataChanged;
	private final Map<String, Integer> currentRows = new HashMap<>();

	public FormDataModel(FormView view, DynamicObjectType type) {
		this.view = view;
		this.type = type;
	}

	@Override
	public DynamicObjectType getDataEntityType() {
		return type;
	}

	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		return dataEntity;
	}

	@Override
	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	/** The form's entity type, as a plug-in gives it (getEntityType) before the data is made. */
	public void setType(DynamicObjectType type) {
		this.type = type;
	}

	public void createNewData() {
		dataEntity = new DynamicObject(type);
		dataChanged = false;
	}

	/** Loads the stored record with this pk into the form. */
	public void load(Object pk) {
		dataEntity = DB.load(type, pk);
		dataChanged = false;
	}

	/** A new record copied from the stored one with this pk, with no pks of its own. */
	public void copy(Object pk) {
		Map<String, Object> stored = DB.load(type, pk).toStored();
		stored.remove("id");
		dataEntity = DynamicObject.fromStored(type, stored);
		for (DynamicProperty p : type.getProperties()) {
			if (p.isCollection()) {
				((DynamicObjectCollection) dataEntity.get(p.getName())).forEach(row -> row.set("id", null));
			}
		}
	}

	@Override
	public void setDataChanged(boolean dataChanged) {
		this.dataChanged = dataChanged;
	}

	public boolean isDataChanged() {
		return dataChanged;
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		return (DynamicObjectCollection) dataEntity.get(entryKey);
	}

	/** A header field, or else a field of an entry; null where there is none. */
	public DynamicProperty findProperty(String key) {
		DynamicProperty entry = entryOf(key);
		return entry == null ? type.getProperty(key) : entry.getItemType().getProperty(key);
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		return ((DynamicObjectCollection) dataEntity.get(entryKey)).size();
	}

	@Override
	public int[] batchCreateNewEntryRow(String entryKey, int count) {
		int[] rows = new int[count];
		for (int i = 0; i < count; i++) {
			rows[i] = createNewEntryRow(entryKey);
		}
		return rows;
	}

	/** Removes a row of an entry; the entry's grid keeps no selection. */
	@Override
	public void deleteEntryRow(String entryKey, int row) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		rows.remove(row);
		view.setClientValue(entryKey, "selected", null);
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).set("seq", i + 1);
		}
	}

	/** Removes these rows of an entry at once. */
	@Override
	public void deleteEntryRows(String entryKey, int[] rows) {
		int[] sorted = rows.clone();
		Arrays.sort(sorted);
		for (int i = sorted.length - 1; i >= 0; i--) {
			deleteEntryRow(entryKey, sorted[i]);
		}
	}

	@Override
	public DynamicObject getEntryRowEntity(String entryKey, int row) {
		return getEntryEntity(entryKey).get(row);
	}

	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		return currentRows.getOrDefault(entryKey, 0);
	}

	@Override
	public void setEntryCurrentRowIndex(String entryKey, int row) {
		currentRows.put(entryKey, row);
	}

	/** Adds a new row to an entry; its index. */
	@Override
	public int createNewEntryRow(String entryKey) {
		DynamicObjectCollection rows = (DynamicObjectCollection) dataEntity.get(entryKey);
		DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
		rows.add(row);
		row.set("seq", rows.size());
		return rows.size() - 1;
	}

	@Override
	public void deleteEntryData(String entryKey) {
		((DynamicObjectCollection) dataEntity.get(entryKey)).clear();
		currentRows.remove(entryKey);
		view.setClientValue(entryKey, "selected", null);
	}

	/** A header field's value, or an entry field's value in the entry's current row. */
	@Override
	public Object getValue(String key) {
		DynamicProperty entry = entryOf(key);
		return entry == null ? dataEntity.get(key) : getValue(key, currentRow(entry));
	}

	@Override
	public Object getValue(String key, int row) {
		DynamicObjectCollection rows = (DynamicObjectCollection) dataEntity.get(entryOf(key).getName());
		return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
	}

	@Override
	public void setValue(String key, Object value) {
		DynamicProperty entry = entryOf(key);
		setValue(key, value, entry == null ? 0 : currentRow(entry));
	}

	/** Sets a field in a header or an entry row (which becomes the entry's current row); where it changed, propertyChanged fires. */
	@Override
	public void setValue(String key, Object value, int row) {
		DynamicProperty entry = entryOf(key);
		DynamicObject target = entry == null ? dataEntity : ((DynamicObjectCollection) dataEntity.get(entry.getName())).get(row);
		Object old = target.get(key);
		target.set(key, value);
		if (target.getDynamicObjectType().getProperty(key).isRef()) {
			target.set(key, target.get(key));
		}
		dataChanged = true;
		if (entry != null) {
			currentRows.put(entry.getName(), row);
		}
		Object now = target.get(key);
		if (QFilter.compare(old, now) != 0) {
			ChangeData[] changeSet = { new ChangeData(target, entry == null ? -1 : row, old, now) };
			PropertyChangedArgs args = new PropertyChangedArgs(target.getDynamicObjectType().getProperty(key), changeSet);
			view.fire(plugin -> plugin.propertyChanged(args));
		}
	}

	/** The entry holding a field; null for a header field. */
	private DynamicProperty entryOf(String key) {
		if (type.getProperty(key) != null || key.contains(".")) {
			return null;
		}
		for (DynamicProperty p : type.getProperties()) {
			if (p.isCollection() && p.getItemType().getProperty(key) != null) {
				return p;
			}
		}
		return null;
	}

	private int currentRow(DynamicProperty entry) {
		return currentRows.getOrDefault(entry.getName(), 0);
	}
}
