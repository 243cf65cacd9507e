/*
 * Tests for the return order request form against one fixture: a buying shop linked to a factory
 * supplier, a default salesman, a company and sales org, currencies with a rate, and a priced
 * item. Setup runs before each test, so every test opens the form on fresh data. Tests cover the
 * defaults of a new request, F7 filters, clearing on supplier change, row pricing and totals, gift
 * rows, the invalid and valid operations, and row deletion. The open helper loads a stored request
 * by primary key, and pk returns null for an empty field.
 */
package kd.drp.dpa.formplugin.returnorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.drp.dpa.formplugin.Portal;

class ReturnOrderReqEditPluginTest {

	private static final String REQ = "mdr_returnorder_req";

	/**
	 * Fixture records that tests compare ids against or pass to setValue, reassigned by setup
	 * before each test.
	 */
	private DynamicObject shop;
	private DynamicObject factory;
	private DynamicObject sales;
	private DynamicObject company;
	private DynamicObject sam;
	private DynamicObject piece;
	private DynamicObject tea;
	private DynamicObject usd;

	/** A shop that buys (function 001) in USD from a factory of the sales org (of a company booking in CNY), with salesman sam and tea at 5 a piece. */
	@BeforeEach
	void shopBuyingFromAFactory() {
		Portal.signIn(7L);
		company = Portal.store("bos_org", "name", "company", "iscompany", true);
		sales = Portal.store("bos_org", "name", "sales", "parent", company);
		usd = Portal.store("bd_currency", "name", "USD", "amtprecision", 2);
		DynamicObject cny = Portal.store("bd_currency", "name", "CNY", "amtprecision", 2);
		DynamicObject table = Portal.store("bd_exratetable", "name", "rates");
		Portal.store("bd_accountingsys_base", "baseacctorg", company, "basecurrrency", cny, "exratetable", table);
		// The company books in CNY through this table, and its USD to CNY rate of 7.1, effective a
		// day ago, is what the new request shows as exchangerate.
		Portal.store("bd_exrate", "exratetable", table, "orgcur", usd, "cur", cny, "excval", "7.1", "effectdate", Portal.daysAgo(1));
		shop = Portal.channel("shop", true);
		// The currency is set on the returned shop object, and a new request reads USD from it.
		shop.set("currency", usd);
		Portal.row(shop, "customerfunctions", "fbasedataid", Portal.store("mdr_customer_function", "number", "001"));
		factory = Portal.store("mdr_customer", "name", "factory", "enable", true, "bizgroup", sales);
		Portal.authorize(shop, factory);
		sam = Portal.store("bos_user", "name", "sam");
		// This enabled default relation between shop and factory is what fills saler.
		Portal.store("mdr_cust_saler_relation", "customer", shop, "owner", factory, "user", sam, "enable", true, "isdefault", 1);
		piece = Portal.store("bd_measureunits", "name", "件");
		tea = Portal.store("mdr_item_info", "name", "tea", "isonsell", true, "enable", true, "saleunit", piece, "baseunit", piece);
		// The sale control and the price of 5 per piece under factory make tea offered and priced
		// on the request.
		Portal.store("mdr_item_salecontrol", "customer", factory, "item", tea);
		Portal.store("mdr_item_price", "owner", factory, "item", tea, "unit", piece, "price", "5");
	}

	/**
	 * The sales org is factory's bizgroup and the balance org is that org's parent company. The
	 * customer field is disabled while shop is the only buying channel.
	 */
	@Test
	void aNewRequestTakesTheBuyingChannelItsSupplierSalesmanOrgsCurrencyAndRate() {
		FormView req = Portal.open(REQ);
		assertEquals(shop.getPkValue(), pk(req, "customer"));
		assertEquals(factory.getPkValue(), pk(req, "owner"));
		assertEquals(sam.getPkValue(), pk(req, "saler"));
		assertEquals(sales.getPkValue(), pk(req, "saleorg"));
		assertEquals(company.getPkValue(), pk(req, "balanceorg"));
		assertEquals(usd.getPkValue(), pk(req, "currency"));
		assertEquals(new BigDecimal("7.1"), req.getModel().getValue("exchangerate"));
		assertEquals(Boolean.FALSE, req.getClientValue("customer", "enable"));
	}

