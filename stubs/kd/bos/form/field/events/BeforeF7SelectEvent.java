// Stand-in of the form platform: an F7 lookup about to offer its rows; its filters decide them.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final transient IDataEntityProperty property;
	private transient ListShowParameter formShowParameter;
	private final int row;
	private boolean cancel;
	private final transient List<QFilter> customQFilters = new ArrayList<>();

	public BeforeF7SelectEvent(Object source, IDataEntityProperty property, ListShowParameter formShowParameter, int row) {
		super(source);
		this.property = property;
		this.formShowParameter = formShowParameter;
		this.row = row;
	}

	/** The entry row of the field (0 for a header field). */
	public int getRow() {
		return row;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	/** What the F7's lookup list is opened with. */
	public ListShowParameter getFormShowParameter() {
		return formShowParameter;
	}

	public void setFormShowParameter(FormShowParameter formShowParameter) {
		this.formShowParameter = (ListShowParameter) formShowParameter;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public void addCustomQFilter(QFilter filter) {
		customQFilters.add(filter);
	}

	public List<QFilter> getCustomQFilters() {
		return customQFilters;
	}
}
