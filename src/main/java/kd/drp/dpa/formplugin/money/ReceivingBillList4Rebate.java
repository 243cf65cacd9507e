/*
 * Lists receiving bills tied to one order, whose id is passed in the "orderid" custom param.
 * Lookup mode skips the restriction.
 */
package kd.drp.dpa.formplugin.money;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.drp.mdr.formplugin.MdrListPlugin;

public class ReceivingBillList4Rebate extends MdrListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        if(!this.isLookup()){
            e.addCustomQFilter(this.getFilter());
        }
    }

    private QFilter getFilter(){
        FormShowParameter p = this.getView().getFormShowParameter();
        Object id = p.getCustomParam("orderid");
        //没有订单标识时不显示任何数据
        if(id == null)
            return new QFilter("1","=","2");
        return new QFilter("orderid","=",id);
    }
}
