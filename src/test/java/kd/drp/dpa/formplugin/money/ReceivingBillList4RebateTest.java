/*
 * Tests the rebate receipts list form, which filters receiving bills by an orderid passed as a
 * list parameter. With orderid 501 only that order's bill appears, not the one for 502. With no
 * orderid the list has no rows at all rather than every bill.
 */
package kd.drp.dpa.formplugin.money;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.drp.dpa.formplugin.Portal;

class ReceivingBillList4RebateTest {

	@Test
	void showsTheReceiptsOfTheOrderGivenAndNoneWithoutOne() {
		Portal.signIn(7L);
		DynamicObject ofOrder = Portal.store("mdr_money_receivingbill", "orderid", "501");
		Portal.store("mdr_money_receivingbill", "orderid", "502");

		String form = "dpa_rebate_receivingbill_list";
		assertEquals(Arrays.asList(ofOrder.getPkValue()),
				Portal.pks(Portal.list(new ListShowParameter(), form, "mdr_money_receivingbill", "orderid", "501").getRows()));
		assertTrue(Portal.list(new ListShowParameter(), form, "mdr_money_receivingbill").getRows().isEmpty());
	}
}
