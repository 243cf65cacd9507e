/*
 * A deprecated bill plugin that implements the F7-selection, tab-select and fuzzy-search listener
 * interfaces but leaves all three handlers empty, so those events get no added handling.
 * Everything else comes from MdrBillPlugin.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.drp.mdr.formplugin.MdrBillPlugin;

@Deprecated
public class PurOrderPlugin extends MdrBillPlugin
		implements BeforeF7SelectListener, TabSelectListener, BasedataFuzzySearchListener {

	public void beforeF7Select(BeforeF7SelectEvent e) {

	}

	public void tabSelected(TabSelectEvent e) {

	}

	public void handleData(BasedataFuzzySearchEvent e) {

	}
}
