/*
 * Tests the OEM sale order list. It shows only orders sent to the signed-in user's channel, and
 * the channel's name is the first choice of the first filter column. The sendcustomer F7 offers
 * only that channel. The "inventoryreport" operation opens the selected order in audit status.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.mvc.list.ListView;
import kd.drp.dpa.formplugin.Portal;

class OEMSaleOrderListPluginTest {

	@Test
	void showsTheChannelsOemOrdersLimitsTheFilterAndOpensTheInventoryReportInAuditView() {
		Portal.signIn(7L);
		DynamicObject mine = Portal.channel("mine", true);
		DynamicObject other = Portal.store("mdr_customer", "name", "other");
		DynamicObject sent = Portal.store("dpa_oem_saleorder", "sendcustomer", mine);
		// Sent to a customer that is not the user's channel, so it must not be listed.
		Portal.store("dpa_oem_saleorder", "sendcustomer", other);

		ListView list = Portal.list("dpa_oem_saleorder");
		assertEquals(Arrays.asList(sent.getPkValue()), Portal.pks(list.getRows()));
		assertEquals("mine", ((CommonFilterColumn) list.getFilterColumns().get(0)).getComboItems().get(0).getCaption().toString());
		assertEquals(Arrays.asList(mine.getPkValue()), Portal.pks(list.filterF7("sendcustomer.id")));

		// The operation acts on the selected row; the opened bill carries that row's pk and AUDIT
		// status.
		list.select(sent.getPkValue());
		list.invokeOperation("inventoryreport");
		BillShowParameter opened = (BillShowParameter) list.getChild("dpa_oem_saleorder").getFormShowParameter();
		assertEquals(sent.getPkValue(), opened.getPkId());
		assertEquals(BillOperationStatus.AUDIT, opened.getBillStatus());
	}
}
