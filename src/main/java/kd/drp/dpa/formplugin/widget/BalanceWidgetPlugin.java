/*
 * Sums the balance, usable and occupied amounts of the balance records for the customer chosen on
 * the parent view and shows each in a label with two decimals. Clicking the flexall container
 * opens the balance list in a new main tab.
 */
package kd.drp.dpa.formplugin.widget;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.EventObject;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.mdr.formplugin.MdrFormPlugin;

public class BalanceWidgetPlugin extends MdrFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Container flex = this.getView().getControl("flexall");
        // Without this registration the click handler below never fires for the container.
        flex.addClickListener(this);
    }

    @Override
    public void click (EventObject evt) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("mdr_mybalance");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage );
        this.getView().showForm(parameter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }

    private void initData() {
        // With no customer on the parent view (a user without channels, or the field cleared), no
        // balance is shown.
        DynamicObject customer = (DynamicObject) this.getView().getParentView().getModel().getValue("customer");
        if (customer == null) {
            return;
        }
        // Filters by the selected customer's primary key, so the totals follow whatever customer
        // the parent view holds when new data is created.
        QFilter filterCustomer = new QFilter("customer", "in", customer.getPkValue());
        DataSet datas = QueryServiceHelper.queryDataSet("QueryServiceHelper.mdr_mybalance", "mdr_mybalance", "balance,usable,occupied", filterCustomer.toArray(), null);
        Iterator<Row> data = datas.iterator();
        BigDecimal balance = BigDecimal.ZERO;
        BigDecimal usable = BigDecimal.ZERO;
        BigDecimal occupied = BigDecimal.ZERO;
        // All matching rows are added together, so several balance records of one customer appear
        // as one total; with no rows each total stays zero.
        while(data.hasNext()) {
            Row row = data.next();
            balance = balance.add(row.getBigDecimal("balance"));
            usable = usable.add(row.getBigDecimal("usable"));
            occupied = occupied.add(row.getBigDecimal("occupied"));
        }
        // Closed only after the loop, once all rows are read.
        datas.close();
        // Two fixed decimals with no grouping: 1234.5 is shown as 1234.50.
        DecimalFormat df2 = new DecimalFormat("0.00");
        Label balanceLable = this.getView().getControl("balance");
        balanceLable.setText(df2.format(balance));
        Label usableLable = this.getView().getControl("usable");
        usableLable.setText(df2.format(usable));
        Label occupiedLable = this.getView().getControl("occupied");
        occupiedLable.setText(df2.format(occupied));
    }
}
