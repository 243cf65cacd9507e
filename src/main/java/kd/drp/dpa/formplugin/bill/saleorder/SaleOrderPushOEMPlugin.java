/*
 * Prepares each OEM order produced from a sale order: it gets a fresh number, every header date is
 * set to now, product and send status become "A", and the dates and alterqty are copied onto the
 * item rows. Rows with a zero alterqty or no item are dropped. A bill left with no rows aborts the
 * whole conversion with a business error. Numbers come from the bbc_oemsaleorder code rule,
 * evaluated against a throwaway object, or else from the shared time counter.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.drp.mdr.formplugin.MdrBillConvertPlugin;

public class SaleOrderPushOEMPlugin extends MdrBillConvertPlugin {

	private static final String BILLNO = "billno";
	private static final String CREATEDATE = "createdate";
	private static final String NEEDCOMPLETDATE = "needcompletedate";
	private static final String COMPLETEDATE = "completedate";
	private static final String NEEDSHIPMENTDATE = "needshipmentdate";
	private static final String SHIPMENTDATE = "shipmentdate";
	private static final String PRODUCTSTATUS = "productstatus";
	private static final String SENDSTATUS = "sendstatus";
	private static final String PLANPRODUCTQTY = "planproductqty";
	// The time last used in a number without a code rule.
	private static final AtomicLong LAST_TIME = new AtomicLong();

	@Override
	public void afterCreateLink(AfterCreateLinkEventArgs e) {
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(this.targetEntityNumber);

		for (ExtendedDataEntity billDataEntity : billDataEntitys) {

			DynamicObject oemOrder = billDataEntity.getDataEntity();
			// initNumber runs once per bill, so bills in the same batch each get their own number.
			oemOrder.set(BILLNO, initNumber());
			oemOrder.set(CREATEDATE, new Date());
			oemOrder.set(NEEDCOMPLETDATE, new Date());
			oemOrder.set(COMPLETEDATE, new Date());
			oemOrder.set(NEEDSHIPMENTDATE, new Date());
			oemOrder.set(SHIPMENTDATE, new Date());
			oemOrder.set(PRODUCTSTATUS, "A");
			oemOrder.set(SENDSTATUS, "A");

			DynamicObjectCollection itementrys = oemOrder.getDynamicObjectCollection("itementry");
			Iterator<DynamicObject> it = itementrys.iterator();
			while (it.hasNext()) {
				DynamicObject entity = it.next();
				// compareTo rather than equals, so 0 and 0.00 both count as zero.
				if (entity.getBigDecimal("alterqty").compareTo(BigDecimal.ZERO) == 0
						|| entity.getDynamicObject("item") == null) {
					// Removing through the iterator keeps the walk over the collection valid while
					// rows are dropped.
					it.remove();
				} else {
					entity.set(PLANPRODUCTQTY, entity.get("alterqty"));// 计划生产数量
					// Row dates are read back from the header, so every row carries exactly the
					// header values just set.
					entity.set("entryneedcompletedate", oemOrder.get(NEEDCOMPLETDATE));
					entity.set("entrycompletedate", oemOrder.get(COMPLETEDATE));
					entity.set("entryneedshipmentdate", oemOrder.get(NEEDSHIPMENTDATE));
					entity.set("entryshipmentdate", oemOrder.get(SHIPMENTDATE));
				}
			}
			// Checked after filtering: a bill whose two rows both have alterqty 0 ends with zero
			// rows and stops the push.
			if (itementrys.size() == 0) {
				throw new KDBizException(ResManager.loadKDString("该销售订单所有分录数据的确认数量等于已分货数量,不允许下达",
						"SaleOrderPushOEMPlugin_0", "drp-dpa-formplugin", new Object[0]));
			}
		}
	}

	private String initNumber() {
		// A new object with createtime set serves only as the context for the rule; the target
		// bill itself is never passed in.
		DynamicObject oemOrder = BusinessDataServiceHelper.newDynamicObject("bbc_oemsaleorder");
		oemOrder.set("createtime", new Date());
		String orgID = null;
		CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(oemOrder.getDataEntityType().getName(), oemOrder, orgID);// 编码规则
		if (codeRuleInfo == null) {
			// Without a code rule the number is "oem-" plus epoch milliseconds, for example
			// "oem-1700000000000"; a call in the millisecond of the one before takes the next one.
			return "oem-" + LAST_TIME.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
		}
		return CodeRuleServiceHelper.getNumber(codeRuleInfo, oemOrder);
	}

}
