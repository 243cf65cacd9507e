/*
 * Works out one entry's amount, tax, tax-inclusive total and discount from quantity, unit price,
 * tax rate and discount, and returns them in a map keyed by field name. A private helper turns
 * each null numeric input into zero, so only the flags and the precision must be given.
 */
package kd.drp.dbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

/**
 * 单据分录金额的计算。
 */
public class AmountHelper {

	private static final BigDecimal HUNDRED = new BigDecimal("100");

	/**
	 * 分录的金额（amount，无税）、税额（taxamount）、价税合计（amountandtax）与折扣额（discountamount），
	 * 按结算币别精度四舍五入。含税时以含税单价计价、价税合计倒算无税金额，不含税时以无税单价计价、金额加税额得价税合计。
	 * 折扣方式 A 为折扣率（%），B 为单位折扣额。汇率与本位币精度用于本位币金额，结果只含结算币别金额。
	 */
	public static Map<String, Object> getAmount(BigDecimal qty, boolean isTax, BigDecimal price, BigDecimal taxPrice, BigDecimal taxRate,
			String discountType, BigDecimal discount, BigDecimal exchangeRate, int settlePrecision, int currencyPrecision) {
		BigDecimal unitPrice = zero(isTax ? taxPrice : price);
		// The tax rate arrives as a percentage, so 13 becomes 0.13. Dividing by 100 always
		// terminates, so no scale is needed.
		BigDecimal rate = zero(taxRate).divide(HUNDRED);
		BigDecimal gross = zero(qty).multiply(unitPrice);
		// Any discount type other than B, null included, is a percentage of gross: qty 10 × price
		// 20 = 200, and discount 5 gives 10.
		BigDecimal discountAmount = "B".equals(discountType) ? zero(qty).multiply(zero(discount)) : gross.multiply(zero(discount)).divide(HUNDRED);
		discountAmount = discountAmount.setScale(settlePrecision, RoundingMode.HALF_UP);
		BigDecimal net = gross.subtract(discountAmount).setScale(settlePrecision, RoundingMode.HALF_UP);
		BigDecimal amount;
		BigDecimal amountAndTax;
		if (isTax) {
			amountAndTax = net;
			// For a tax-inclusive total of 113 at rate 0.13, the amount is 113 / 1.13 = 100.00.
			amount = net.divide(BigDecimal.ONE.add(rate), settlePrecision, RoundingMode.HALF_UP);
		} else {
			amount = net;
			// The tax is rounded on its own before it is added, so the total is the amount plus
			// the rounded tax.
			amountAndTax = net.add(net.multiply(rate).setScale(settlePrecision, RoundingMode.HALF_UP));
		}
		Map<String, Object> amounts = new HashMap<>();
		amounts.put("amount", amount);
		// In both branches the tax is the difference between total and amount, so the two always
		// add up exactly.
		amounts.put("taxamount", amountAndTax.subtract(amount));
		amounts.put("amountandtax", amountAndTax);
		amounts.put("discountamount", discountAmount);
		return amounts;
	}

	/**
	 * A null input counts as zero, so a missing discount or tax rate means none.
	 */
	private static BigDecimal zero(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}
}
