// Stand-in of the form platform: a field described at run time.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class Field<T> {

	private final Map<String, Object> properties = new LinkedHashMap<>();

	protected void put(String name, Object value) {
		properties.put(name, value);
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setKey(String key) {
		put("key", key);
	}

	public void setName(LocaleString name) {
		put("name", name.toString());
	}

	public void setMustInput(boolean mustInput) {
		put("mustinput", mustInput);
	}
}
