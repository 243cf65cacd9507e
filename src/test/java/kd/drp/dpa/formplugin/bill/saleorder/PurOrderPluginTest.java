/*
 * Opens a stored dpa_purorder by primary key in its bill form, checks the loaded bill number,
 * edits it and saves, then reads the list to see the change persisted.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.drp.dpa.formplugin.Portal;

class PurOrderPluginTest {

	@Test
	void thePcOrderFormOpensAStoredOrderAndTakesChanges() {
		Portal.signIn(7L);
		DynamicObject stored = Portal.store("dpa_purorder", "billno", "PO-9", "customer", Portal.channel("shop", true));
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId("dpa_purorder");
		parameter.setPkId(stored.getPkValue());
		FormView order = FormView.open(parameter);
		assertEquals("PO-9", order.getModel().getValue("billno"));
		order.setValue("billno", "PO-10");
		order.invokeOperation("save");
		// The order is the only one stored, so row 0 is the saved record.
		assertEquals("PO-10", Portal.list("dpa_purorder").getRows().get(0).get("billno"));
	}
}
