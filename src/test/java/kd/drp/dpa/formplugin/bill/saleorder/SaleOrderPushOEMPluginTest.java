/*
 * Converts bbc_saleorder records to bbc_oemsaleorder and checks the result. It covers numbering
 * from a code rule or, without one, a distinct oem- number, and five date fields set to today.
 * Only entry rows with an item and a quantity above zero are copied, and an order with no row left
 * is refused. The last test opens a pushed order in its edit form and submits it.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.drp.dpa.formplugin.Portal;

class SaleOrderPushOEMPluginTest {

	@Test
	void anOemOrderGetsARuleNumberTodaysDatesAndTheRowsWithAnItemAndAQuantity() {
		Portal.signIn(7L);
		Portal.store("bos_coderule", "entitynumber", "bbc_oemsaleorder", "prefix", "OEM-");
		DynamicObject item = Portal.store("mdr_item_info", "name", "tea");
		DynamicObject order = Portal.store("bbc_saleorder", "billno", "SO-1");
		// Only this row has both an item and a quantity above zero. The next row drops for
		// quantity 0 and the third for having no item.
		DynamicObject kept = Portal.row(order, "itementry", "item", item, "alterqty", "5");
		Portal.row(order, "itementry", "item", item, "alterqty", "0");
		Portal.row(order, "itementry", "alterqty", "3");

		DynamicObject oem = ConvertServiceHelper.push("bbc_saleorder", "bbc_oemsaleorder", order.getPkValue()).get(0);
		assertEquals("OEM-1", oem.get("billno"));
		// Dates are compared as yyyy-MM-dd text so the time of day does not matter, though a run
		// that crosses midnight would fail.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		for (String date : new String[] { "createdate", "needcompletedate", "completedate", "needshipmentdate", "shipmentdate" }) {
			assertEquals(today, new SimpleDateFormat("yyyy-MM-dd").format(oem.getDate(date)));
		}
		assertEquals("A", oem.get("productstatus"));
		assertEquals("A", oem.get("sendstatus"));
		List<DynamicObject> rows = Portal.list("bbc_oemsaleorder").getRows().get(0).getDynamicObjectCollection("itementry");
		assertEquals(1, rows.size());
		// planproductqty takes the source alterqty, 5.
		assertEquals(new BigDecimal("5"), rows.get(0).get("planproductqty"));
		assertEquals(kept.getPkValue(), rows.get(0).get("srcbillentryid"));
		// The entry ship date mirrors the header's needshipmentdate.
		assertEquals(oem.get("needshipmentdate"), rows.get(0).get("entryneedshipmentdate"));
	}

	@Test
	void withoutARuleTheNumberIsTheTimeAndAnOrderWithNoRowLeftIsRefused() {
		Portal.signIn(7L);
		DynamicObject item = Portal.store("mdr_item_info", "name", "tea");
		// Ten orders pushed in one call check that numbers made without a code rule stay distinct
		// within a batch.
		Object[] pks = new Object[10];
		for (int i = 0; i < pks.length; i++) {
			DynamicObject order = Portal.store("bbc_saleorder", "billno", "SO-" + i);
			Portal.row(order, "itementry", "item", item, "alterqty", "2");
			pks[i] = order.getPkValue();
		}
		// Its only row has quantity 0, so no row is left once rows are filtered.
		DynamicObject confirmed = Portal.store("bbc_saleorder", "billno", "SO-10");
		Portal.row(confirmed, "itementry", "item", item, "alterqty", "0");

		List<Object> numbers = Portal.values(ConvertServiceHelper.push("bbc_saleorder", "bbc_oemsaleorder", pks), "billno");
		assertTrue(numbers.get(0).toString().startsWith("oem-"));
		assertEquals(pks.length, new HashSet<>(numbers).size());
		KDBizException refused = assertThrows(KDBizException.class,
				() -> ConvertServiceHelper.push("bbc_saleorder", "bbc_oemsaleorder", confirmed.getPkValue()));
		assertEquals("该销售订单所有分录数据的确认数量等于已分货数量,不允许下达", refused.getMessage());
		// The refused push stores nothing, so only the ten earlier OEM orders remain.
		assertEquals(pks.length, Portal.list("bbc_oemsaleorder").getRows().size());
	}

	@Test
	void anAuditedOrdersOemOrderStartsAsANewBillAndSubmits() {
		Portal.signIn(7L);
		// The source has billstatus C, yet the pushed OEM order still opens as a new bill, and
		// submit moves it to B.
		DynamicObject order = Portal.store("bbc_saleorder", "billno", "SO-1", "billstatus", "C");
		Portal.row(order, "itementry", "item", Portal.store("mdr_item_info", "name", "tea"), "alterqty", "5");
		DynamicObject oem = ConvertServiceHelper.push("bbc_saleorder", "bbc_oemsaleorder", order.getPkValue()).get(0);

		// The edit-form helper of OEMSaleOrderEditPluginTest opens the pushed record.
		FormView view = OEMSaleOrderEditPluginTest.open(oem);
		view.invokeOperation("submit");
		assertEquals("B", view.getModel().getValue("billstatus"));
		assertEquals(Arrays.asList("提交成功"), view.getMessages());
	}
}
