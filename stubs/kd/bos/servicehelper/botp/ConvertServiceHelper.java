// Stand-in of the form platform: pushing source bills into target bills. The rule
// metadata/convert/SOURCE-TARGET.properties names the plug-ins, and maps target fields to source
// fields of other names (map=target:source,...). Each target is a new bill: it takes the source's
// header fields but its number and status (billno, billstatus, which start as a new bill's) and, for each same-named entry, a row a source row with its fields, linked to it (srcbillid, srcbillentryid; the header's sourcebillid, where
// the target has them). The plug-ins' afterCreateLink sees the targets and their source rows;
// then the targets are saved. A plug-in's KDBizException stops the push, and nothing is saved.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;

public class ConvertServiceHelper {

	/** Pushes the source bills with these pks; the saved target bills. */
	public static List<DynamicObject> push(String sourceEntity, String targetEntity, Object... pks) {
		DynamicObjectType sourceType = EntityMetadataCache.getDataEntityType(sourceEntity);
		DynamicObjectType targetType = EntityMetadataCache.getDataEntityType(targetEntity);
		DynamicObjectType sourceRowType = sourceRowType(sourceType);
		Properties rule = EntityMetadataCache.getMetadata("convert/" + sourceEntity + "-" + targetEntity);
		Map<String, String> map = new HashMap<>();
		for (String item : rule.getProperty("map", "").split(",")) {
			String[] parts = item.trim().split(":");
			map.put(parts[0], parts[parts.length - 1]);
		}
		ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
		List<DynamicObject> built = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject source = DB.load(sourceType, pk);
			DynamicObject target = new DynamicObject(targetType);
			copy(source, target, map, "billno", "billstatus");
			setIfPresent(target, "sourcebillid", String.valueOf(source.getPkValue()));
			List<DynamicObject> sourceRows = new ArrayList<>();
			for (DynamicProperty entry : targetType.getProperties()) {
				DynamicProperty sourceEntry = sourceType.getProperty(entry.getName());
				if (!entry.isCollection() || sourceEntry == null || !sourceEntry.isCollection()) {
					continue;
				}
				for (DynamicObject sourceRow : (DynamicObjectCollection) source.get(entry.getName())) {
					DynamicObject row = new DynamicObject(entry.getItemType());
					copy(sourceRow, row, map);
					setIfPresent(row, "srcbillid", source.getPkValue());
					setIfPresent(row, "srcbillentryid", sourceRow.getPkValue());
					((DynamicObjectCollection) target.get(entry.getName())).add(row);
					DynamicObject flat = new DynamicObject(sourceRowType);
					copy(source, flat, new HashMap<>());
					copy(sourceRow, flat, new HashMap<>());
					flat.set(entry.getName() + ".id", sourceRow.getPkValue());
					sourceRows.add(flat);
				}
			}
			ExtendedDataEntity extended = new ExtendedDataEntity(target);
			extended.setValue("ConvertSource", sourceRows);
			targets.add(targetEntity, extended);
			built.add(target);
		}
		Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
		sourceRowType.getProperties().forEach(p -> fldProperties.put(p.getName(), p));
		AfterCreateLinkEventArgs args = new AfterCreateLinkEventArgs(targets, fldProperties);
		for (String className : rule.getProperty("plugins", "").split(",")) {
			if (!className.trim().isEmpty()) {
				AbstractConvertPlugIn plugin;
				try {
					plugin = (AbstractConvertPlugIn) Class.forName(className.trim()).newInstance();
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				plugin.setTgtMainType(targetType);
				plugin.initialize();
				// Only afterCreateLink is raised here; the platform's conversion also raises other
				// plug-in events, such as afterConvert.
				plugin.afterCreateLink(args);
			}
		}
		// The platform's push leaves its targets unsaved, but here every pushed target is saved.
		built.forEach(DB::save);
		return built;
	}

	/** The type of a source row: the source's header fields, its entries' fields and each entry's pk ("itementry.id"). */
	private static DynamicObjectType sourceRowType(DynamicObjectType sourceType) {
		DynamicObjectType rowType = new DynamicObjectType(sourceType.getName(), sourceType.getName());
		for (DynamicProperty p : sourceType.getProperties()) {
			if (p.isCollection()) {
				rowType.addProperty(new DynamicProperty(p.getName() + ".id", "raw", null, null));
				p.getItemType().getProperties().stream().filter(f -> !"id".equals(f.getName())).forEach(f -> rowType.addProperty(raw(f)));
			} else {
				rowType.addProperty(raw(p));
			}
		}
		return rowType;
	}

	private static DynamicProperty raw(DynamicProperty p) {
		return new DynamicProperty(p.getName(), "raw", null, null);
	}

	/** The plain and reference fields but the pk and those left out, each from the same-named field or the one the map gives. */
	private static void copy(DynamicObject from, DynamicObject to, Map<String, String> map, String... leftOut) {
		for (DynamicProperty p : to.getDynamicObjectType().getProperties()) {
			String name = map.getOrDefault(p.getName(), p.getName());
			DynamicProperty source = from.getDynamicObjectType().getProperty(name);
			if (!"id".equals(p.getName()) && !Arrays.asList(leftOut).contains(p.getName()) && !p.isCollection() && source != null && !source.isCollection()) {
				to.set(p.getName(), source.isRef() ? from.get(name + "_id") : from.get(name));
			}
		}
	}

	private static void setIfPresent(DynamicObject obj, String name, Object value) {
		if (obj.getDynamicObjectType().getProperty(name) != null) {
			obj.set(name, value);
		}
	}
}
