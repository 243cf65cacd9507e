/*
 * Tests AmountHelper.getAmount on a quantity of 4 at 13% tax with type "A". One call starts from a
 * tax-exclusive price and one from a tax-inclusive price, and each checks amount, tax, total and
 * discount, all at scale 2.
 */
package kd.drp.dbd.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AmountHelperTest {

	@Test
	void aRateDiscountWithoutTaxAddsTheTaxAndWithTaxTakesItOut() {
		// Expected values: 4 × 25 = 100, less 10 gives 90.00, tax 90 × 13% = 11.70, total 101.70,
		// with the discount reported as 10.00.
		Map<String, Object> net = AmountHelper.getAmount(new BigDecimal("4"), false, new BigDecimal("25"), null, new BigDecimal("13"), "A",
				new BigDecimal("10"), BigDecimal.ONE, 2, 2);
		assertEquals(Arrays.asList(new BigDecimal("90.00"), new BigDecimal("11.70"), new BigDecimal("101.70"), new BigDecimal("10.00")),
				Arrays.asList(net.get("amount"), net.get("taxamount"), net.get("amountandtax"), net.get("discountamount")));

		// Expected values: 4 × 28.25 = 113 with tax, or 100 without. Less 20 gives 80.00, tax
		// 10.40 and total 90.40, and the reported discount of 22.60 equals 113 − 90.40.
		Map<String, Object> gross = AmountHelper.getAmount(new BigDecimal("4"), true, null, new BigDecimal("28.25"), new BigDecimal("13"), "A",
				new BigDecimal("20"), BigDecimal.ONE, 2, 2);
		assertEquals(Arrays.asList(new BigDecimal("80.00"), new BigDecimal("10.40"), new BigDecimal("90.40"), new BigDecimal("22.60")),
				Arrays.asList(gross.get("amount"), gross.get("taxamount"), gross.get("amountandtax"), gross.get("discountamount")));
	}
}
