// Stand-in of the form platform: the type of a record, built from the project's metadata.
// Property names match without regard to case.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

	private final String name;
	private final String alias;
	private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

	/** alias is the table that the records of this type are stored in. */
	public DynamicObjectType(String name, String alias) {
		this.name = name;
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public void addProperty(DynamicProperty property) {
		properties.put(property.getName().toLowerCase(), property);
	}

	public DynamicProperty getProperty(String name) {
		return properties.get(name.toLowerCase());
	}

	public DataEntityPropertyCollection getProperties() {
		return new DataEntityPropertyCollection(properties.values());
	}
}
