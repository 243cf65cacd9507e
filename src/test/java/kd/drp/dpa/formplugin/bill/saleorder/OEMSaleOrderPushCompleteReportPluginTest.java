/*
 * Tests the push from an OEM sale order to a completion report. Only rows completed now carry
 * over. The report gets a number from a code rule when one exists and otherwise a
 * "completereport-" number, and it keeps the order's pk as text in sourcebillid. A push with
 * nothing completed is refused. The last test pushes a sale order to an OEM order and on to a
 * report, then checks that both appear in the owner's lists.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.drp.dpa.formplugin.Portal;

class OEMSaleOrderPushCompleteReportPluginTest {

	private static final String OEM = "bbc_oemsaleorder";
	private static final String REPORT = "bbc_oemcompletereport";

	@Test
	void aReportGetsANumberAndTheRowsCompletedNow() {
		Portal.signIn(7L);
		DynamicObject oem = Portal.store(OEM, "billno", "OEM-1");
		// One row completes 4 now and the other 0; only the first reaches the report, giving a
		// single report row with 4.
		Portal.row(oem, "itementry", "nowcompleteqty", "4");
		Portal.row(oem, "itementry", "nowcompleteqty", "0");

		DynamicObject report = ConvertServiceHelper.push(OEM, REPORT, oem.getPkValue()).get(0);
		// No code rule exists for the report yet, so the number takes the default prefix.
		assertTrue(report.getString("billno").startsWith("completereport-"));
		assertEquals(String.valueOf(oem.getPkValue()), report.get("sourcebillid"));
		assertEquals(1, report.getDynamicObjectCollection("itementry").size());
		assertEquals(new BigDecimal("4"), report.getDynamicObjectCollection("itementry").get(0).get("nowcompleteqty"));

		// The rule's serial stands at 41, so the next number is the prefix plus 42, "CR-42".
		Portal.store("bos_coderule", "entitynumber", REPORT, "prefix", "CR-", "serial", 41);
		assertEquals("CR-42", ConvertServiceHelper.push(OEM, REPORT, oem.getPkValue()).get(0).get("billno"));
	}

	@Test
	void anOrderWithNothingCompletedIsRefused() {
		Portal.signIn(7L);
		DynamicObject oem = Portal.store(OEM, "billno", "OEM-1");
		// Every row completes 0, so nothing is left to issue and the push throws with this
		// message.
		Portal.row(oem, "itementry", "nowcompleteqty", "0");

		KDBizException refused = assertThrows(KDBizException.class, () -> ConvertServiceHelper.push(OEM, REPORT, oem.getPkValue()));
		assertEquals("OEM订单所有分录数据的下达数量已等于累计已完工数量,不允许下达", refused.getMessage());
	}

	@Test
	void aPushedOemOrderAndItsReportShowInTheOwnersLists() {
		Portal.signIn(7L);
		DynamicObject owner = Portal.channel("owner", true);
		DynamicObject order = Portal.store("bbc_saleorder", "owner", owner);
		// The row is sent to the owner channel with 5 issued; after the push, the OEM row is
		// completed for all 5 and stored before the report push reads it.
		Portal.row(order, "itementry", "item", Portal.store("mdr_item_info", "name", "tea"), "alterqty", "5", "sendcustomer", owner);
		DynamicObject oem = ConvertServiceHelper.push("bbc_saleorder", OEM, order.getPkValue()).get(0);
		oem.getDynamicObjectCollection("itementry").get(0).set("nowcompleteqty", "5");
		Portal.store(oem);
		DynamicObject report = ConvertServiceHelper.push(OEM, REPORT, oem.getPkValue()).get(0);

		// Both the OEM order and its report show in their lists for the owner channel.
		assertEquals(Arrays.asList(oem.getPkValue()), Portal.pks(Portal.list("dpa_oem_saleorder").getRows()));
		assertEquals(Arrays.asList(report.getPkValue()), Portal.pks(Portal.list("dpa_oemcompletereport").getRows()));
	}
}
