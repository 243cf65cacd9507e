// Stand-in of the form platform: a combo field registered at run time.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {

	public ComboProp() {
		super(null, "combo", null, null);
	}
}
