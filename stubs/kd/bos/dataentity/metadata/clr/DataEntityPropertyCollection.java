// Stand-in of the form platform: the properties of a record type.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends ArrayList<DynamicProperty> {

	private static final long serialVersionUID = 1L;

	public DataEntityPropertyCollection(Collection<DynamicProperty> properties) {
		super(properties);
	}
}
