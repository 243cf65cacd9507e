// Stand-in of the form platform: the type of a main entity; a plug-in may clone it and register
// fields of its own, which then hold values in the model.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType implements Cloneable {

	public MainEntityType(String name, String alias) {
		super(name, alias);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		MainEntityType copy = new MainEntityType(getName(), getAlias());
		getProperties().forEach(copy::addProperty);
		return copy;
	}

	/** The fields by name; a copy. */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		getProperties().forEach(p -> fields.put(p.getName(), p));
		return fields;
	}

	public void registerSimpleProperty(DynamicProperty property) {
		addProperty(property);
	}
}
