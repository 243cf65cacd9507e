// Stand-in of the form platform: reads the project's metadata, one file a form or entity id
// (metadata/ID.properties on the class path), and builds record types from it.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityMetadataCache {

	private static final List<String> PLAIN_KINDS = Arrays.asList("text", "decimal", "integer", "long", "boolean", "date", "combo");
	private static final Map<String, Properties> METADATA = new HashMap<>();
	private static final Map<String, MainEntityType> TYPES = new HashMap<>();

	/** The metadata of a form or entity id; empty where the project describes none. */
	public static synchronized Properties getMetadata(String id) {
		return METADATA.computeIfAbsent(id, key -> {
			Properties p = new Properties();
			try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + key + ".properties")) {
				if (in != null) {
					p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return p;
		});
	}

	/** The record type of an entity, or of the entity that a form edits. */
	public static synchronized MainEntityType getDataEntityType(String id) {
		MainEntityType type = TYPES.get(id);
		if (type == null) {
			type = buildType(id);
			TYPES.put(id, type);
		}
		return type;
	}

	private static MainEntityType buildType(String id) {
		Properties p = getMetadata(id);
		if (p.getProperty("entity") != null) {
			return getDataEntityType(p.getProperty("entity"));
		}
		String table = p.getProperty("table", id);
		MainEntityType type = new MainEntityType(id, table.equals(id) ? id : getDataEntityType(table).getAlias());
		type.addProperty(new DynamicProperty("id", "id", null, null));
		if (!table.equals(id)) {
			getDataEntityType(table).getProperties().forEach(type::addProperty);
		}
		addFields(type, p.getProperty("fields", ""));
		for (String key : p.stringPropertyNames()) {
			if (key.startsWith("entry.")) {
				String name = key.substring("entry.".length());
				DynamicObjectType rowType = new EntryType(name, name);
				DynamicProperty shared = type.getProperty(name);
				if (shared != null) {
					shared.getItemType().getProperties().forEach(rowType::addProperty);
				}
				rowType.addProperty(new DynamicProperty("id", "id", null, null));
				rowType.addProperty(new DynamicProperty("seq", "integer", null, null));
				addFields(rowType, p.getProperty(key));
				type.addProperty(new DynamicProperty(name, "entry", null, rowType));
			}
		}
		return type;
	}

	/** Adds the fields "name:kind=default": a plain kind, an entity (a reference) or mulbasedata:ENTITY (rows of fbasedataid). */
	private static void addFields(DynamicObjectType type, String fields) {
		for (String field : fields.split(",")) {
			if (field.trim().isEmpty()) {
				continue;
			}
			String[] withDefault = field.trim().split("=", 2);
			String[] parts = withDefault[0].split(":");
			String kind = parts.length > 1 ? parts[1] : "text";
			boolean plain = PLAIN_KINDS.contains(kind);
			DynamicProperty property = new DynamicProperty(parts[0], plain ? kind : "ref", plain ? null : kind, null);
			if ("mulbasedata".equals(kind)) {
				DynamicObjectType rowType = new DynamicObjectType(parts[0], parts[0]);
				rowType.addProperty(new DynamicProperty("id", "id", null, null));
				rowType.addProperty(new DynamicProperty("fbasedataid", "ref", parts[2], null));
				property = new DynamicProperty(parts[0], kind, null, rowType);
			}
			property.setDefaultValue(withDefault.length > 1 ? withDefault[1] : null);
			type.addProperty(property);
		}
	}
}
