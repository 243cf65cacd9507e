/*
 * Tests the OEM sale order edit form. On each row the stock quantity cannot exceed the issued
 * quantity or what is left after completion, and the planned and deliverable quantities are
 * derived from it. Status operations run on the stored order, a submit before saving stores the
 * edited order first, and the tabs load embedded lists of the order's delivery records and
 * completion reports. The static helpers open an order by pk and read list rows; the report tests
 * reuse them.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.dpa.formplugin.Portal;

class OEMSaleOrderEditPluginTest {

	private static final String OEM = "dpa_oem_saleorder";

	@Test
	void stockAboveWhatTheRowAllowsIsRevertedElseThePlannedAndDeliverableQuantitiesFollow() {
		Portal.signIn(7L);
		// The total of 13 matches the rows' issued quantities, 10 and 3.
		DynamicObject order = Portal.store(OEM, "totalalterqty", "13");
		Portal.row(order, "itementry", "alterqty", "10", "completeqty", "4");
		Portal.row(order, "itementry", "alterqty", "3");

		FormView view = open(order);
		// Row 0 issues 10 with 4 already completed. 12 exceeds the issued 10, giving the first
		// message; 7 exceeds the remaining 10 - 4 = 6, giving the second message, and the field
		// ends at zero.
		view.setValue("existstoreqty", "12", 0);
		view.setValue("existstoreqty", "7", 0);
		assertEquals(BigDecimal.ZERO, view.getModel().getValue("existstoreqty", 0));
		// With 5 in stock, planned is 10 - 5 = 5 and deliverable is 5 + 4 completed = 9.
		view.setValue("existstoreqty", "5", 0);
		assertEquals(Arrays.asList(new BigDecimal("5"), new BigDecimal("9")), rowValues(view, 0));
		// Row 1 issues 3 with nothing completed, so 2 in stock gives planned 3 - 2 = 1 and
		// deliverable 2 + 0 = 2.
		view.setValue("existstoreqty", "2", 1);
		assertEquals(Arrays.asList(new BigDecimal("1"), new BigDecimal("2")), rowValues(view, 1));
		assertEquals(Arrays.asList("现有库存量不能大于下达数量", "现有库存量不能大于下达数量和累计已完工数量的差量"), view.getMessages());

		// Changing row 1's issued quantity to 8 recomputes the header total to 10 + 8 = 18.
		view.setValue("alterqty", "8", 1);
		assertEquals(new BigDecimal("18"), view.getModel().getValue("totalalterqty"));
	}

	@Test
	void statusOperationsRunOnTheStoredOrderAndReportSuccessOrTheFailure() {
		Portal.signIn(7L);
		FormView view = open(Portal.store(OEM));
		// Submit moves the status to "B", and audit then moves it to "C". Unsubmit is refused on
		// an audited order, so the status stays "C" and the third message is the refusal.
		view.invokeOperation("submit");
		assertEquals("B", view.getModel().getValue("billstatus"));
		view.invokeOperation("audit");
		view.invokeOperation("unsubmit");
		assertEquals("C", view.getModel().getValue("billstatus"));
		assertEquals(Arrays.asList("提交成功", "审核成功", "只有已提交的单据才能撤销提交"), view.getMessages());
	}

	@Test
	void submitRunsOnTheOrderAsEditedAlsoBeforeItIsSaved() {
		Portal.signIn(7L);
		FormView view = Portal.open(OEM);
		view.setValue("totalalterqty", "7");
		view.invokeOperation("submit");
		// The form was never saved, yet the submit stored the order under bbc_oemsaleorder with
		// status "B" and the edited total 7.
		DynamicObject[] stored = BusinessDataServiceHelper.load("bbc_oemsaleorder", "billstatus,totalalterqty", null);
		assertEquals(Arrays.asList("B", new BigDecimal("7")), Arrays.asList(stored[0].get("billstatus"), stored[0].get("totalalterqty")));
		assertEquals(Arrays.asList("提交成功"), view.getMessages());
	}

	@Test
	void theTabsShowTheOrdersDeliveryRecordsAndCompletionReports() {
		Portal.signIn(7L);
		DynamicObject order = Portal.store(OEM);
		String id = String.valueOf(order.getPkValue());
		// Of the two delivery records on the order id, only the one whose source bill type is
		// "oemorder" belongs in the tab. Of the two reports, only the one with this order's id
		// does.
		DynamicObject delivered = Portal.store("bbc_delivery_record", "sourcebilltype", "oemorder", "sourcebillid", id);
		Portal.store("bbc_delivery_record", "sourcebilltype", "saleorder", "sourcebillid", id);
		DynamicObject report = Portal.store("dpa_oemcompletereport", "sourcebillid", id);
		Portal.store("dpa_oemcompletereport", "sourcebillid", "1");

		FormView view = open(order);
		// Selecting each tab is what loads its embedded list; the delivery list is shown in the
		// container keyed by that tab.
		view.selectTab("tabap", "deliveryrecordtb");
		view.selectTab("tabap", "completereportpage");
		FormView deliveries = view.getChild("bbc_order_delivery_list");
		assertEquals(ShowType.InContainer, deliveries.getFormShowParameter().getOpenStyle().getShowType());
		assertEquals("deliveryrecordtb", deliveries.getFormShowParameter().getOpenStyle().getTargetKey());
		assertEquals(Arrays.asList(delivered.getPkValue()), Portal.pks(rows(deliveries)));
		assertEquals(Arrays.asList(report.getPkValue()), Portal.pks(rows(view.getChild("dpa_oemreport_list"))));
	}

	/**
	 * Opens the stored OEM order in the bill form by its pk.
	 */
	static FormView open(DynamicObject order) {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(OEM);
		parameter.setPkId(order.getPkValue());
		return FormView.open(parameter);
	}

	/**
	 * Planned and deliverable quantities of one row, in that order.
	 */
	private static List<Object> rowValues(FormView view, int row) {
		return Arrays.asList(view.getModel().getValue("planproductqty", row), view.getModel().getValue("deliverableqty", row));
	}

	/**
	 * Rows of the list control keyed billlistap, the key the embedded bill lists use.
	 */
	static List<DynamicObject> rows(FormView view) {
		return rows(view, "billlistap");
	}

	@SuppressWarnings("unchecked")
	static List<DynamicObject> rows(FormView view, String listKey) {
		return (List<DynamicObject>) view.getClientValue(listKey, "rows");
	}
}
