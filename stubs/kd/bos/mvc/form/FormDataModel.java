// Stand-in of the form platform: the data of an open form; it lives with the page. Setting a
// value converts it to the field's type and, where it changed, fires propertyChanged.
package kd.bos.mvc.form;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;

public class FormDataModel implements IDataModel {

	private final FormView view;
	private final DynamicObjectType type;
	private DynamicObject dataEntity;
	private boolean dataChanged;

	public FormDataModel(FormView view, DynamicObjectType type) {
		this.view = view;
		this.type = type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	@Override
	public DynamicObject getDataEntity() {
		return dataEntity;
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
	public Object getValue(String key) {
		return dataEntity.get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		Object old = dataEntity.get(key);
		dataEntity.set(key, value);
		dataChanged = true;
		if (QFilter.compare(old, dataEntity.get(key)) != 0) {
			PropertyChangedArgs args = new PropertyChangedArgs(type.getProperty(key));
			view.fire(plugin -> plugin.propertyChanged(args));
		}
	}
}
