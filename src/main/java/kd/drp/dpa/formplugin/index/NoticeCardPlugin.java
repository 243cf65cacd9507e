/*
 * Lists notices in a portal grid card and opens one when its link is clicked. The bill list
 * billlistap gets a custom data provider that keeps rows with status B whose owner entry belongs
 * to the user and, when the parent home page has a customer, matches that customer. Because these
 * filters are built inside getQFilters, the parent's customer is read each time the provider
 * builds its filters rather than once at creation. Clicking a hyperlink opens the focused row's
 * notice in form mdr_notice_sendview, in view status, on a new main tab.
 */
package kd.drp.dpa.formplugin.index;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.pluginnew.GridCardPlugin;
import kd.drp.mdr.common.util.UserUtil;

public class NoticeCardPlugin extends GridCardPlugin {

    /**
     * Key of the bill list control, used both for the hyperlink listener and for the data provider
     * listener.
     */
    private static String BILLLIST = "billlistap";
    private static final String ENTRYOWNERID = "ownerentity.ownerid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList list = getView().getControl(BILLLIST);
        list.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent e) {
                BillList list = (BillList) e.getSource();
                // The primary key of the row that has focus identifies which notice the view form
                // opens.
                Object pk = list.getFocusRowPkId();
                BaseShowParameter param = new BaseShowParameter();
                param.setFormId("mdr_notice_sendview");
                param.setStatus(OperationStatus.VIEW);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setCaption(ResManager.loadKDString("通知公告", "NoticeCardPlugin_0", "drp-dpa-formplugin", new Object[0]));
                param.setPkId(pk);
                getView().showForm(param);
            }
        });
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        BillList list = getView().getControl(BILLLIST);
        // Registered during createNewData so the list uses this provider when it creates its data
        // provider; the anonymous subclass keeps the base behaviour and only overrides the filter
        // list.
        list.addCreateListDataProviderListener(new CreateListDataProviderListener() {
            @Override
            public void createListDataProvider(BeforeCreateListDataProviderArgs e) {
                ListDataProvider listDataProvider = new ListDataProvider() {
                    @Override
                    public List<QFilter> getQFilters() {
                        // Starts from the base filters, so the list's own conditions still apply
                        // and each added filter only narrows the result.
                        List<QFilter> filters = super.getQFilters();
                        filters.add(new QFilter("status", "=", "B"));
                        // Two owner filters apply together: the owner must be one the user may act
                        // for and must also equal the customer on the parent page, when one is set.
                        filters.add(new QFilter(ENTRYOWNERID, "in", UserUtil.getOwnerIDs()));
                        // Reads the customer from the parent home view; the card assumes it is
                        // hosted there. With no customer set, the user's owners alone decide.
                        DynamicObject customer = (DynamicObject) NoticeCardPlugin.this.getView().getParentView().getModel().getValue("customer");
                        if (customer != null) {
                            filters.add(new QFilter(ENTRYOWNERID, "=", customer.getPkValue()));
                        }
                        return filters;
                    }
                };
                e.setListDataProvider(listDataProvider);
            }
        });
    }
}
