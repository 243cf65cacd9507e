/*
 * Backs the debt-application edit form: it fills defaults when a new bill is created and restricts
 * the handler and order lookups. When an "orderid" custom parameter is passed in, it copies
 * amount, handler, supplier and customer from that sales order. Choosing an order rejects orders
 * that already have a debt, copies the same order values and locks the handler field. Choosing a
 * handler sets the supplier from that handler's enabled customer relations. Both lookup filters
 * read model state: the handler filter uses the owner currently on the form, and the order filter
 * uses the logged-in user's default owner.
 */
package kd.drp.dpa.formplugin.money;

import java.util.Date;
import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.MobileListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.mdr.common.f7.F7Utils;
import kd.drp.mdr.common.util.CustomerSalerUtil;
import kd.drp.mdr.common.util.SaleOrderUtil;
import kd.drp.mdr.common.util.UserUtil;
import kd.drp.mdr.formplugin.MdrFormPlugin;

public class MoneyDebtEditPlugin extends MdrFormPlugin implements BeforeF7SelectListener  {
	
	private static  final String F7_SALER = "saler";//经办人
	private static final String F7_ORDER_NUMBER = "ordernumber";//订单号码
	private static final String DEBT_MONEY = "debtmoney";//申请欠款金额
	private static final String APPLYTIME = "applytime";
	private static final String UNPAID_AMOUNT = "unpaidamount";//未付款金额
	private static final String SUPPLY = "supply";//供求商
	private static final String F7_OWNER = "owner";//客户
	private static String[] status ={"C","D","E","G","H","J"};//可选订单的订单状态

	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the handler and order-number lookups are filtered; other F7 fields reach the
		// default branch and open unfiltered.
		addF7Listener(this, new String[]{F7_SALER,F7_ORDER_NUMBER});
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key= e.getProperty().getName();
		switch (key) {
		case F7_SALER:
			//使用F7服务助手类，进行方法的重用
			FormShowParameter f=	e.getFormShowParameter();
			//实现手机APP适配的F7
			if(f instanceof MobileListShowParameter){
				f.setFormId("bos_moblistmodalf7");
				F7Utils.addF7Filter(e, f7salerfilter());
			}else{
				f.setFormId("bos_listf7");
				F7Utils.addF7Filter(e, f7salerfilter());
			}
			break;
		case F7_ORDER_NUMBER:
			F7Utils.addF7Filter(e, f7ordernumberfilter());
			break;
		default:
			break;
		}
	}

	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName= e.getProperty().getName();
		IDataModel dataModel= this.getModel();
		switch (propertyName) {
		case F7_ORDER_NUMBER:
			// The model returns the chosen order object, or null when the field is cleared;
			// orderNumber ignores null.
			DynamicObject ordernumber = (DynamicObject) dataModel.getValue(F7_ORDER_NUMBER);
			orderNumber(ordernumber);
			break;
		case F7_SALER:
			DynamicObject saler = (DynamicObject) dataModel.getValue(F7_SALER);
			salerChanged(saler);
		default:
			break;
		}
	}
	public void afterCreateNewData(EventObject e) {
		FormShowParameter fsp=getView().getFormShowParameter();
		Date now = new Date();
		//设置默认值,这里设置的是默认的人
		this.getModel().setValue("user", UserUtil.getUserID());
		this.getModel().setValue(F7_OWNER, UserUtil.getDefaultOwnerID());
		this.getModel().setValue(APPLYTIME, now);
		//添加订单号值
		Long orderid=fsp.getCustomParam("orderid");
		if(orderid == null) return; //没有传入订单时不带出订单信息
		DynamicObject saleorder = BusinessDataServiceHelper.loadSingle(orderid,"mdr_saleorder");
		if(saleorder==null) {
			return;
		}
		// The order's amount to be paid fills both the requested debt amount and the unpaid
		// amount.
		this.getModel().setValue(DEBT_MONEY, saleorder.get("amounttobepaid"));
		this.getModel().setValue(F7_ORDER_NUMBER, saleorder.getPkValue());
		this.getModel().setValue(F7_SALER, saleorder.get("saler"));
		this.getModel().setValue(UNPAID_AMOUNT, saleorder.get("amounttobepaid"));
		// Supplier and customer are copied only when the order has them, so empty order values
		// never clear the form.
		if(saleorder.get("owner") !=null) {
			this.getModel().setValue(SUPPLY, saleorder.get("owner"));
		}
		if(saleorder.get("customer") !=null) {
			this.getModel().setValue(F7_OWNER, saleorder.get("customer"));
		}
	
	}
	
	
	
	
	public QFilter f7salerfilter() {
		//这里需要根据不同的客户添加不同的客户经办人过滤。
		//1，当经销商选择供操商--》供应商id--》取所有客户-->得到经办人的id
		//2，根据经办人的id添加filter
		Set<Object> userid = CustomerSalerUtil.queryCustomerSalerPK(getF7PKValue(F7_OWNER));
		return new QFilter("id","in",userid);
	}
	
	public QFilter f7ordernumberfilter() {
		//添加订单号码的过滤条件
		Object ownerId = UserUtil.getDefaultOwnerID();
		boolean isSaler=UserUtil.isSaler(ownerId);
		boolean isBuyer=UserUtil.isBuyer(ownerId);
		QFilter qFilter1 = null;
		//已存在的订单id过滤掉
		long[] debtOrderIds=orderid();
		// Orders already referenced by a debt bill are excluded, which keeps one debt per order.
		QFilter qFilter=new QFilter("id","not in",debtOrderIds);
		// A user who is both buyer and seller gets the orders where they are either customer or owner.
		if(isBuyer && isSaler) qFilter.and(new QFilter("customer","=",ownerId).or("owner","=",ownerId));
		else if(isBuyer) qFilter.and("customer","=",ownerId);
		else if(isSaler) qFilter.and("owner","=",ownerId);

		// Only orders in these statuses can be picked.
		qFilter.and("orderstatus","in",status);
		QFilter[] Filter={qFilter};
		// The matching orders are loaded first and turned into a plain id list. For example, if
		// orders 101 and 205 match, the filter returned is id in [101, 205].
		DynamicObject[] saleorderInfos = BusinessDataServiceHelper.load("mdr_saleorder", "id,creator,orderstatus", Filter);
		if(saleorderInfos !=null) {
			long[] orderid = new long[saleorderInfos.length];
			int i = 0;
			for(DynamicObject saleorderInfo:saleorderInfos) {
				orderid[i] =(long) saleorderInfo.get("id");
				i++;
			}
			qFilter1=new QFilter("id","in",orderid);
		}
		return qFilter1;
	}
	
	//取出所有已存在的欠款单的订单号码id
	public long[] orderid() {
		// An order reference greater than zero keeps only debt bills that are linked to an order.
		QFilter filter=new QFilter("ordernumber", ">", 0);
		QFilter[] qfilter= {filter};
		DynamicObject[] debtInfos=BusinessDataServiceHelper.load("mdr_money_debt", "id,ordernumber", qfilter);
		long[] orderid = null;
		if(debtInfos!=null) {
			orderid =new long[debtInfos.length];
			int i=0;
			for (DynamicObject debtInfo : debtInfos) {
				orderid[i]=(long)debtInfo.getDynamicObject("ordernumber").getPkValue();
				i++;
			}
		}
		return orderid;
	}
	
	public void orderNumber(DynamicObject ordernumber) {
		if(ordernumber!= null) {
			// Rejects the selection with a localized message if the order already has a debt.
			if(SaleOrderUtil.isMoneyDebt(ordernumber)) {
				throw new KDBizException(ResManager.loadKDString("该订单已申请欠款,不能再申请！", "MoneyDebtEditPlugin_0", "drp-dpa-formplugin", new Object[0]));
			}
			// The value at index 0 of the chosen order is passed as the primary key used to reload
			// the full sales order.
			DynamicObject saleorderInfo = BusinessDataServiceHelper.loadSingle(ordernumber.get(0),"mdr_saleorder");
			if(saleorderInfo !=null) {
				this.getModel().setValue(DEBT_MONEY, saleorderInfo.get("amounttobepaid"));
				this.getModel().setValue(F7_SALER, saleorderInfo.get("saler"));
				// An order without a customer leaves the owner as it is.
				if(saleorderInfo.get("customer") !=null) {
					this.getModel().setValue(F7_OWNER, saleorderInfo.getDynamicObject("customer").getPkValue());
				}
				// The handler comes from the order, so the field is locked once an order is
				// chosen.
				this.getView().setEnable(false, F7_SALER);
				
			}
		}
		
	}
	
	public void salerChanged(DynamicObject saler) {
		if(saler != null) {
			QFilter qFilter=new QFilter("user","in",saler.get(0));
			qFilter.and("enable","=",1);
			QFilter[] Filter= {qFilter};
			DynamicObject[] salerInfos=BusinessDataServiceHelper.load("mdr_cust_saler_relation", "customer,user,enable,isdefault", Filter);
			// If several relations are marked default, each one overwrites the supplier, so the
			// last one wins. With none marked default, the first loaded relation is used. For
			// example, with relations A (not default) and B (default), the supplier is B; with A
			// and C, neither default, it is A.
			if(salerInfos!=null && salerInfos.length > 0) {
				boolean isdefault =false;
				for(DynamicObject salerInfo : salerInfos) {
					if(salerInfo.get("isdefault").equals(1)) {
						this.getModel().setValue(SUPPLY,salerInfo.get("customer"));
						isdefault =true;
					}
				}
				if(!isdefault) {
					this.getModel().setValue(SUPPLY,salerInfos[0].get("customer"));
				}
			}
		}
	}
}
