/*
 * Checks the shopping cart list form over lines stored for a Mall setup. It lists only the
 * signed-in user's lines and narrows them by search or class. Quantity changes convert and save,
 * and a zero quantity deletes the line. Row clicks toggle a selection that delete and go-to-order
 * act on; with nothing selected, go-to-order takes every line.
 */
package kd.drp.dpa.formplugin.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.drp.dpa.formplugin.Portal;

class ShoppingCartEditPluginTest {

	private static final String LIST = "itemlist";

	@Test
	void listsTheUsersCartAndAQuantityConvertsPricesAndSavesTheLineAndZeroDeletesIt() {
		Mall mall = new Mall();
		DynamicObject teaLine = line(mall, mall.tea, "24", "2");
		DynamicObject cakeLine = line(mall, mall.cake, "1", null);
		// A line for user 8, not the signed-in user 7, so it must not be listed.
		Portal.store("mdr_shopping_cart", "owner", mall.shop, "customer", mall.factory, "user", 8L, "item", mall.tea, "unit", mall.piece, "qty", "9");

		FormView cart = Portal.open("mdr_shopping_cart_list");
		assertEquals(Arrays.asList(teaLine.getPkValue(), cakeLine.getPkValue()), Portal.values(cart.getModel().getEntryEntity(LIST), "cartid"));
		// Row 0 is the tea line, showing the 2 boxes it was stored with.
		assertEquals(new BigDecimal("2"), cart.getModel().getValue("assistqty", 0));
		cart.search("searchap", "CAK");
		assertEquals(Arrays.asList(cakeLine.getPkValue()), Portal.values(cart.getModel().getEntryEntity(LIST), "cartid"));
		// The expected list holds tea only, so the class choice is not combined with the earlier
		// CAK search.
		cart.setValue("itemclass", mall.drinks.getPkValue());
		assertEquals(Arrays.asList(teaLine.getPkValue()), Portal.values(cart.getModel().getEntryEntity(LIST), "cartid"));

		cart.setValue("assistqty", "3", 0);
		// Tea converts at 12 a box, so 3 boxes give 36, and the stored line is updated at once.
		assertEquals(new BigDecimal("36"), cart.getModel().getValue("qty", 0));
		assertEquals(new BigDecimal("36"), Portal.list("mdr_shopping_cart").getRows().get(0).get("qty"));
		cart.setValue("qty", "0", 0);
		// Three lines were stored including user 8's; setting zero deletes the tea line, leaving
		// two.
		assertEquals(2, Portal.list("mdr_shopping_cart").getRows().size());
	}

	@Test
	void deleteRemovesTheChosenLinesAndGotoOrderTakesTheChosenOrAllLines() {
		Mall mall = new Mall();
		DynamicObject teaLine = line(mall, mall.tea, "24", "2");
		DynamicObject cakeLine = line(mall, mall.cake, "1", null);

		FormView cart = Portal.open("mdr_shopping_cart_list");
		// A cell click selects row 1, the cake line, so go-to-order passes only that line.
		cart.cellClick(LIST, "item", 1);
		cart.itemClick("toolbarap", "gotoorder");
		assertEquals(Arrays.asList(cakeLine.getPkValue()), cart.getChild("dpa_purorder").getFormShowParameter().getCustomParam("cartList"));
		// Clicking the same row again clears its selection, so go-to-order falls back to all
		// lines.
		cart.cellClick(LIST, "item", 1);
		cart.itemClick("toolbarap", "gotoorder");
		assertEquals(Arrays.asList(teaLine.getPkValue(), cakeLine.getPkValue()), cart.getChild("dpa_purorder").getFormShowParameter().getCustomParam("cartList"));

		cart.cellClick(LIST, "item", 0);
		cart.cellClick(LIST, "item", 1);
		// Deleting removes both selected lines from storage and from the shown list.
		cart.itemClick("toolbarap", "delete");
		List<DynamicObject> left = Portal.list("mdr_shopping_cart").getRows();
		assertTrue(left.isEmpty());
		assertEquals(0, cart.getModel().getEntryRowCount(LIST));
		// On an empty cart go-to-order only adds a message, which is the single message counted
		// below.
		cart.itemClick("toolbarap", "gotoorder");
		cart.itemClick("toolbarap", "gotoitempick");
		// Going back to picking passes the shop as the owner.
		assertEquals(mall.shop.getPkValue(), cart.getChild("mdr_item_pick").getFormShowParameter().getCustomParam("ownerId"));
		assertEquals(1, cart.getMessages().size());
	}

	@Test
	void openedForASupplierAndAChannelListsTheirLinesWithoutATip() {
		Mall mall = new Mall();
		DynamicObject teaLine = line(mall, mall.tea, "24", "2");

		FormView cart = Portal.open("mdr_shopping_cart_list", "customerId", mall.factory.getPkValue(), "ownerId", mall.shop.getPkValue());
		assertEquals(Arrays.asList(teaLine.getPkValue()), Portal.values(cart.getModel().getEntryEntity(LIST), "cartid"));
		// Opened with supplier and channel parameters, the form shows their lines without adding
		// any message.
		assertTrue(cart.getMessages().isEmpty());
	}

	@Test
	void twoDeletesInARowEmptyTheCart() {
		Mall mall = new Mall();
		line(mall, mall.tea, "24", "2");
		line(mall, mall.cake, "1", null);
		line(mall, mall.tea, "12", "1");

		FormView cart = Portal.open("mdr_shopping_cart_list");
		cart.cellClick(LIST, "item", 0);
		// Rows 0 and 2 are both tea lines; after deleting them the cake line moves up to row 0.
		cart.cellClick(LIST, "item", 2);
		cart.itemClick("toolbarap", "delete");
		// Row 0 now means the cake line, so the selection must follow the reloaded list for this
		// delete to empty the cart.
		cart.cellClick(LIST, "item", 0);
		cart.itemClick("toolbarap", "delete");
		assertTrue(Portal.list("mdr_shopping_cart").getRows().isEmpty());
	}

	/**
	 * Stores a cart line for user 7, the user the Mall signs in; the box assist unit is set only
	 * when an assist quantity is given, and the price is always 5.
	 */
	private static DynamicObject line(Mall mall, DynamicObject item, String qty, String assistqty) {
		return Portal.store("mdr_shopping_cart", "owner", mall.shop, "customer", mall.factory, "user", 7L, "item", item, "unit", mall.piece,
				"assistunit", assistqty == null ? null : mall.box, "qty", qty, "assistqty", assistqty, "price", "5");
	}
}
