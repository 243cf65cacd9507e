/*
 * Checks the item picking form for a Mall setup: a shop channel buying from an authorized factory,
 * with tea and cake on sale. The tests cover the preset owner and supplier and the list of items
 * on sale. They also cover quantity and assist quantity conversion with live cart saving, order
 * quantity rules and unit changes. Paging, search and filters are checked, as are the toolbar
 * targets and the F7s. Each test builds its own Mall, which also signs the user in.
 */
package kd.drp.dpa.formplugin.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.drp.dpa.formplugin.Portal;

class ItemPickEditPluginTest {

	/**
	 * Key of the entry list that holds the shown items.
	 */
	private static final String LIST = "itemlist";

	@Test
	void opensOnTheUsersChannelAndItsSupplierAndListsTheItemsOnSale() {
		Mall mall = new Mall();
		// An item without the on-sale flag and without a sale control row for the factory must not
		// be listed.
		Portal.store("mdr_item_info", "name", "not on sale");

		FormView pick = Portal.open("mdr_item_pick");
		assertEquals(mall.shop.getPkValue(), pk(pick.getModel().getValue("owner")));
		assertEquals(mall.factory.getPkValue(), pk(pick.getModel().getValue("customer")));
		List<DynamicObject> rows = pick.getModel().getEntryEntity(LIST);
		// Tea is listed before cake; tea carries serial number 2 and cake 1.
		assertEquals(Arrays.asList(mall.tea.getPkValue(), mall.cake.getPkValue()), Arrays.asList(pk(rows.get(0).get("item")), pk(rows.get(1).get("item"))));
		assertEquals(new BigDecimal("5"), rows.get(0).get("price"));
		assertEquals("BrandA", rows.get(0).get("itembrands"));
		assertEquals(mall.drinks.getPkValue(), rows.get(0).getDynamicObject("item").getDynamicObject("itemclass").getPkValue());
		assertNull(rows.get(1).getDynamicObject("item").get("itemclass"));
		// The prefix is the name of the running promotion on tea, followed by a full-width colon.
		assertTrue(rows.get(0).getString("promotiondetatils").startsWith("spring sale："));
		assertEquals(mall.box.getPkValue(), pk(rows.get(0).get("assistunit")));
		// Cake (row 1) has attributes, so its attribute cell is enabled; tea (row 0) has none and
		// is locked.
		assertEquals(Boolean.TRUE, pick.getClientValue("assistattr", "enable.1"));
		assertEquals(Boolean.FALSE, pick.getClientValue("assistattr", "enable.0"));
	}

	@Test
	void openedForASupplierAndAChannelShowsThatSupplierAndItsItemsOnly() {
		Mall mall = new Mall();
		DynamicObject second = Portal.store("mdr_customer", "name", "second", "enable", true);
		// Authorizing a second supplier for the shop lets the form open on it when both are passed
		// as parameters.
		Portal.authorize(mall.shop, second);
		DynamicObject milk = Portal.store("mdr_item_info", "name", "milk", "isonsell", true, "enable", true, "saleunit", mall.piece, "baseunit", mall.piece);
		Portal.store("mdr_item_salecontrol", "customer", second, "item", milk);

		FormView pick = Portal.open("mdr_item_pick", "customerId", second.getPkValue(), "ownerId", mall.shop.getPkValue());
		assertEquals(second.getPkValue(), pk(pick.getModel().getValue("customer")));
		// Only milk, sold under second's sale control, is listed; the factory's tea and cake are
		// not.
		assertEquals(Arrays.asList(milk.getPkValue()), Portal.values(pick.getModel().getEntryEntity(LIST), "item_id"));
	}

