/*
 * Pushes two mdr_purorder records to dpa_purorder and checks that target numbers come from the PO-
 * code rule in push order, PO-1 then PO-2. The source's own MDR-9 is not carried across, and a
 * source without a number still converts.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.drp.dpa.formplugin.Portal;

class SaleOrderBillnoConvertPluginTest {

	@Test
	void aConvertedOrderGetsItsNumberFromTheRuleNotFromItsSource() {
		Portal.signIn(7L);
		Portal.store("bos_coderule", "entitynumber", "dpa_purorder", "prefix", "PO-");
		DynamicObject unnumbered = Portal.store("mdr_purorder");
		DynamicObject numbered = Portal.store("mdr_purorder", "billno", "MDR-9");

		assertEquals(Arrays.asList("PO-1", "PO-2"), Portal.values(
				ConvertServiceHelper.push("mdr_purorder", "dpa_purorder", unnumbered.getPkValue(), numbered.getPkValue()), "billno"));
	}
}
