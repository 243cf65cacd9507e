// Stand-in of the form platform: a boolean field registered at run time.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {

	public BooleanProp() {
		super(null, "boolean", null, null);
	}
}
