// Stand-in of the form platform: whole records of an entity, new or from the store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;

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
}
