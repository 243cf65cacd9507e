/*
 * Tests the my-balance list. It shows only the balances of the user's channel and fills its two
 * filter columns with the suppliers and the channels. Its checkdetail operation opens the receipt
 * list of the selected balance. The receipt helper stores a receipt from a supplier to a customer
 * with a given receiving type.
 */
package kd.drp.dpa.formplugin.money;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.mvc.list.ListView;
import kd.drp.dpa.formplugin.Portal;

class MyBalanceListPluginTest {

	/**
	 * The other customer's balance is hidden. The first filter column's first item is the supplier
	 * and the second column's is the user's channel.
	 */
	@Test
	void showsTheUsersBalancesListsTheirSuppliersAndOpensTheReceiptsOfOne() {
		Portal.signIn(7L);
		DynamicObject mine = Portal.channel("mine", true);
		DynamicObject supplier = Portal.store("mdr_customer", "name", "supplier");
		DynamicObject other = Portal.store("mdr_customer", "name", "other");
		Portal.authorize(mine, supplier);
		DynamicObject balance = Portal.store("mdr_mybalance", "customer", mine, "owner", supplier, "balance", "10");
		Portal.store("mdr_mybalance", "customer", other, "owner", supplier, "balance", "20");
		DynamicObject advance = receipt(supplier, mine, "0");
		DynamicObject returned = receipt(supplier, mine, "5");
		receipt(supplier, mine, "2");
		receipt(supplier, other, "0");

		ListView list = Portal.list("mdr_mybalance");
		assertEquals(Arrays.asList(balance.getPkValue()), Portal.pks(list.getRows()));
		assertEquals("supplier", ((CommonFilterColumn) list.getFilterColumns().get(0)).getComboItems().get(0).getCaption().toString());
		assertEquals("mine", ((CommonFilterColumn) list.getFilterColumns().get(1)).getComboItems().get(0).getCaption().toString());

		// Checkdetail with no row selected only adds a message. With the balance selected, the
		// child list shows the supplier's receipts to mine with types 0 and 5, while type 2 and
		// the receipt to the other customer are left out.
		list.invokeOperation("checkdetail");
		assertEquals(Arrays.asList("请选择一条记录！"), list.getMessages());
		list.select(balance.getPkValue());
		list.invokeOperation("checkdetail");
		ListView receipts = (ListView) list.getChild("mdr_money_receiveinh");
		assertEquals(Arrays.asList(advance.getPkValue(), returned.getPkValue()), Portal.pks(receipts.getRows()));

		// Neither a double-click nor the balance hyperlink opens a my-balance form.
		list.doubleClick("billlistap", balance.getPkValue());
		list.hyperLinkClick("billlistap", "balance", balance.getPkValue());
		assertTrue(list.getChild("mdr_mybalance") == null);
	}

	/**
	 * The owner argument is the receiving side and the customer is stored as contactscustomer, the
	 * paying side.
	 */
	private static DynamicObject receipt(DynamicObject owner, DynamicObject customer, String type) {
		return Portal.store("mdr_money_receiveinh", "owner", owner, "contactscustomer", customer, "receivingtype", type);
	}
}
