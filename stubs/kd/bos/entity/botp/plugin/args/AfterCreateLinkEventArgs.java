// Stand-in of the form platform: the target bills of a conversion built and linked to their source rows.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterCreateLinkEventArgs {

	private final ExtendedDataEntitySet targetExtDataEntitySet;
	private final Map<String, DynamicProperty> fldProperties;

	public AfterCreateLinkEventArgs(ExtendedDataEntitySet targetExtDataEntitySet, Map<String, DynamicProperty> fldProperties) {
		this.targetExtDataEntitySet = targetExtDataEntitySet;
		this.fldProperties = fldProperties;
	}

	public ExtendedDataEntitySet getTargetExtDataEntitySet() {
		return targetExtDataEntitySet;
	}

	/** The properties of the source rows, by source field key ("qty", "itementry.id"). */
	public Map<String, DynamicProperty> getFldProperties() {
		return fldProperties;
	}
}
