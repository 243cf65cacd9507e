/*
 * Tests two mobile lists that take an "orderid" parameter and show only the rows of that order.
 * Received money records are matched through their order reference to the given order's pk.
 * Payment records are matched on their text orderid. A hyperlink click on a payment row opens no
 * child page.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.drp.dpa.formplugin.Portal;

/** MoneyReceivedRecordListMobPlugin and PaymentBillListMobPlugin. */
class MobileMoneyListPluginsTest {

	@Test
	void theReceivedMoneyRecordsOfTheOrderGiven() {
		Portal.signIn(7L);
		DynamicObject order = Portal.store("bbc_saleorder", "billno", "SO-1");
		// Only this record belongs to SO-1; the one stored next points at SO-2 and must be
		// filtered out.
		DynamicObject received = Portal.store("dpa_money_received_record", "order", order, "amount", "5");
		Portal.store("dpa_money_received_record", "order", Portal.store("bbc_saleorder", "billno", "SO-2"));

		// Here the parameter is the order's pk, not its billno.
		ListView list = Portal.list(new MobileListShowParameter(), "bos_moblist", "dpa_money_received_record", "orderid", order.getPkValue());
		assertEquals(Arrays.asList(received.getPkValue()), Portal.pks(list.getRows()));
	}

	@Test
	void thePaymentsOfTheOrderGivenWhichDoNotOpen() {
		Portal.signIn(7L);
		DynamicObject paid = Portal.store("mdr_money_receiveinh", "orderid", "501");
		// Same entity with orderid "502", which the "501" filter must drop.
		Portal.store("mdr_money_receiveinh", "orderid", "502");

		ListView list = Portal.list(new MobileListShowParameter(), "bos_moblist", "mdr_money_receiveinh", "orderid", "501");
		assertEquals(Arrays.asList(paid.getPkValue()), Portal.pks(list.getRows()));
		list.hyperLinkClick("billlistap", "orderid", paid.getPkValue());
		// The orderid link on a payment row opens nothing, so the list keeps no child views.
		assertTrue(list.getChildren().isEmpty());
	}
}
