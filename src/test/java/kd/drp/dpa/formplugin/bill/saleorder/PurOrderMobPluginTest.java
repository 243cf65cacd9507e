/*
 * Tests the mobile purchase order edit form opened from a shopping cart line. Each test starts
 * from a fresh fixture: the user's shop buys tea from a factory at 5 a piece with a lowest price
 * of 4 and boxes of 12, and the cart holds 24 pieces. The tests cover the defaults and pricing,
 * price and quantity limits, row editing through child pages, header fields copied to the rows,
 * batch rules, promotions, stock and limit checks, rebates, and what a stored or copied order can
 * open. Child pages are answered through pick, which returns a value and closes the page.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.drp.dpa.formplugin.Portal;
import kd.drp.mdr.common.util.DateUtil;
import kd.drp.mdr.servicehelper.PromotionServiceHelper;

class PurOrderMobPluginTest {

	private static final String ORDER = "dpa_purorder_mob";

	/**
	 * Fixture records rebuilt before each test, so tests can change them freely.
	 */
	private DynamicObject shop;
	private DynamicObject factory;
	private DynamicObject sam;
	private DynamicObject north;
	private DynamicObject piece;
	private DynamicObject tea;
	private DynamicObject cartLine;

	/** The user's shop orders tea (5 a piece, at least 4; boxes of 12) from a factory; its cart holds 24 pieces. */
	@BeforeEach
	void shopWithTeaInTheCart() {
		Portal.signIn(7L);
		// The currency has two decimal places; the totals below are compared at that scale, as in
		// 120.00.
		Portal.store("bd_currency", "id", 1L, "name", "CNY", "amtprecision", 2);
		// With the serial at 0, the first new order is numbered "PO-1" and a later copy "PO-2".
		Portal.store("bos_coderule", "entitynumber", "dpa_purorder", "prefix", "PO-", "serial", 0);
		shop = Portal.channel("shop", true);
		// The phone is stored with surrounding spaces; the order takes it trimmed.
		shop.set("phone", " 13800000000 ");
		Portal.store(shop);
		factory = Portal.store("mdr_customer", "name", "factory", "enable", true, "bizgroup", Portal.store("bos_org", "name", "sales"));
		// The authorization's lead time of 3 days sets the arrival date to today plus 3, and its
		// region is copied to the order.
		Portal.store("mdr_customer_authorize", "customer", shop, "authowner", factory, "enable", true, "leadtime", 3,
				"region", Portal.store("mdr_region", "name", "east"));
		Portal.store("mdr_myreceipt", "customer", shop, "name", "shop ltd");
		Portal.store("mdr_myaddress", "customer", shop, "contactname", "amy", "telephone", "13900000000", "detailaddress", "1 road");
		DynamicObject dept = Portal.store("bos_adminorg", "name", "east sales");
		sam = Portal.store("bos_user", "name", "sam", "department", dept);
		// The default salesman relation makes sam the saler; the department comes from sam's
		// department.
		Portal.store("mdr_cust_saler_relation", "customer", shop, "owner", factory, "user", sam, "enable", true, "isdefault", 1);
		Portal.store("mdr_dispatcher", "owner", factory, "department", dept, "user", Portal.store("bos_user", "name", "dan"));
		north = Portal.store("bd_warehouse", "name", "north", "customer", factory);
		// The warehouse rule for this shop and factory is what makes north the header and row
		// warehouse.
		Portal.store("mdr_warehouse_rule", "owner", factory, "customer", shop, "warehouse", north);
		piece = Portal.store("bd_measureunits", "name", "件");
		DynamicObject box = Portal.store("bd_measureunits", "name", "箱");
		// The box unit converts at 12 pieces, so 24 pieces is an assist quantity of 2 boxes.
		tea = Portal.store("mdr_item_info", "name", "tea", "enable", true, "status", "C", "saleunit", piece, "baseunit", piece, "assistunit", box, "conversionfor", "A");
		Portal.row(tea, "unitentry", "unit", box, "rate", "12");
		Portal.store("mdr_item_price", "owner", factory, "item", tea, "unit", piece, "price", "5", "lowestprice", "4");
		Portal.store("mdr_biztype", "name", "standard", "enable", true, "status", "C", "isdefault", true);
		// The cart's price of 9 is not used: the row is priced again from the price list at 5, so
		// 24 × 5 = 120.00.
		cartLine = Portal.store("mdr_shopping_cart", "owner", shop, "customer", factory, "user", 7L, "item", tea, "unit", piece, "qty", "24", "price", "9");
	}

	private FormView openFromCart() {
		// The order is opened with the shop as customer, the factory as owner and the one cart
		// line.
		return Portal.open(ORDER, "customerid", shop.getPkValue(), "ownerid", factory.getPkValue(), "cartList",
				Collections.singletonList(cartLine.getPkValue()));
	}

	@Test
	void anOrderFromTheCartTakesItsDefaultsAndARowPerCartLinePricedAfresh() {
		FormView order = openFromCart();
		assertEquals(DateUtil.getNextDate(DateUtil.getNowDate(), 3), DateUtil.getDayFirst((java.util.Date) value(order, "arrivaldate")));
		assertEquals("shop ltd", ((DynamicObject) value(order, "receipt")).get("name"));
		assertEquals("amy", value(order, "consignee"));
		assertEquals("east", ((DynamicObject) value(order, "region")).get("name"));
		assertEquals(sam.getPkValue(), ((DynamicObject) value(order, "saler")).getPkValue());
		assertEquals("east sales", ((DynamicObject) value(order, "department")).get("name"));
		assertEquals("dan", ((DynamicObject) value(order, "dispatcher")).get("name"));
		assertEquals(north.getPkValue(), ((DynamicObject) value(order, "warehouse")).getPkValue());
		assertEquals("13800000000", value(order, "customerphone"));
		// Without the promotion parameter the promotion area stays hidden.
		assertEquals(Boolean.FALSE, order.getClientValue("promotionflex", "visible"));
		assertEquals("PO-1", value(order, "billno"));
		assertEquals("standard", ((DynamicObject) value(order, "biztype")).get("name"));
		DynamicObject row = order.getModel().getEntryEntity("itementry").get(0);
		assertEquals(new BigDecimal("5"), row.get("taxprice"));
		assertEquals(new BigDecimal("2"), ((BigDecimal) row.get("assistqty")).stripTrailingZeros());
		assertEquals(north.getPkValue(), row.getDynamicObject("entrywarehouse").getPkValue());
		assertEquals(new BigDecimal("120.00"), value(order, "totalorderamount"));
		assertEquals(new BigDecimal("120.00"), value(order, "amounttobepaid"));
	}

	@Test
	void aPriceUnderTheRowsCachedLowestIsRevertedAndPriceAndQuantityStepsRecomputeTheTotals() {
		FormView order = openFromCart();
		// 3 is under the lowest price of 4, so the price stays at 5 and the first message is
		// given.
		order.setValue("taxprice", new BigDecimal("3"), 0);
		assertEquals(new BigDecimal("5"), order.getModel().getValue("taxprice", 0));
		DynamicObject price = Portal.list("mdr_item_price").getRows().get(0);
		// The stored lowest price drops to 2, but the form keeps the 4 it read when it priced the
		// row, so 3 is refused again.
		price.set("lowestprice", "2");
		Portal.store(price);
		order.setValue("taxprice", new BigDecimal("3"), 0);
		assertEquals(new BigDecimal("5"), order.getModel().getValue("taxprice", 0));
		// A valid price change marks the row as changed by the customer; the total becomes 24 × 6
		// = 144.00.
		order.setValue("taxprice", new BigDecimal("6"), 0);
		assertEquals(Boolean.TRUE, order.getModel().getValue("custchangeprice", 0));
		assertEquals(new BigDecimal("144.00"), value(order, "totalorderamount"));
		// Add raises the quantity by 1 (25 × 6 = 150.00) and each reduce lowers it by 1 (23 × 6 =
		// 138.00).
		order.click("add");
		assertEquals(new BigDecimal("150.00"), value(order, "totalorderamount"));
		order.click("reduce");
		order.click("reduce");
		assertEquals(new BigDecimal("23"), order.getModel().getValue("qty", 0));
		assertEquals(new BigDecimal("138.00"), value(order, "totalorderamount"));
		// From 0.5 a reduce stops at zero instead of going to -0.5.
		order.setValue("qty", new BigDecimal("0.5"), 0);
		order.click("reduce");
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) order.getModel().getValue("qty", 0)));
		assertEquals(Arrays.asList("价格不能低于最低价：4", "价格不能低于最低价：4"), order.getMessages());
	}

	@Test
	void withPricesByTheConfirmedDateADatedPriceIsTakenAsOfToday() {
		// With prices taken by the confirmed arrival date, a price that started 10 days ago still
		// applies and gives 5.
		Portal.store("mdr_sysparam", "number", "ispricebyconfirmarrivedate", "value", "1");
		DynamicObject price = Portal.list("mdr_item_price").getRows().get(0);
		price.set("startdate", Portal.daysAgo(10));
		Portal.store(price);
		assertEquals(new BigDecimal("5"), openFromCart().getModel().getValue("taxprice", 0));
	}

	@Test
	void afterAUnitChangeTheNewUnitsLowestPriceHolds() {
		DynamicObject box = tea.getDynamicObject("assistunit");
		// The box has its own price of 60 with a lowest price of 40.
		Portal.store("mdr_item_price", "owner", factory, "item", tea, "unit", box, "price", "60", "lowestprice", "40");
		FormView order = openFromCart();
		order.setValue("taxprice", new BigDecimal("3"), 0);
		// After switching the row to boxes, 30 is checked against the box's 40, not the piece's 4,
		// giving the second message.
		order.setValue("unit", box.getPkValue(), 0);
		order.setValue("taxprice", new BigDecimal("30"), 0);
		assertEquals(Arrays.asList("价格不能低于最低价：4", "价格不能低于最低价：40"), order.getMessages());
	}

	@Test
	void addAndEditApplyWhatTheirPagesReturnAndDeleteRemovesTheChosenRowOnceConfirmed() {
		FormView order = openFromCart();
		// Edit opens the attribute page for the row's item.
		order.click("edit");
		assertEquals(tea.getPkValue(), order.getChild("mdr_mobchooseitemattr").getFormShowParameter().getCustomParam("itemid"));
		Map<String, Object> edited = new HashMap<>();
		edited.put("qty", new BigDecimal("12"));
		edited.put("price", new BigDecimal("6"));
		edited.put("unitid", piece.getPkValue());
		edited.put("entryindex", 0);
		// The returned map replaces quantity, price and unit on the row named by entryindex 0,
		// giving 12 × 6 = 72.00.
		pick(order, "mdr_mobchooseitemattr", edited);
		assertEquals(new BigDecimal("72.00"), value(order, "totalorderamount"));

		order.click("additementry");
		Map<String, Object> added = new HashMap<>();
		added.put("itemid", tea.getPkValue());
		added.put("unitid", piece.getPkValue());
		added.put("price", new BigDecimal("5"));
		added.put("qty", 2);
		// The add page returns a list of new rows; 2 pieces at 5 add 10, so the total is 82.00.
		pick(order, "mdr_item_addtoentry", Collections.singletonList(added));
		assertEquals(2, order.getModel().getEntryRowCount("itementry"));
		assertEquals(new BigDecimal("82.00"), value(order, "totalorderamount"));

		// Delete acts on the selected row only after the Yes answer; removing row 0 leaves the
		// added row, 2 × 5 = 10.00.
		order.setClientValue("itementry", "selected", new int[] { 0 });
		order.click("delete");
		order.answerConfirm(MessageBoxResult.Yes);
		assertEquals(new BigDecimal("2"), order.getModel().getValue("qty", 0));
		assertEquals(new BigDecimal("10.00"), value(order, "totalorderamount"));

		order.setClientValue("itementry", "selected", new int[] { 0 });
		order.click("delete");
		order.answerConfirm(MessageBoxResult.Yes);
		// With every row deleted the form still accepts header edits.
		order.setValue("customerphone", "13900000000");
		assertEquals("13900000000", value(order, "customerphone"));
	}

	@Test
	void headerChangesFillTheBusinessTypeExcludeTransportCopyAddressWarehouseAndDateToTheRowsAndUseTheBalance() {
		// The shop has 100 of usable balance with the factory.
		Portal.store("mdr_balance", "customer", shop, "owner", factory, "usable", "100");
		DynamicObject bob = Portal.store("mdr_myaddress", "customer", shop, "contactname", "bob", "telephone", "13700000000", "detailaddress", "2 road");
		DynamicObject south = Portal.store("bd_warehouse", "name", "south", "customer", factory);
		FormView order = openFromCart();
		DynamicObject bizType = chooseBillType(order, false);
		assertEquals(bizType.getPkValue(), ((DynamicObject) value(order, "biztype")).getPkValue());
		// Setting a transport price clears the transport amount to zero.
		order.setValue("transportamount", new BigDecimal("5"));
		order.setValue("transportprice", new BigDecimal("10"));
		assertEquals(BigDecimal.ZERO, value(order, "transportamount"));
		// The chosen address is copied to the rows (contact "bob") and the header field is left
		// empty.
		order.setValue("consigneeaddress", bob.getPkValue());
		assertNull(value(order, "consigneeaddress"));
		assertEquals("bob", order.getModel().getValue("entryconsignee", 0));
		order.setValue("warehouse", south.getPkValue());
		assertEquals(south.getPkValue(), ((DynamicObject) order.getModel().getValue("entrywarehouse", 0)).getPkValue());
		// A requested date 2 days in the past gives the dated message, and the rows get today
		// instead.
		order.setValue("arrivaldate", Portal.daysAgo(2));
		assertEquals(DateUtil.getNowDate(), order.getModel().getValue("entryarrivaldate", 0));
		// With both header dates cleared, the rows' confirmed arrival date falls back to today.
		order.setValue("arrivaldate", null);
		order.setValue("confirmarrivaldate", null);
		assertEquals(DateUtil.getNowDate(), order.getModel().getValue("entryconfirmarrivaldate", 0));
		// Using the balance takes all 100 of it, leaving 120 - 100 = 20.00 to pay.
		order.setValue("isusebalance", true);
		assertEquals(new BigDecimal("100"), value(order, "usedbalance"));
		assertEquals(new BigDecimal("20.00"), value(order, "amounttobepaid"));
		assertEquals(Arrays.asList("要求交货日期不能早于：" + DateUtil.getDateFormat(DateUtil.getNowDate())), order.getMessages());
	}

	@Test
	void savingUnderABatchRuleRoundsUpEveryRowAndRecomputesItsAmount() {
		// The batch rule orders tea in steps of 10, so at save each 24-piece row rounds up to 30,
		// giving 2 × 30 × 5 = 300.00.
		Portal.store("mdr_orderquantity_rule", "owner", factory, "item", tea, "unit", piece, "qty", "10", "minqty", "0");
		DynamicObject second = Portal.store("mdr_shopping_cart", "owner", shop, "customer", factory, "user", 7L, "item", tea, "unit", piece, "qty", "24");
		FormView order = Portal.open(ORDER, "customerid", shop.getPkValue(), "ownerid", factory.getPkValue(), "cartList",
				Arrays.asList(cartLine.getPkValue(), second.getPkValue()));
		// The chosen bill type maps to a business type with order quantity control on, which is
		// what applies the rule.
		chooseBillType(order, true);
		order.invokeOperation("save");
		assertEquals(new BigDecimal("300.00"), value(order, "totalorderamount"));
	}

	@Test
	void savingChecksThePhoneAndTheStatusAndDeletesTheCartLines() {
		FormView order = openFromCart();
		// "12ab" fails the phone check, so the save stops and the cart line stays.
		order.setValue("customerphone", "12ab");
		order.invokeOperation("save");
		assertTrue(Portal.list("mdr_shopping_cart").getRows().size() == 1);
		order.setValue("customerphone", "13800000000");
		// The save with a valid phone succeeds and removes the cart line it came from.
		order.invokeOperation("save");
		assertTrue(Portal.list("mdr_shopping_cart").getRows().isEmpty());

		DynamicObject submitted = Portal.list("dpa_purorder").getRows().get(0);
		// Status "B" blocks both save and submit, each with its own message on the reopened form.
		submitted.set("orderstatus", "B");
		Portal.store(submitted);
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(ORDER);
		parameter.setPkId(submitted.getPkValue());
		FormView stored = FormView.open(parameter);
		stored.invokeOperation("save");
		stored.invokeOperation("submit");
		assertEquals(Arrays.asList("电话号码格式不正确，请输入手机号码或固定电话号码。"), order.getMessages());
		assertEquals(Arrays.asList("只有暂存、变更中状态单据可以保存。", "只有暂存的单据才允许提交。"), stored.getMessages());
	}

	@Test
	void anOrderOfAChannelWithoutAPhoneSaves() {
		// A channel with no phone still yields an order that saves.
		shop.set("phone", null);
		Portal.store(shop);
		openFromCart().invokeOperation("save");
		assertEquals(1, Portal.list("dpa_purorder").getRows().size());
	}

	@Test
	void withPromotionsOnTheLinesAreMatchedAndListedAndAnotherExecutionOfAPolicyCanBeChosen() {
		// Promotions are switched on for this test.
		Portal.store("mdr_sysparam", "number", "isusepromotion", "value", "1");
		DynamicObject cut = policy("tea cut");
		DynamicObject priceCut = Portal.store("dpm_result_type", "name", "单价折让");
		// The "tea cut" policy lowers the unit price by 1 in group A.
		Portal.row(cut, "resultentry", "groupnumber", "A", "resulttype", priceCut, "pricecut", "1");
		DynamicObject gift = policy("tea gift");
		// The "tea gift" policy gives 1 piece of tea in group A and, as an alternative, a 0.5
		// price cut in group B.
		Portal.row(gift, "resultentry", "groupnumber", "A", "resulttype", Portal.store("dpm_result_type", "name", "赠品"), "present", tea,
				"presentunit", piece, "presentqty", "1");
		Portal.row(gift, "resultentry", "groupnumber", "B", "resulttype", priceCut, "pricecut", "0.5");
		FormView order = openFromCart();
		// The gift becomes a second row flagged as a present. The total is 24 × (5 - 1) = 96.00
		// with the gift free, and two executions are listed.
		assertEquals(2, order.getModel().getEntryRowCount("itementry"));
		assertEquals(Boolean.TRUE, order.getModel().getValue("ispresent", 1));
		assertEquals(new BigDecimal("96.00"), value(order, "totalorderamount"));
		assertEquals(2, ((List<?>) order.getClientValue("executionslist", "rows")).size());
		// At 12 pieces the total is 12 × 4 = 48.00.
		order.setValue("qty", new BigDecimal("12"), 0);
		assertEquals(new BigDecimal("48.00"), value(order, "totalorderamount"));

		Object groupB = null;
		// Finds the gift policy's group B execution in the promotion result cached under the
		// order's key.
		for (DynamicObject execution : PromotionServiceHelper.getPromotionResult((String) value(order, "promotioncachekey")).getExecutions()) {
			groupB = "B".equals(execution.get("groupnumber")) ? execution.getPkValue() : groupB;
		}
		order.click("executioninfo");
		// Choosing group B drops the gift row and adds its 0.5 cut, giving 12 × (5 - 1 - 0.5) =
		// 42.00.
		pick(order, "dpm_executionselect_mob", groupB);
		assertEquals(1, order.getModel().getEntryRowCount("itementry"));
		assertEquals(new BigDecimal("42.00"), value(order, "totalorderamount"));
	}

	@Test
	void checkingStockRefusesOrAsksByTheOwnersSettingAndThenSaves() {
		// North holds 30 pieces with 10 already ordered, so the 24 on the line is over the stock.
		Portal.store("mdr_item_store", "owner", factory, "item", tea, "unit", piece, "warehouse", north, "qty", "30", "orderqty", "10");
		// Setting "1" refuses the save, while "2" asks first and saves after Yes; only one order
		// is stored in the end.
		factory.set("allowover", "1");
		Portal.store(factory);
		FormView order = openFromCart();
		order.invokeOperation("checksave");
		factory.set("allowover", "2");
		Portal.store(factory);
		order.invokeOperation("checksave");
		order.answerConfirm(MessageBoxResult.Yes);
		assertEquals(Arrays.asList("行1：下单数量超出库存可用数量！", "行1：下单数量超出库存可用数量，是否继续？"), order.getMessages());
		assertEquals(1, Portal.list("dpa_purorder").getRows().size());
	}

	@Test
	void aLineWithoutStockOrWithStockOnlyInAnotherWarehouseIsOverTheStock() {
		factory.set("allowover", "1");
		Portal.store(factory);
		FormView order = openFromCart();
		// With no stock record at all, the line is over the stock.
		order.invokeOperation("checksave");
		DynamicObject south = Portal.store("bd_warehouse", "name", "south", "customer", factory);
		// Stock in south does not count for a line whose warehouse is north, so the second check
		// fails too and nothing is saved.
		Portal.store("mdr_item_store", "owner", factory, "item", tea, "unit", piece, "warehouse", south, "qty", "30");
		order.invokeOperation("checksave");
		assertEquals(Arrays.asList("行1：下单数量超出库存可用数量！", "行1：下单数量超出库存可用数量！"), order.getMessages());
		assertTrue(Portal.list("dpa_purorder").getRows().isEmpty());
	}

	@Test
	void aGiftOverTheStockIsNamedByItsOwnRow() {
		Portal.store("mdr_sysparam", "number", "isusepromotion", "value", "1");
		DynamicObject cake = Portal.store("mdr_item_info", "name", "cake", "enable", true, "status", "C", "saleunit", piece, "baseunit", piece);
		// The gift is cake, which has no stock, while tea's 24 fits in north's 30; only row 2, the
		// gift row, is named.
		Portal.row(policy("tea gift"), "resultentry", "groupnumber", "A", "resulttype", Portal.store("dpm_result_type", "name", "赠品"), "present", cake,
				"presentunit", piece, "presentqty", "1");
		Portal.store("mdr_item_store", "owner", factory, "item", tea, "unit", piece, "warehouse", north, "qty", "30");
		Portal.store("mdr_item_store", "owner", factory, "item", cake, "unit", piece, "qty", "0");
		factory.set("allowover", "1");
		Portal.store(factory);
		FormView order = openFromCart();
		order.invokeOperation("checksave");
		assertEquals(Arrays.asList("行2：下单数量超出库存可用数量！"), order.getMessages());
	}

	@Test
	void aLimitNotTiedToAPolicyRefusesTheSubmitAndOneTiedAsksThenTakesItsGiftOffAndSubmits() {
		Portal.store("mdr_sysparam", "number", "isusepromotion", "value", "1");
		DynamicObject gift = policy("tea gift");
		Portal.row(gift, "resultentry", "groupnumber", "A", "resulttype", Portal.store("dpm_result_type", "name", "赠品"), "present", tea,
				"presentunit", piece, "presentqty", "1");
		// A 24-piece limit on tea, in force from yesterday to tomorrow.
		DynamicObject limit = Portal.store("dpm_limit", "owner", factory, "item", tea, "limitqty", "24", "starttime", Portal.daysAgo(1), "endtime",
				Portal.daysAgo(-1));
		FormView order = openFromCart();
		// Not yet tied to a policy, the limit refuses the submit and shows the available quantity.
		order.invokeOperation("checksubmit");
		// Once the limit is tied to the gift policy, the submit asks; Yes removes the gift row and
		// submits the order as "B".
		Portal.row(limit, "policy", "promotionpolicy", gift);
		order.invokeOperation("checksubmit");
		order.answerConfirm(MessageBoxResult.Yes);
		assertEquals(Arrays.asList("tea，可用余量为24。", "以下商品数量已超过限定数量，无法享受促销政策，请问确认提交？tea，可用余量为24。"), order.getMessages());
		assertEquals(1, order.getModel().getEntryRowCount("itementry"));
		assertEquals("B", Portal.list("dpa_purorder").getRows().get(0).get("orderstatus"));
	}

	@Test
	void aRebateAccountSetsTheRebateThePickersApplyTheChoiceAndTheF7sAreLimited() {
		// A user who is not a salesman of the shop must not appear in the saler F7.
		Portal.store("bos_user", "name", "not a salesman");
		Portal.store("bd_warehouse", "name", "south", "customer", factory);
		DynamicObject branch = Portal.store("mdr_myreceipt", "customer", shop, "name", "shop branch");
		DynamicObject bob = Portal.store("mdr_myaddress", "customer", shop, "contactname", "bob");
		DynamicObject account = Portal.store("drm_accounttype", "name", "rebate");
		FormView order = openFromCart();
		// Only sam is offered as saler, dan as dispatcher and north as warehouse, although south
		// also belongs to the factory.
		assertEquals(Arrays.asList(sam.getPkValue()), Portal.pks(order.f7("saler")));
		assertEquals(Arrays.asList("dan"), Portal.values(order.f7("dispatcher"), "name"));
		assertEquals(Arrays.asList(north.getPkValue()), Portal.pks(order.f7("warehouse")));
		// An account returned with 0 is refused with the message and turns off rebate use.
		chooseRebate(order, account, BigDecimal.ZERO);
		assertEquals(Boolean.FALSE, value(order, "canuserebate"));
		// 50 of rebate is taken off the 120, leaving 70.00.
		chooseRebate(order, account, new BigDecimal("50"));
		assertEquals(account.getPkValue(), ((DynamicObject) value(order, "rebateaccounttype")).getPkValue());
		assertEquals(new BigDecimal("50"), value(order, "usedrebate"));
		assertEquals(new BigDecimal("70.00"), value(order, "totalorderamount"));
		assertEquals(Arrays.asList("所选返利账户的账户余额为0元，无法使用该账户，请重新选择"), order.getMessages());

		// The receipt F7 returns no rows here; the choice comes back from the mobile receipt page
		// instead.
		assertTrue(order.f7("receipt").isEmpty());
		pick(order, "mdr_myreceipt_mobile", branch.getPkValue());
		assertEquals("shop branch", ((DynamicObject) value(order, "receipt")).get("name"));
		order.f7("consigneeaddress");
		// Picking an address sets the consignee from it.
		pick(order, "mdr_myaddress_mob", bob.getPkValue());
		assertEquals("bob", value(order, "consignee"));
	}

	@Test
	void aStoredOrderOpensItsRecordsAndFollowUpsTheDebtOnlyInItsStatusesAndACopyIsResetWithANewNumber() {
		// The order saved from the cart is the only dpa_purorder row.
		openFromCart().invokeOperation("save");
		DynamicObject stored = Portal.list("dpa_purorder").getRows().get(0);
		Object pk = stored.getPkValue();
		// One delivery record links to the order by mainbillid, and one payment record of 10 links
		// to it by orderid.
		Portal.row(Portal.store("bbc_delivery_record", "billno", "D-1"), "deliverydetail", "mainbillid", pk);
		Portal.store("mdr_money_receiveinh", "orderid", pk.toString(), "amount", "10");
		FormView saved = open(pk, false);
		// In its saved status neither button opens anything; the debt button only gives the status
		// message asserted below.
		saved.click("deliveryrecord");
		saved.click("createmoneydebt");
		// Status "D" lets each button and operation open its page, in the order the children list
		// asserts.
		stored.set("orderstatus", "D");
		Portal.store(stored);
		FormView order = open(pk, false);
		assertEquals(1, value(order, "payrecordcount"));
		order.click("payrecord");
		order.click("deliveryrecord");
		order.click("createmoneydebt");
		order.click("evaluaterecord");
		// An evaluation is stored while the view page is open, so closing the page refreshes the
		// count to 1.
		Portal.store("mdr_order_evaluates", "order", pk);
		order.getChild("mdr_evaluate_mobview").close();
		assertEquals(1, value(order, "evaluatecount"));
		// Each operation except confirmchange opens one page; confirmchange only reports success.
		for (String operation : new String[] { "evaluate", "tosign", "toevaluate", "orderevaluate", "confirmchange" }) {
			order.invokeOperation(operation);
		}
		assertTrue(saved.getChildren().isEmpty());
		assertEquals(Arrays.asList("mdr_money_receiveinh", "bbc_delivery_record", "mdr_money_debt_mob", "mdr_evaluate_mobview", "mdr_evaluate_mobadd",
				"bbc_delivery_record", "mdr_evaluate_mobview", "mdr_order_evaluate_op_mob"), order.getChildren().stream().map(FormView::getFormId).collect(Collectors.toList()));
		assertEquals(Arrays.asList("待分货、待发货、部分发货、待收货、已收货、已完成的单据才能关联生成！"), saved.getMessages());
		assertEquals(Arrays.asList("确认变更成功"), order.getMessages());

		// A copy takes a new number, "PO-2", a confirm status of "A" and the single item row.
		FormView copy = open(pk, true);
		assertEquals("PO-2", value(copy, "billno"));
		assertEquals("A", value(copy, "confirmstatus"));
		assertEquals(1, copy.getModel().getEntryRowCount("itementry"));
	}

	/**
	 * Opens a stored order by pk, as a copy when copy is true.
	 */
	private static FormView open(Object pk, boolean copy) {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(ORDER);
		parameter.setPkId(pk);
		parameter.setCustomParam("iscopy", copy);
		return FormView.open(parameter);
	}

	/**
	 * Opens the rebate account picker and returns the account and amount to the order.
	 */
	private static void chooseRebate(FormView order, DynamicObject account, BigDecimal amount) {
		Map<String, Object> chosen = new HashMap<>();
		chosen.put("accounttype", account.getPkValue());
		chosen.put("amount", amount);
		order.click("selectrebetae");
		pick(order, "drm_account_type_select", chosen);
	}

	/** The user chooses in a page the order opened, which returns the choice as it closes. */
	private static void pick(FormView order, String formId, Object choice) {
		FormView page = order.getChild(formId);
		page.returnDataToParent(choice);
		page.close();
	}

	/** A policy of the factory on tea, in force. */
	private DynamicObject policy(String name) {
		// Policy of type "A" in force from yesterday to tomorrow, since daysAgo(-1) is tomorrow.
		DynamicObject policy = Portal.store("dpm_promotion_policy", "name", name, "owner", factory, "type", "A", "enable", true, "starttime",
				Portal.daysAgo(1), "endtime", Portal.daysAgo(-1));
		Portal.row(policy, "itementry", "item", tea);
		return policy;
	}

	/** The user chooses a bill type whose parameters give a business type (with or without order quantity control). */
	private static DynamicObject chooseBillType(FormView order, boolean orderQuantity) {
		// The bill type's parameter row gives the business type; setting the bill type on the
		// order is what fills it in.
		DynamicObject billType = Portal.store("bos_billtype", "number", "dpa_purorder_bt1");
		DynamicObject bizType = Portal.store("mdr_biztype", "name", "standard", "isuseorderquantity", orderQuantity);
		Portal.store("dpa_purorder_btparam", "formid", "dpa_purorder", "billtype", billType, "easbusinesstype", bizType);
		order.setValue("billtypeid", billType.getPkValue());
		return bizType;
	}

	/**
	 * Header field value from the form's model.
	 */
	private static Object value(FormView view, String key) {
		return view.getModel().getValue(key);
	}
}
