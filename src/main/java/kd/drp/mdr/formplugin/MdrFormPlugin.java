/*
 * Base for channel form plugins, built as thin wrappers over getModel and getView. They read and
 * write header and entry fields, fetch basedata pks, enable, lock, show and hide controls, and
 * register F7 and tab listeners. The fireChange overloads of setValue write the shared
 * triggerChangeEvent flag before the model write. A subclass's propertyChanged can read this flag
 * to tell its own writes from the user's. Nothing here resets the flag, so it keeps the last value
 * given.
 */
package kd.drp.mdr.formplugin;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.drp.mdr.formplugin.formhandler.UnitFormHandler;

/**
 * 渠道表单插件基类：F7 监听，字段（表头与分录行）的取值、赋值与锁定的公共方法；它自身即可作为控件的点击监听。
 */
public class MdrFormPlugin extends AbstractFormPlugin implements ClickListener {

	/**
	 * 值改变事件的重入开关：插件在 propertyChanged 中关掉它，避免自己赋值时再次处理。
	 */
	protected boolean triggerChangeEvent = true;

	/**
	 * 给这些基础资料字段注册 F7 选择前的监听。
	 */
	public void addF7Listener(BeforeF7SelectListener listener, String... keys) {
		// Each key must name a basedata edit control, because the result of getControl is assigned
		// to BasedataEdit.
		for (String key : keys) {
			BasedataEdit edit = getControl(key);
			edit.addBeforeF7SelectListener(listener);
		}
	}

	/**
	 * 表头基础资料字段的值。
	 */
	public DynamicObject getF7Value(String key) {
		// Casts the header value to DynamicObject, so the key must be a basedata field; an empty
		// field gives null.
		return (DynamicObject) getModel().getValue(key);
	}

	/**
	 * 表头基础资料字段当前值的主键；没有值时为 null。
	 */
	public Object getF7PKValue(String key) {
		DynamicObject value = getF7Value(key);
		// Null-safe: an empty field gives null instead of failing on getPkValue.
		return value == null ? null : value.getPkValue();
	}

	public Object getCustomerF7PKValue() {
		return getF7PKValue("customer");
	}

	public Object getOwnerF7PKValue() {
		return getF7PKValue("owner");
	}

	public DynamicObject getOwnerF7Value() {
		return getF7Value("owner");
	}

	/**
	 * 设置客户字段。
	 */
	public void setCustomerF7Value(Object customerId) {
		setValue("customer", customerId);
	}

	/**
	 * 分录行基础资料字段的值。
	 */
	public DynamicObject getEntryF7Value(String entryKey, String key, int row) {
		// row is a zero-based index that must lie inside the entry's rows, and the field value is
		// cast to DynamicObject.
		return (DynamicObject) getModel().getEntryEntity(entryKey).get(row).get(key);
	}

	/**
	 * 分录行基础资料字段的主键；没有值时为 null。
	 */
	public Object getEntryF7PKValue(String entryKey, String key, int row) {
		DynamicObject value = getEntryF7Value(entryKey, key, row);
		return value == null ? null : value.getPkValue();
	}

	/**
	 * 分录的一行。
	 */
	public DynamicObject getRowInfo(String entryKey, int row) {
		return getModel().getEntryEntity(entryKey).get(row);
	}

	public Object getValue(String key) {
		return getModel().getValue(key);
	}

	public Object getValue(String key, int row) {
		return getModel().getValue(key, row);
	}

	public void setValue(String key, Object value) {
		getModel().setValue(key, value);
	}

	public void setValue(String key, Object value, int row) {
		getModel().setValue(key, value, row);
	}

	/**
	 * 赋值；fireChange 为 false 时本插件不处理这次值改变（见 triggerChangeEvent）。
	 */
	public void setValue(String key, Object value, boolean fireChange) {
		// The flag is set before the write so that change handling raised by the write reads the
		// new value. It is not restored afterwards, so a later plain setValue runs with whatever
		// was left here.
		triggerChangeEvent = fireChange;
		getModel().setValue(key, value);
	}

	public void setValue(String key, Object value, int row, boolean fireChange) {
		// Entry-row form of the same rule: the flag is written first and left as given.
		triggerChangeEvent = fireChange;
		getModel().setValue(key, value, row);
	}

	public void setOwnerF7Value(Object ownerId) {
		setValue("owner", ownerId);
	}

	/**
	 * 单据是否新增状态。
	 */
	public boolean isAddNew() {
		return OperationStatus.ADDNEW == getView().getStatus();
	}

	/**
	 * 给这些页签控件注册页签切换监听。
	 */
	public void addTabSelectListener(TabSelectListener listener, String... keys) {
		for (String key : keys) {
			Tab tab = getControl(key);
			tab.addTabSelectListener(listener);
		}
	}

	/**
	 * 值改变的分录行号。
	 */
	public int getRowIndex(PropertyChangedArgs e) {
		// Reads only the first item of the change set; when one event carries several changed
		// rows, the rest are ignored.
		return e.getChangeSet()[0].getRowIndex();
	}

	/**
	 * 放开这些字段与按钮。
	 */
	public void setEnable(String... keys) {
		getView().setEnable(Boolean.TRUE, keys);
	}

	/**
	 * 锁定这些字段。
	 */
	public void setUnEnable(String... keys) {
		getView().setEnable(Boolean.FALSE, keys);
	}

	/**
	 * 放开分录行的这些字段。
	 */
	public void setEnable(int row, String... keys) {
		getView().setEnable(Boolean.TRUE, row, keys);
	}

	/**
	 * 锁定分录行的这些字段。
	 */
	public void setUnEnable(int row, String... keys) {
		getView().setEnable(Boolean.FALSE, row, keys);
	}

	/**
	 * 显示这些控件。
	 */
	public void setVisible(String... keys) {
		getView().setVisible(Boolean.TRUE, keys);
	}

	/**
	 * 隐藏这些控件。
	 */
	public void setDisVisible(String... keys) {
		getView().setVisible(Boolean.FALSE, keys);
	}

	/**
	 * 操作的标识。
	 */
	public String getOpKey(BeforeDoOperationEventArgs e) {
		// The event source must be an AbstractOperate; its operate key tells which operation is
		// about to run.
		return ((AbstractOperate) e.getSource()).getOperateKey();
	}

	public UnitFormHandler getUnitFormHandler() {
		// Returns a fresh handler on each call; the handler has no fields, so nothing is shared
		// between callers.
		return new UnitFormHandler();
	}
}
