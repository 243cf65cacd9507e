/*
 * Sets up a page that hosts a bill list. Clicking a hyperlink in the list opens the focused row's
 * bill in a new main tab, using the list's entity type as the form. When the opener passes a
 * serialized QFilter as "filterStr", it is added to the list's query. Listeners are attached in
 * registerListener, and beforeBindData attaches a second filter listener that adds the same
 * filter.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.drp.mdr.formplugin.MdrFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class OEMCompleteReportPagePlugins extends MdrFormPlugin {
    /**
     * Key of the bill list control that every method here looks up.
     */
    private static final String BILL_LIST = "billlistap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addHyperClickListener();
        filterProcess();
    }

    private void addHyperClickListener() {
        BillList reportList = this.getControl(BILL_LIST);
        reportList.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                // Reads the id from the list's focused row at click time, not from the event.
                Object id = reportList.getFocusRowPkId();
                // Uses the list's own entity name as the form id, so the bill opens in the form of
                // its own type.
                String formId = reportList.getEntityType().getName();
                showViewBill(id,formId);

            }
        });
    }

    public void beforeBindData(EventObject e) {
        BillList reportList = this.getControl(BILL_LIST);
        FormShowParameter fsp = this.getView().getFormShowParameter();

        String fStr = (String) fsp.getCustomParam("filterStr");
        if(StringUtils.isNotEmpty(fStr)) {
            reportList.addSetFilterListener(new SetFilterListener() {
                @Override
                public void setFilter(SetFilterEvent evt) {
                    List<QFilter> fs = evt.getQFilters();
                    // Reads the parameter again when the list asks for filters, from the same
                    // show-parameter object that was checked above.
                    String fStr = (String) fsp.getCustomParam("filterStr");
                    fs.add(QFilter.fromSerializedString(fStr));
                }
            });
        }

    }
    private void filterProcess() {
        BillList reportList = this.getControl(BILL_LIST);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String fStr = (String) fsp.getCustomParam("filterStr");
        if(StringUtils.isNotEmpty(fStr)) {
            reportList.addSetFilterListener(new SetFilterListener() {
                @Override
                public void setFilter(SetFilterEvent evt) {
                    List<QFilter> fs = evt.getQFilters();
                    String fStr = (String) fsp.getCustomParam("filterStr");
                    // The string has to be in the form that QFilter.fromSerializedString parses.
                    fs.add(QFilter.fromSerializedString(fStr));
                }
            });
        }
    }
    private void showViewBill(Object pk,String billFormId) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId(billFormId);
        // Sets only the primary key and no status, so the bill opens in the form's default status
        // for an existing record.
        parameter.setPkId(pk);


        this.getView().showForm(parameter);
    }
}
