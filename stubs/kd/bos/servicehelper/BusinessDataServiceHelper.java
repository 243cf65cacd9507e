// Stand-in of the form platform: whole records of an entity, new or from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
	}

	/** The stored record of the entity with this pk, whole; null where there is none. */
	public static DynamicObject loadSingle(Object pk, String entityName) {
		return DB.load(EntityMetadataCache.getDataEntityType(entityName), pk);
	}

	/** As loadSingle(pk, entityName): the record is read whole whatever the fields asked for. */
	public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
		return loadSingle(pk, entityName);
	}

	/** The stored records of the entity that the filters let through, whole whatever the fields asked for. */
	public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
		List<DynamicObject> found = new ArrayList<>();
		for (DynamicObject obj : DB.loadAll(EntityMetadataCache.getDataEntityType(entityName))) {
			if (QFilter.testAll(filters, obj)) {
				found.add(obj);
			}
		}
		return found.toArray(new DynamicObject[0]);
	}
}