	@Test
	void aQuantityConvertsPricesAndSavesTheCartLineAndZeroRemovesIt() {
		Mall mall = new Mall();
		FormView pick = Portal.open("mdr_item_pick");
		// Tea converts at 12 pieces a box, so 24 gives 2 boxes, and 24 × 5 = 120 as the line
		// amount.
		pick.setValue("qty", "24", 0);
		assertEquals(new BigDecimal("2"), pick.getModel().getValue("assistqty", 0));
		assertEquals(new BigDecimal("120"), pick.getModel().getValue("count", 0));
		// The reverse way: 3 boxes × 12 = 36 pieces, and the cart keeps a single line updated to
		// 36, 3 and 5.
		pick.setValue("assistqty", "3", 0);
		assertEquals(new BigDecimal("36"), pick.getModel().getValue("qty", 0));
		List<DynamicObject> cart = Portal.list("mdr_shopping_cart").getRows();
		assertEquals(1, cart.size());
		assertEquals(Arrays.asList(new BigDecimal("36"), new BigDecimal("3"), new BigDecimal("5")), Arrays.asList(cart.get(0).get("qty"), cart.get(0).get("assistqty"), cart.get(0).get("price")));

		// A quantity of zero deletes the cart line instead of storing a zero row.
		pick.setValue("qty", "0", 0);
		assertTrue(Portal.list("mdr_shopping_cart").getRows().isEmpty());
		// Cake needs an attribute before it can take a quantity, so this gives the warning, and
		// the F7 on that row offers its own attribute value red.
		pick.setValue("qty", "1", 1);
		assertEquals(Arrays.asList("商品开启辅助属性，辅助属性不能为空。"), pick.getMessages());
		assertEquals(Arrays.asList(mall.red.getPkValue()), Portal.pks(pick.f7("assistattr", 1)));
	}

	@Test
	void theOrderQuantityRuleWarnsAndUnderStrongControlRoundsTheQuantity() {
		Mall mall = new Mall();
		// The rule on tea in pieces asks for multiples of 6 with a minimum of 12.
		Portal.store("mdr_orderquantity_rule", "owner", mall.factory, "item", mall.tea, "unit", mall.piece, "qty", "6", "minqty", "12");
		FormView pick = Portal.open("mdr_item_pick");
		// 14 is not a multiple of 6, so the message suggests 18, the next multiple up, but under
		// weak control the 14 is kept.
		pick.setValue("qty", "14", 0);
		assertEquals("第1行商品已启用订货批量，订货数量需为6(件)的倍数。当前购买数量建议为18", pick.getMessages().get(0));
		assertEquals(new BigDecimal("14"), pick.getModel().getValue("qty", 0));

		// The parameter is stored after the form opened, so the form is expected to read it on
		// each change rather than once at opening.
		Portal.store("mdr_sysparam", "number", "isorderquantitystrongcontrol", "value", "1");
		// Under strong control 5 falls below the minimum: a second message is added, and both the
		// row and the cart line are raised to 12.
		pick.setValue("qty", "5", 0);
		assertEquals("第1行商品已启用订货批量，订货数量需大于12(件)。", pick.getMessages().get(1));
		assertEquals(new BigDecimal("12"), pick.getModel().getValue("qty", 0));
		assertEquals(new BigDecimal("12"), Portal.list("mdr_shopping_cart").getRows().get(0).get("qty"));
	}

	@Test
	void aUnitChangeOnAnItemDrivenByItsAssistQuantityConvertsTheAssistQuantity() {
		Mall mall = new Mall();
		// Milk has serial number 3, above tea, so it takes row 0.
		DynamicObject milk = mall.item("milk", 3, "C");
		Portal.row(milk, "unitentry", "unit", mall.box, "rate", "6");
		mall.price(milk, mall.box, "30");
		FormView pick = Portal.open("mdr_item_pick");
		// 2 boxes at 6 pieces each give 12 pieces.
		pick.setValue("assistqty", "2", 0);
		assertEquals(new BigDecimal("12"), pick.getModel().getValue("qty", 0));
		// Switching the unit to box keeps the 2 boxes, so the quantity becomes 2 and the amount 2
		// × 30 = 60 at the box price.
		pick.setValue("unit", mall.box.getPkValue(), 0);
		assertEquals(new BigDecimal("2"), pick.getModel().getValue("qty", 0));
		assertEquals(new BigDecimal("60"), pick.getModel().getValue("count", 0));
	}

