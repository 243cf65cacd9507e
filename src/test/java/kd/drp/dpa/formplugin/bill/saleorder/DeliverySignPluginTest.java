/*
 * Tests the delivery sign form opened for a list of purchase order ids. They check which
 * delivery-record detail rows it lists and that clicking a record number selects every row of that
 * record. They also check that the logistics change page gets the chosen record, and that signing
 * writes the quantities and feedback back to the stored record, marks it signed and closes the
 * form. Each test signs in as user 7 and builds its data with Portal before opening the form.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.dpa.formplugin.Portal;

class DeliverySignPluginTest {

	/**
	 * Key of the entry grid that holds one row per delivery detail line.
	 */
	private static final String GRID = "deliveryrecordlist";

	@Test
	void signsTheChosenDeliveryRecordsRowsWithTheirQuantitiesAndCloses() {
		// Four detail rows are stored, but only DR-1's two qualify: DR-1 links to the order once
		// by srcbillid and once by mainbillid. DR-2 is already signed (signstatus "1"), and DR-3
		// points at another order id. This is why the grid count below is 2.
		Portal.signIn(7L);
		DynamicObject order = Portal.store("dpa_purorder", "billno", "SO-1");
		DynamicObject record = Portal.store("bbc_delivery_record", "billno", "DR-1");
		Portal.row(record, "deliverydetail", "srcbillid", order.getPkValue(), "deliverqty", "5");
		Portal.row(record, "deliverydetail", "mainbillid", order.getPkValue(), "deliverqty", "2");
		Portal.row(Portal.store("bbc_delivery_record", "billno", "DR-2", "signstatus", "1"), "deliverydetail", "srcbillid", order.getPkValue());
		Portal.row(Portal.store("bbc_delivery_record", "billno", "DR-3"), "deliverydetail", "srcbillid", 1L);

		FormView sign = Portal.open("mdr_delivery_sign", "orderList", Arrays.asList(order.getPkValue()));
		assertEquals(2, sign.getModel().getEntryRowCount(GRID));
		// The sign quantity of a row starts at that row's delivered quantity, 5 for DR-1's first
		// line.
		assertEquals(new BigDecimal("5"), sign.getModel().getValue("signqty", 0));
		// Clicking the record number in row 1 selects both rows of DR-1, so the sorted selection
		// is {0, 1}.
		sign.cellClick(GRID, "deliveryrecordno", 1);
		assertArrayEquals(new int[] { 0, 1 }, Arrays.stream((int[]) sign.getClientValue(GRID, "selected")).sorted().toArray());
		sign.itemClick("toolbarap", "editlogistics");
		assertEquals(record.getPkValue(), sign.getChild("mdr_logistics_change").getFormShowParameter().getCustomParam("deliveryRecord"));
		// Row 1 is signed for 1 of its 2 delivered, while row 0 keeps its default 5, so the stored
		// rows read 5 and 1.
		sign.setValue("signqty", "1", 1);
		sign.setValue("feedback", "缺一件", 1);
		sign.itemClick("toolbarap", "sign");

		DynamicObject signed = BusinessDataServiceHelper.loadSingle(record.getPkValue(), "bbc_delivery_record");
		assertEquals("1", signed.get("signstatus"));
		// Row order in the stored collection follows the order the rows were stored in.
		assertEquals(Arrays.asList(new BigDecimal("5"), new BigDecimal("1")), Portal.values(signed.getDynamicObjectCollection("deliverydetail"), "signqty"));
		assertEquals("缺一件", signed.getDynamicObjectCollection("deliverydetail").get(1).get("feedback"));
		assertTrue(sign.isClosed());
		assertEquals(Arrays.asList("签收成功"), sign.getMessages());
	}

	@Test
	void editLogisticsNeedsOneRowAndOpensTheLogisticsChange() {
		// Only one detail row exists, so the grid has a single row 0.
		Portal.signIn(7L);
		DynamicObject order = Portal.store("dpa_purorder", "billno", "SO-1");
		DynamicObject record = Portal.store("bbc_delivery_record", "billno", "DR-1");
		Portal.row(record, "deliverydetail", "srcbillid", order.getPkValue(), "deliverqty", "5");

		FormView sign = Portal.open("mdr_delivery_sign", "orderList", Arrays.asList(order.getPkValue()));
		// With no row selected this first click only gives the warning asserted below; the click
		// after selecting row 0 opens the logistics change page.
		sign.itemClick("toolbarap", "editlogistics");
		sign.cellClick(GRID, "item", 0);
		sign.itemClick("toolbarap", "editlogistics");
		assertEquals(Arrays.asList("请先选中要修改物流信息的发货记录！"), sign.getMessages());
		assertEquals(record.getPkValue(), sign.getChild("mdr_logistics_change").getFormShowParameter().getCustomParam("deliveryRecord"));
	}
}
