// Stand-in of the form platform: the base of a conversion plug-in, with the events the push calls.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;

public abstract class AbstractConvertPlugIn {

	private DynamicObjectType tgtMainType;

	public DynamicObjectType getTgtMainType() {
		return tgtMainType;
	}

	public void setTgtMainType(DynamicObjectType tgtMainType) {
		this.tgtMainType = tgtMainType;
	}

	public void initialize() {
	}

	public void afterCreateLink(AfterCreateLinkEventArgs e) {
	}
}
