// Stand-in of the form platform: the description of a control built at run time; createControl
// gives it as the client takes it (its properties, with "id" its key).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {

	private final Map<String, Object> properties = new LinkedHashMap<>();

	protected void put(String name, Object value) {
		properties.put(name, value);
	}

	public String getKey() {
		return (String) properties.get("key");
	}

	public void setKey(String key) {
		put("key", key);
	}

	public void setId(String id) {
		put("id", id);
	}

	public void setName(LocaleString name) {
		put("name", name == null ? null : name.toString());
	}

	public void setStyle(Style style) {
		put("style", style);
	}

	public void setWidth(LocaleString width) {
		put("width", width.toString());
	}

	public void setFontSize(int fontSize) {
		put("fontsize", fontSize);
	}

	public void setForeColor(String foreColor) {
		put("forecolor", foreColor);
	}

	public Map<String, Object> createControl() {
		Map<String, Object> control = new LinkedHashMap<>(properties);
		control.put("id", getKey());
		return control;
	}
}
