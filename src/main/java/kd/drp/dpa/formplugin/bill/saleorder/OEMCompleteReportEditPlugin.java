/*
 * After a successful save, opens a new blank dpa_oemcompletereport bill in a new main tab so the
 * next report can be entered. A failed save and all other operations leave the view unchanged. The
 * F7 listener method is empty.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.drp.mdr.formplugin.MdrBasePlugin;

public class OEMCompleteReportEditPlugin extends MdrBasePlugin implements BeforeF7SelectListener{

    @Override
    public void beforeF7Select(BeforeF7SelectEvent paramBeforeF7SelectEvent) {
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "save":
                // Stops on a failed save, so the current bill stays open with its errors instead
                // of a blank one replacing it.
                if (!e.getOperationResult().isSuccess()) {
                    return;
                }
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId("dpa_oemcompletereport");
                parameter.setStatus(OperationStatus.ADDNEW);
                // Opens the new bill as a separate main tab and does not reuse the current page.
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(parameter);
                break;
        }
    }


}