	@Test
	void theF7sOfferOnlyTheBuyingChannelsItsSuppliersSalesmenItemsAndChoosableBillTypes() {
		// The second channel has no function 001, and the second item has no sale control or
		// price.
		Portal.channel("not buying", false);
		Portal.store("mdr_item_info", "name", "not sold", "isonsell", true, "enable", true, "saleunit", piece, "baseunit", piece);
		DynamicObject returns = Portal.store("bos_billtype", "number", "mdr_returnorder_req_sys001");
		Portal.store("bos_billtype", "number", "mdr_returnorder_sys005");
		DynamicObject branch = Portal.store("mdr_customer", "name", "branch", "parentcustomer", shop);
		Portal.row(branch, "customerfunctions", "fbasedataid", Portal.store("mdr_customer_function", "number", "003"));
		Portal.store("mdr_customer", "name", "stranger");

		// With the second channel present the customer field is no longer disabled, yet its F7
		// still offers only shop. The owner, salesman and bill type F7s are narrowed to factory,
		// the salesman and the req sys001 type.
		FormView req = Portal.open(REQ);
		assertNull(req.getClientValue("customer", "enable"));
		assertEquals(Arrays.asList(shop.getPkValue()), Portal.pks(req.f7("customer")));
		assertEquals(Arrays.asList(factory.getPkValue()), Portal.pks(req.f7("owner")));
		assertEquals(Arrays.asList(sam.getPkValue()), Portal.pks(req.f7("saler")));
		assertEquals(Arrays.asList(returns.getPkValue()), Portal.pks(req.f7("billtype")));
		req.addRow("itementry");
		// On a row, the item F7 offers only tea, and the enquiry channel F7 offers shop's child
		// branch with function 003.
		assertEquals(Arrays.asList(tea.getPkValue()), Portal.pks(req.f7("item", 0)));
		assertEquals(Arrays.asList(branch.getPkValue()), Portal.pks(req.f7("enquirychannel", 0)));
		// With no item on the row, the unit F7 is empty and adds the first message. Clearing the
		// owner empties the salesman F7 and adds the second.
		assertTrue(req.f7("unit", 0).isEmpty());
		req.setValue("owner", null);
		assertTrue(req.f7("saler").isEmpty());
		assertEquals(Arrays.asList("请先选择商品", "销售渠道不得为空"), req.getMessages());
	}

	/**
	 * Clearing the owner also clears the salesman and removes every row. Clearing and re-setting
	 * the customer refills the owner with factory, its only supplier, and the salesman with the
	 * default relation's user.
	 */
	@Test
	void changingTheSupplierClearsSalesmanAndRowsAndChangingTheCustomerRefillsItsOnlySupplier() {
		FormView req = Portal.open(REQ);
		req.addRow("itementry");
		req.setValue("owner", null);
		assertNull(req.getModel().getValue("saler"));
		assertTrue(req.getModel().getEntryEntity("itementry").isEmpty());
		req.setValue("customer", null);
		req.setValue("customer", shop.getPkValue());
		assertEquals(factory.getPkValue(), pk(req, "owner"));
		assertEquals(sam.getPkValue(), pk(req, "saler"));
	}

