/*
 * Drives the home page's customer selector: its F7 lookup offers only the owners returned by
 * UserUtil.getOwnerIDs, and a new page starts on the user's default owner with panel flexpanelap1
 * hidden. Each change of customer asks the client-side grid container gridcontainerap to run its
 * trigger method, so the cards hosted in it can reload against the new customer.
 */
package kd.drp.dpa.formplugin.index;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.drp.mdr.common.f7.F7Utils;
import kd.drp.mdr.common.util.UserUtil;

/**
 * 前端首页插件
 */
public class HomePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // The cast assumes customer is a basedata edit; registering here routes every F7 opened on
        // that field through beforeF7Select.
        BasedataEdit customer = (BasedataEdit) getView().getControl("customer");
        customer.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        QFilter ownerFilter = new QFilter("id", "in", UserUtil.getOwnerIDs());
        F7Utils.addF7Filter(e, ownerFilter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object defaultOwnerID = UserUtil.getDefaultOwnerID();
        getView().getModel().setValue("customer", defaultOwnerID);
        getView().setVisible(Boolean.FALSE, "flexpanelap1");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if ("customer".equals(propertyName)) {
            refreshView();
        }
    }

    private void refreshView() {
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        // 触发卡片容器刷新
        Map<String, Object> dataMap = new HashMap<>();
        // An empty map is passed as the single argument, so the refresh carries no data of its
        // own.
        proxy.invokeControlMethod("gridcontainerap", "trigger", new Object[]{dataMap});
    }
}
