// Stand-in of the form platform: removes records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;

public class DeleteServiceHelper {

	/** Removes the records of the type with these pks; how many there were. */
	public static int delete(DynamicObjectType type, Object[] pks) {
		int deleted = 0;
		for (Object pk : pks) {
			deleted += DB.delete(type, pk) ? 1 : 0;
		}
		return deleted;
	}
}
