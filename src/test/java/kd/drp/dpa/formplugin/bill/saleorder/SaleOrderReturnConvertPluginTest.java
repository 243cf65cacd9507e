/*
 * Pushes a sales order through ConvertServiceHelper into a return request and checks what the
 * conversion fills in. The setup builds an org whose accounting system gives a base currency and a
 * rate table, three USD to CNY rates at different offsets, and a tax-inclusive USD order with two
 * rows. The assertions check the header currency, table and rate, the per-row amounts recomputed
 * for the returnable quantity, and the header totals.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.drp.dpa.formplugin.Portal;

class SaleOrderReturnConvertPluginTest {

	@Test
	void theReturnTakesTheOrgsCurrencyAndRateRecomputesChangedRowsAndTotalsTheAmountsAndRebates() {
		// Signing in first gives the stores and the push a current user.
		Portal.signIn(7L);
		DynamicObject org = Portal.store("bos_org", "name", "sales");
		DynamicObject cny = Portal.store("bd_currency", "name", "CNY", "amtprecision", 2);
		DynamicObject usd = Portal.store("bd_currency", "name", "USD", "amtprecision", 2);
		DynamicObject table = Portal.store("bd_exratetable", "name", "rates");
		// This record links the org to CNY and the rate table, which is where the return's local
		// currency and table are expected to come from.
		Portal.store("bd_accountingsys_base", "baseacctorg", org, "basecurrrency", cny, "exratetable", table);
		// Of the three rates, the test expects 7.1, the one dated 30 days back, and not the older
		// 7.0 or the one passed a negative offset.
		Portal.store("bd_exrate", "exratetable", table, "orgcur", usd, "cur", cny, "excval", "7.0", "effectdate", Portal.daysAgo(60));
		Portal.store("bd_exrate", "exratetable", table, "orgcur", usd, "cur", cny, "excval", "7.1", "effectdate", Portal.daysAgo(30));
		Portal.store("bd_exrate", "exratetable", table, "orgcur", usd, "cur", cny, "excval", "7.2", "effectdate", Portal.daysAgo(-5));
		DynamicObject order = Portal.store("bbc_saleorder", "saleorg", org, "currency", usd, "billdate", Portal.daysAgo(0), "hastax", true);
		// Returnable quantity equals the ordered quantity here, so this row is expected to keep
		// its amounts: 226 tax-inclusive.
		Portal.row(order, "itementry", "qty", "2", "returnableqty", "2", "baseqty", "2", "taxprice", "113", "taxrate", "13",
				"rebbackdeductamount", "1.005", "amount", "200", "taxamount", "26", "amountandtax", "226");
		// Only 1 of 3 is returnable, with discount type B and discount 1, so the row is rebuilt: 1
		// × 10 − 1 = 9.00 with tax, 9 / 1.13 ≈ 7.96 without, discount 1.00.
		Portal.row(order, "itementry", "qty", "3", "returnableqty", "1", "baseqty", "6", "taxprice", "10", "taxrate", "13",
				"discounttype", "B", "discount", "1", "rebbackdeductamount", "0.5", "amount", "23.89", "taxamount", "3.11", "amountandtax", "27");

		DynamicObject ret = ConvertServiceHelper.push("bbc_saleorder", "mdr_returnorder_req", order.getPkValue()).get(0);
		assertEquals(cny.getPkValue(), ret.getDynamicObject("localcurrency").getPkValue());
		assertEquals(table.getPkValue(), ret.getDynamicObject("exratetable").getPkValue());
		assertEquals(new BigDecimal("7.1"), ret.get("exchangerate"));
		List<DynamicObject> rows = ret.getDynamicObjectCollection("itementry");
		// The first row had no discount type on the order and is expected to come out as A.
		assertEquals("A", rows.get(0).get("discounttype"));
		assertEquals(new BigDecimal("226"), rows.get(0).get("amountandtax"));
		assertEquals(new BigDecimal("9.00"), rows.get(1).get("amountandtax"));
		assertEquals(new BigDecimal("7.96"), rows.get(1).get("amount"));
		assertEquals(new BigDecimal("1.00"), rows.get(1).get("discountamount"));
		assertEquals(new BigDecimal("5.01"), ret.get("currentbackrebamount"));
		// Totals add both rows: 200 + 7.96 = 207.96, tax 26 + (9.00 − 7.96) = 27.04, and 226 + 9 =
		// 235.00.
		assertEquals(new BigDecimal("207.96"), ret.get("totalamount"));
		assertEquals(new BigDecimal("27.04"), ret.get("totaltaxamount"));
		assertEquals(new BigDecimal("235.00"), ret.get("totalamountandtax"));
		assertNull(ret.get("returnstatus"));
	}
}
