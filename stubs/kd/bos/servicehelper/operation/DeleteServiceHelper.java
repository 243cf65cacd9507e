// Stand-in of the form platform: removes records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

	/** Removes the records of the type with these pks; how many there were. */
	public static int delete(DynamicObjectType type, Object[] pks) {
		int deleted = 0;
		for (Object pk : pks) {
			deleted += DB.delete(type, pk) ? 1 : 0;
		}
		return deleted;
	}

	/** Removes the records of the entity that the filters let through; how many there were. */
	public static int delete(String entityName, QFilter[] filters) {
		int deleted = 0;
		for (DynamicObject obj : BusinessDataServiceHelper.load(entityName, "id", filters)) {
			deleted += DB.delete(obj.getDynamicObjectType(), obj.getPkValue()) ? 1 : 0;
		}
		return deleted;
	}
}
