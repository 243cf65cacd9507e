/*
 * Tests the my-receipt list. It shows the records of the user's channel only and offers only that
 * channel in its customer filter F7. Setdefault moves the default flag to the selected record and
 * the list reloads. A lookup-mode list of the same form shows all three records, including the
 * other customer's.
 */
package kd.drp.dpa.formplugin.receipt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.drp.dpa.formplugin.Portal;

class MyReceiptListPluginTest {

	@Test
	void showsTheAuthorizedChannelsReceiptsAndRefreshesAfterSetDefault() {
		Portal.signIn(7L);
		DynamicObject mine = Portal.channel("mine", true);
		DynamicObject other = Portal.store("mdr_customer", "name", "other");
		DynamicObject a = Portal.store("mdr_myreceipt", "customer", mine, "name", "a", "isdefault", true);
		DynamicObject b = Portal.store("mdr_myreceipt", "customer", mine, "name", "b");
		DynamicObject c = Portal.store("mdr_myreceipt", "customer", other, "name", "c");

		ListView list = Portal.list("mdr_myreceipt");
		assertEquals(Arrays.asList(a.getPkValue(), b.getPkValue()), Portal.pks(list.getRows()));
		assertEquals(Arrays.asList(mine.getPkValue()), Portal.pks(list.filterF7("customer.id")));

		list.select(b.getPkValue());
		list.invokeOperation("setdefault");
		// Rows come back as a then b. After setdefault on b, a has lost its default and b has
		// gained it, so the flag stays on one record of the channel.
		assertEquals(Arrays.asList(false, true), Arrays.asList(list.getRows().get(0).get("isdefault"), list.getRows().get(1).get("isdefault")));

		ListShowParameter lookup = new ListShowParameter();
		lookup.setBillFormId("mdr_myreceipt");
		lookup.setLookUp(true);
		ListView f7 = (ListView) FormView.open(lookup);
		assertEquals(Arrays.asList(a.getPkValue(), b.getPkValue(), c.getPkValue()), Portal.pks(f7.getRows()));
	}
}
