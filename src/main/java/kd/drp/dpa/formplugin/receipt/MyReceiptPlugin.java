/*
 * Defaults and constrains the customer field of a new record to the user's authorized owners. On
 * new data it fills customer with one authorized owner ID and locks the field when that is the
 * only one; with none it just shows a tip. The customer picker is filtered by a separate
 * common-user owners filter, not by the ID set used for the default.
 */
package kd.drp.dpa.formplugin.receipt;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.drp.mdr.common.f7.F7Utils;
import kd.drp.mdr.common.util.UserUtil;
import kd.drp.mdr.formplugin.MdrBasePlugin;

public class MyReceiptPlugin extends MdrBasePlugin implements BeforeF7SelectListener {

     // 注册监听
     @Override
     public void registerListener (EventObject e) {
         super.registerListener(e);
         // 为customer字段添加F7监听
         addF7Listener (this, new String[] {"customer"});
     }

     @Override
     public void afterCreateNewData(EventObject e) {
         initDefaultOwner();
     }

     private void initDefaultOwner() {
         Set<Object> owners = UserUtil.getAuthorizedOwnerIDs();
         // An empty owner set leaves customer blank and only warns; nothing is thrown, so the
         // record can still be edited.
         if (owners.size() == 0) {
             getView().showTipNotification(ResManager.loadKDString("您还没有所属渠道，请联系管理员添加","MyReceiptPlugin_0",
                     "drp-dpa-formplugin", new Object[0]));
         } else {
             // With exactly one owner there is nothing to choose, so the field is disabled; with
             // several, the first ID the set's iterator yields is preselected and the field stays
             // editable.
             if (owners.size() == 1) {
                 this.setUnEnable(new String[] {"customer"});
             }
             this.setValue("customer", owners.iterator().next());
         }
     }

     //处理F7点击事件
     public void beforeF7Select(BeforeF7SelectEvent e) {
         String key = e.getProperty().getName();
         switch(key){
             case "customer":
                 // The filter is added on each picker open, so changes to the user's owners apply
                 // without reopening the form.
                 F7Utils.addF7Filter (e, getCustomerFilter() );
                 break;
         }
     }

     private QFilter getCustomerFilter () {
         return UserUtil.getAuthorizedCommonUserOwnersFilter();
     }
}
