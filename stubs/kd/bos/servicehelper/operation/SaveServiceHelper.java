// Stand-in of the form platform: writes records to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;

public class SaveServiceHelper {

	public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
		for (Object obj : dataEntities) {
			DB.save((DynamicObject) obj);
		}
		return dataEntities;
	}

	public static Object[] save(DynamicObject[] dataEntities) {
		for (DynamicObject obj : dataEntities) {
			DB.save(obj);
		}
		return dataEntities;
	}
}