	@Test
	void anItemFillsUnitsAttributeAndPriceAndQtyTaxRateAndDiscountRecomputeTheAmountsRefusingADiscountOutOfRange() {
		DynamicObject cake = Portal.store("mdr_item_info", "name", "cake", "hasattr", true, "saleunit", piece, "baseunit", piece);
		DynamicObject red = Portal.store("mdr_item_attrvalue", "name", "red", "item", cake);
		FormView req = Portal.open(REQ);
		req.addRow("itementry");
		// A new row takes the request's customer as enquiry channel, and choosing tea fills both
		// units with piece and the tax price with 5.
		assertEquals(shop.getPkValue(), ((DynamicObject) req.getModel().getValue("enquirychannel", 0)).getPkValue());
		req.setValue("item", tea.getPkValue(), 0);
		assertEquals(piece.getPkValue(), ((DynamicObject) req.getModel().getValue("unit", 0)).getPkValue());
		assertEquals(piece.getPkValue(), ((DynamicObject) req.getModel().getValue("baseunit", 0)).getPkValue());
		assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) req.getModel().getValue("taxprice", 0)));
		req.setValue("qty", new BigDecimal("2"), 0);
		req.setValue("taxrate", new BigDecimal("13"), 0);
		req.setValue("discount", new BigDecimal("10"), 0);
		// With qty 2, tax rate 13 and discount 10: itemprice = 5 / 1.13 ≈ 4.4248, discountamount =
		// 5 × 2 × 10% = 1, the total with tax = 10 − 1 = 9, and totalamount is 9 / 1.13 ≈ 7.964602
		// at the asserted scale.
		assertEquals(new BigDecimal("4.4248"), req.getModel().getValue("itemprice", 0));
		assertEquals(new BigDecimal("1.0000"), req.getModel().getValue("discountamount", 0));
		assertEquals(new BigDecimal("9.0000"), req.getModel().getValue("totalamountandtax"));
		assertEquals(new BigDecimal("7.96460200"), req.getModel().getValue("totalamount"));
		// A discount of 100 is refused: it resets to zero, the total returns to 5 × 2 = 10 and a
		// range message is added.
		req.setValue("discount", new BigDecimal("100"), 0);
		assertEquals(BigDecimal.ZERO, req.getModel().getValue("discount", 0));
		assertEquals(new BigDecimal("10.0000"), req.getModel().getValue("totalamountandtax"));
		assertEquals(Arrays.asList("折扣率，必须在0-100之间，请重新填写"), req.getMessages());

		// An item with hasattr and a stored attribute value gets that value as assistattr when
		// chosen.
		req.addRow("itementry");
		req.setValue("item", cake.getPkValue(), 1);
		assertEquals(red.getPkValue(), ((DynamicObject) req.getModel().getValue("assistattr", 1)).getPkValue());
	}

	@Test
	void aGiftRowIsPricedZeroLockedButForItsQuantityAndLeftOutOfTheTotals() {
		FormView req = Portal.open(REQ);
		req.addRow("itementry");
		req.setValue("item", tea.getPkValue(), 0);
		req.setValue("qty", new BigDecimal("2"), 0);
		// Marking the row as a gift zeroes its tax price and drops it from the total. The item is
		// locked while the quantity stays editable.
		req.setValue("ispresent", true, 0);
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) req.getModel().getValue("taxprice", 0)));
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) req.getModel().getValue("totalamountandtax")));
		assertEquals(Boolean.FALSE, req.getClientValue("item", "enable.0"));
		assertEquals(Boolean.TRUE, req.getClientValue("qty", "enable.0"));
	}

	@Test
	void anInvalidGeneratedRequestIsLockedAndOnceValidAgainOpensItsQuantityAndPrice() {
		// A status D request tied to an order opens with the customer and row quantities locked
		// and the advanced toolbar item hidden.
		DynamicObject stored = Portal.store(REQ, "billstatus", "D", "ordernumber", Portal.store("mdr_order_f7", "billno", "SO-1"), "customer", shop, "owner", factory);
		Portal.row(stored, "itementry", "item", tea, "qty", "2", "taxprice", "5");
		FormView req = open(stored);
		assertEquals(Boolean.FALSE, req.getClientValue("customer", "enable"));
		assertEquals(Boolean.FALSE, req.getClientValue("qty", "enable.0"));
		assertEquals(Boolean.FALSE, req.getClientValue("advconbaritemap", "visible"));

		// The valid operation sets billstatus to A and unlocks quantity and tax price, while the
		// item stays locked.
		req.invokeOperation("valid");
		assertEquals("A", req.getModel().getValue("billstatus"));
		assertEquals(Boolean.TRUE, req.getClientValue("qty", "enable.0"));
		assertEquals(Boolean.TRUE, req.getClientValue("taxprice", "enable.0"));
		assertEquals(Boolean.FALSE, req.getClientValue("item", "enable.0"));
	}

	@Test
	void invalidAsksToConfirmWithAReasonThenInvalidatesAndLocksTheRequest() {
		DynamicObject stored = Portal.store(REQ, "billstatus", "A", "customer", shop, "owner", factory);
		FormView req = open(stored);
		// The invalid operation first opens a confirm form with its question, and the stored
		// status is still A.
		req.invokeOperation("invalid");
		FormView confirm = req.getChild("mdr_operate_confirm");
		assertEquals("是否确认作废该申请单？", confirm.getFormShowParameter().getCustomParam("message"));
		assertEquals("A", Portal.list(REQ).getRows().get(0).get("billstatus"));

		// The confirm form returns isconfirm as the string "true" together with the remark.
		// Closing it invalidates the request: status D, the remark stored as invalidreason, a
		// success message and the owner field locked.
		Map<String, Object> answer = new HashMap<>();
		answer.put("isconfirm", "true");
		answer.put("remark", "wrong items");
		confirm.returnDataToParent(answer);
		confirm.close();
		DynamicObject invalid = Portal.list(REQ).getRows().get(0);
		assertEquals("D", invalid.get("billstatus"));
		assertEquals("wrong items", invalid.get("invalidreason"));
		assertEquals(Arrays.asList("作废成功"), req.getMessages());
		assertEquals(Boolean.FALSE, req.getClientValue("owner", "enable"));
	}

	@Test
	void deleteEntryRemovesTheSelectedRowAndTheTotalsFollow() {
		FormView req = Portal.open(REQ);
		// Row 0 gets qty 1 and row 1 gets qty 2, both tea at 5.
		for (int row = 0; row < 2; row++) {
			req.addRow("itementry");
			req.setValue("item", tea.getPkValue(), row);
			req.setValue("qty", new BigDecimal(row + 1), row);
		}
		// Clicking a cell of row 0 selects that row, so deleteentry removes it. The remaining row
		// has qty 2 and the total becomes 2 × 5 = 10.
		req.cellClick("itementry", "item", 0);
		req.invokeOperation("deleteentry");
		assertEquals(1, req.getModel().getEntryRowCount("itementry"));
		assertEquals(new BigDecimal("2"), req.getModel().getValue("qty", 0));
		assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) req.getModel().getValue("totalamountandtax")));
	}

	/**
	 * Opens the stored request by primary key with a BillShowParameter, so the form shows saved
	 * data instead of a new request.
	 */
	private static FormView open(DynamicObject stored) {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(REQ);
		parameter.setPkId(stored.getPkValue());
		return FormView.open(parameter);
	}

	private static Object pk(FormView view, String key) {
		DynamicObject value = (DynamicObject) view.getModel().getValue(key);
		return value == null ? null : value.getPkValue();
	}
}