	@Test
	void searchClassBrandAndPagesNarrowAndMoveThroughTheList() {
		Mall mall = new Mall();
		// Twenty extras plus tea and cake make 22 items, so the first page holds 20 and the next
		// page the remaining 2.
		for (int i = 0; i < 20; i++) {
			mall.item("extra" + i, 0, null);
		}
		FormView pick = Portal.open("mdr_item_pick");
		assertEquals(20, pick.getModel().getEntryRowCount(LIST));
		pick.itemClick("advcontoolbarap", "page_next");
		assertEquals(2, pick.getModel().getEntryRowCount(LIST));
		pick.itemClick("advcontoolbarap", "page_home");
		// Only tea's name or number contains TE, so one row remains.
		pick.search("searchap", "TE");
		assertEquals(1, pick.getModel().getEntryRowCount(LIST));
		pick.setValue("itembrand", mall.brand.getPkValue());
		pick.setValue("itemclass", mall.drinks.getPkValue());
		assertEquals(mall.tea.getPkValue(), pk(pick.getModel().getValue("item", 0)));
		assertEquals(1, pick.getModel().getEntryRowCount(LIST));
	}

	@Test
	void theToolbarAndTheItemNameOpenTheCartTheOrderAndTheDetail() {
		Mall mall = new Mall();
		FormView pick = Portal.open("mdr_item_pick");
		pick.itemClick("toolbarap", "gotoorder");
		// With an empty cart, going to the order shows a message and opens nothing.
		assertEquals(Arrays.asList("购物车中没有商品或商品已失效。"), pick.getMessages());
		pick.setValue("qty", "2", 0);
		pick.itemClick("toolbarap", "gotoorder");
		FormView order = pick.getChild("dpa_purorder");
		// The order form receives the shop as its customer and the primary keys of all cart lines
		// as the cart list.
		assertEquals(mall.shop.getPkValue(), order.getFormShowParameter().getCustomParam("customerId"));
		assertEquals(Portal.pks(Portal.list("mdr_shopping_cart").getRows()), order.getFormShowParameter().getCustomParam("cartList"));
		pick.itemClick("toolbarap", "shoppingcart");
		// The cart list receives the supplier, the factory, as its customer, unlike the order
		// form.
		assertEquals(mall.factory.getPkValue(), pick.getChild("mdr_shopping_cart_list").getFormShowParameter().getCustomParam("customerId"));
		pick.entryHyperLinkClick(LIST, "itemname", 1);
		assertEquals(mall.cake.getPkValue(), pick.getChild("mdr_item_detail").getFormShowParameter().getCustomParam("itemId"));
	}

	@Test
	void theF7sOfferTheUsersChannelsTheirSuppliersAndTheRowsUnitsAndBrands() {
		Mall mall = new Mall();
		FormView pick = Portal.open("mdr_item_pick");
		assertEquals(Arrays.asList(mall.shop.getPkValue()), Portal.pks(pick.f7("owner")));
		assertEquals(Arrays.asList(mall.factory.getPkValue()), Portal.pks(pick.f7("customer")));
		// Tea's unit F7 offers its sale unit and the box from its unit entry.
		assertEquals(Arrays.asList(mall.piece.getPkValue(), mall.box.getPkValue()), Portal.pks(pick.f7("unit", 0)));
		assertEquals(Arrays.asList(mall.brand.getPkValue()), Portal.pks(pick.f7("itembrand")));
		// A class under a second standard is added; only drinks, under the standard stored in
		// mdr_classstandardapply, must still be offered.
		Portal.store("mdr_item_class", "name", "other", "standard", Portal.store("mdr_item_classstandard", "name", "other"));
		assertEquals(Arrays.asList(mall.drinks.getPkValue()), Portal.pks(pick.f7("itemclass")));
		// Without an owner, the supplier F7 offers nothing and asks for a channel first.
		pick.setValue("owner", null);
		assertTrue(pick.f7("customer").isEmpty());
		assertEquals("请先选择订货渠道。", pick.getMessages().get(pick.getMessages().size() - 1));
	}

	/**
	 * Casts to a record, so it fails on a value that is not a DynamicObject or on null.
	 */
	static Object pk(Object record) {
		return ((DynamicObject) record).getPkValue();
	}
}
