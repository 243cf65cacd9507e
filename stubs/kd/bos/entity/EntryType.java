// Stand-in of the form platform: the type of an entity's entry rows.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {

	public EntryType(String name, String alias) {
		super(name, alias);
	}
}
