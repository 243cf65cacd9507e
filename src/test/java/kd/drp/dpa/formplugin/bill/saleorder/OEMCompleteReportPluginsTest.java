/*
 * Tests the OEM completion report forms: the edit form, its list, and an embedded list page.
 * Saving a report opens a fresh one in a new main tab. The list shows only reports delivered to
 * the signed-in user's channel, and its delivery filter offers only that channel. The embedded
 * page applies the serialized QFilter passed as "filterStr" and opens a row's bill from its number
 * link.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.drp.dpa.formplugin.Portal;

/** OEMCompleteReportEditPlugin, OEMCompleteReportListPlugin and OEMCompleteReportPagePlugins. */
class OEMCompleteReportPluginsTest {

	private static final String REPORT = "dpa_oemcompletereport";

	@Test
	void aSavedReportOpensANewOne() {
		Portal.signIn(7L);
		FormView report = Portal.open(REPORT);
		// After a save the form opens another report form, not a list, in ADDNEW status and as a
		// new main tab.
		report.invokeOperation("save");
		FormView next = report.getChild(REPORT);
		assertFalse(next instanceof ListView);
		assertEquals(OperationStatus.ADDNEW, next.getFormShowParameter().getStatus());
		assertEquals(ShowType.MainNewTabPage, next.getFormShowParameter().getOpenStyle().getShowType());
	}

	@Test
	void theListShowsTheReportsDeliveredToTheUsersChannelsAndLimitsTheFilter() {
		Portal.signIn(7L);
		DynamicObject mine = Portal.channel("mine", true);
		// Only this report goes to the channel made for the user; the next one goes to an
		// unrelated customer and must not show.
		DynamicObject delivered = Portal.store(REPORT, "delivery", mine);
		Portal.store(REPORT, "delivery", Portal.store("mdr_customer", "name", "other"));

		ListView list = Portal.list(REPORT);
		assertEquals(Arrays.asList(delivered.getPkValue()), Portal.pks(list.getRows()));
		// The F7 of the delivery filter field is limited to the same channel.
		assertEquals(Arrays.asList(mine.getPkValue()), Portal.pks(list.filterF7("delivery.id")));
	}

	@Test
	void theEmbeddedListKeepsToItsFilterAndAClickOpensTheRowsBill() {
		Portal.signIn(7L);
		// CR-1 has sourcebillid "9" and CR-2 has "8"; the filter below keeps only CR-1.
		DynamicObject report = Portal.store(REPORT, "billno", "CR-1", "sourcebillid", "9");
		Portal.store(REPORT, "billno", "CR-2", "sourcebillid", "8");

		FormView page = Portal.open("dpa_oemreport_list", "filterStr", new QFilter("sourcebillid", "=", "9").toSerializedString());
		// Rows are read from the page's billlistap control through the helper in
		// OEMSaleOrderEditPluginTest.
		assertEquals(Arrays.asList(report.getPkValue()), Portal.pks(OEMSaleOrderEditPluginTest.rows(page)));
		page.hyperLinkClick("billlistap", "billno", report.getPkValue());
		FormView opened = page.getChild(REPORT);
		// The opened bill is bound to the clicked row's pk and loads its billno.
		assertEquals(report.getPkValue(), ((BillShowParameter) opened.getFormShowParameter()).getPkId());
		assertEquals("CR-1", opened.getModel().getValue("billno"));
	}
}
