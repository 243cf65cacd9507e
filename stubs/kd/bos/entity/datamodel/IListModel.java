// Stand-in of the form platform: the data of an open list.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IListModel {

	DynamicObjectType getDataEntityType();
}
