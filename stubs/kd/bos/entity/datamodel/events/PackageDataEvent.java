// Stand-in of the form platform: a list cell being made ready to show; the source is its column.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final transient DynamicObject rowData;
	private final transient Object formatValue;

	public PackageDataEvent(Object source, DynamicObject rowData, Object formatValue) {
		super(source);
		this.rowData = rowData;
		this.formatValue = formatValue;
	}

	public DynamicObject getRowData() {
		return rowData;
	}

	public Object getFormatValue() {
		return formatValue;
	}
}
