/*
 * Recalculates a sales order held as a DynamicObject. Each field-change entry point adjusts
 * quantities or prices on one row. calRow then derives that row's prices, discount and item
 * amount, and calByExecutePromotion re-matches promotions before calTotalFields spreads the rebate
 * and fills the totals. The row field promotionamount carries results between stages: calRow and
 * removePromotion reset it to itemamount, applyPromotion adds promotion differences to it, and
 * calTotalFields turns it into rebateamount, amount and tax. The view and page cache are used only
 * to find a promotion cache key, and either may be null.
 */
package kd.drp.dpa.common.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.drp.mdr.common.StringUtils;
import kd.drp.mdr.common.constants.SaleOrderEntryType;
import kd.drp.mdr.common.model.dpm.PromotionApiResult;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.util.PriceUtil;
import kd.drp.mdr.common.util.SysParamsUtil;
import kd.drp.mdr.formplugin.formhandler.UnitFormHandler;
import kd.drp.mdr.servicehelper.PromotionServiceHelper;

/**
 * 订单金额的计算：订单（及其表单与页面缓存，可为 null）的行数量、单价、折扣、促销、返利与表头合计。
 * 行金额：itemamount = 含税单价 × 数量 − 折扣额，promotionamount 为促销后、rebateamount 为返利后的含税金额，
 * amount 与 taxamount 为其不含税金额与税额；赠品行不计价。
 */
public class SaleOrderAlgorithm {

	private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

	/**
	 * This is the order whose itementry rows and header fields every method reads and writes in
	 * place.
	 */
	protected final DynamicObject order;
	protected final IFormView view;
	protected final IPageCache pageCache;

	public SaleOrderAlgorithm(DynamicObject order, IFormView view, IPageCache pageCache) {
		this.order = order;
		this.view = view;
		this.pageCache = pageCache;
	}

	/**
	 * 订单的商品行。
	 */
	public DynamicObjectCollection getEntry() {
		return order.getDynamicObjectCollection("itementry");
	}

	/**
	 * 默认税率（系统参数）。
	 */
	public BigDecimal getDefaultTaxRate() {
		return SysParamsUtil.getDefaultTaxRate();
	}

	/**
	 * 重算全部行，执行促销，再算合计。
	 */
	public void reCalFields() {
		// Gift rows left from an earlier promotion are recomputed here too, with zero prices,
		// before promotion matching may remove and re-add them.
		for (int i = 0; i < getEntry().size(); i++) {
			calRow(i);
		}
		calByExecutePromotion();
	}

	/**
	 * 重算一行；calTotal 时再执行促销并算合计。
	 */
	public void reCalFields(int row, boolean calTotal) {
		calRow(row);
		if (calTotal) {
			calByExecutePromotion();
		}
	}

	/**
	 * Converts the quantities for the new unit first, then re-fetches the list price for that unit
	 * before recalculating.
	 */
	public void calByUnit(int row, boolean calTotal) {
		calQtysByInitQty(row);
		resetPriceByPrimPrice(row);
		reCalFields(row, calTotal);
	}

	/**
	 * An auxiliary attribute change only affects the list price, so quantities are left as they
	 * are.
	 */
	public void calByAssistAttr(int row, boolean calTotal) {
		resetPriceByPrimPrice(row);
		reCalFields(row, calTotal);
	}

	/**
	 * 不含税单价改变：按税率算含税单价。
	 */
	public void calByPrice(int row, boolean calTotal) {
		DynamicObject entry = getEntry().get(row);
		// A price of 100 at rate 13 gives a taxprice of 113.00, rounded to the currency's amount
		// precision.
		entry.set("taxprice", round(entry.getBigDecimal("price").multiply(taxFactor(entry))));
		reCalFields(row, calTotal);
	}

	/**
	 * 含税单价改变：按税率算不含税单价。
	 */
	public void calByTaxPrice(int row, boolean calTotal) {
		DynamicObject entry = getEntry().get(row);
		// A taxprice of 113 at rate 13 gives a price of 100.00 at the amount precision.
		entry.set("price", entry.getBigDecimal("taxprice").divide(taxFactor(entry), scale(), RoundingMode.HALF_UP));
		reCalFields(row, calTotal);
	}

	/**
	 * 数量（qty、assistqty、alterqty 或 alterassistqty）改变：换算其余数量后重算。
	 */
	public void calByQtys(int row, String changedKey, boolean calTotal) {
		DynamicObject entry = getEntry().get(row);
		Object itemId = entry.get("item_id");
		Object assistUnitId = entry.get("assistunit_id");
		// changedKey must be non-null, because a switch on a null string throws. qty and any other
		// key fall to the default branch, which re-derives everything from qty.
		switch (changedKey) {
		case "assistqty":
			// Without an assistant unit, qty is kept as it is, but the base and confirmed
			// quantities are still re-derived from it.
			if (assistUnitId != null) {
				entry.set("qty", getUnitFormHandler().getQtyFromAssistUnit(itemId, assistUnitId, entry.getBigDecimal("assistqty"), entry.get("unit_id")));
			}
			calQtysByInitQty(row);
			break;
		case "alterassistqty":
			if (assistUnitId != null) {
				entry.set("alterqty", getUnitFormHandler().getQtyFromAssistUnit(itemId, assistUnitId, entry.getBigDecimal("alterassistqty"), entry.get("unit_id")));
			}
			calAlterQtys(entry);
			break;
		case "alterqty":
			// A changed confirmed quantity leaves qty untouched. Only the confirmed base and
			// assistant quantities follow it.
			calAlterQtys(entry);
			break;
		default:
			calQtysByInitQty(row);
			break;
		}
		reCalFields(row, calTotal);
	}

	/**
	 * 确认数量改变：换算确认的基本与辅助数量后重算。
	 */
	public void calByAlterQty(int row, boolean calTotal) {
		calAlterQtys(getEntry().get(row));
		reCalFields(row, calTotal);
	}

	/**
	 * 按行数量算确认数量及两者的基本、辅助数量。
	 */
	public void calQtysByInitQty(int row) {
		DynamicObject entry = getEntry().get(row);
		BigDecimal qty = entry.getBigDecimal("qty");
		entry.set("baseqty", getUnitFormHandler().getBaseQty(entry.get("item_id"), qty, entry.get("unit_id")));
		if (entry.get("assistunit_id") != null) {
			entry.set("assistqty", getUnitFormHandler().getUnitQty(entry.get("item_id"), entry.get("assistunit_id"), entry.getBigDecimal("baseqty")));
		}
		// Copying qty into alterqty discards any earlier confirmed quantity, so a qty change
		// resets the confirmed quantities.
		entry.set("alterqty", qty);
		calAlterQtys(entry);
	}

	private void calAlterQtys(DynamicObject entry) {
		entry.set("alterbaseqty", getUnitFormHandler().getBaseQty(entry.get("item_id"), entry.getBigDecimal("alterqty"), entry.get("unit_id")));
		if (entry.get("assistunit_id") != null) {
			entry.set("alterassistqty", getUnitFormHandler().getUnitQty(entry.get("item_id"), entry.get("assistunit_id"), entry.getBigDecimal("alterbaseqty")));
		}
	}

	/**
	 * 原价重取为价目表的价格。
	 */
	public void resetPrimPrice(int row) {
		DynamicObject entry = getEntry().get(row);
		Object attrId = entry.get("assistattr_id");
		// The price date is the row's confirmed arrival date when the system parameter says so,
		// and the current time otherwise.
		Date date = SysParamsUtil.isPriceByConfirmarrivedate() ? entry.getDate("entryconfirmarrivaldate") : new Date();
		BigDecimal price = PriceUtil.getItemPrice(order.get("owner_id"), order.get("customer_id"), entry.get("item_id"), entry.get("unit_id"),
				attrId == null ? Long.valueOf(0L) : attrId, entry.getBigDecimal("qty"), date);
		entry.set("primprice", round(price));
	}

	/**
	 * 原价金额 = 原价 × 数量。
	 */
	public void calPrimAmount(int row) {
		DynamicObject entry = getEntry().get(row);
		entry.set("primamount", round(entry.getBigDecimal("primprice").multiply(entry.getBigDecimal("qty"))));
	}

	/**
	 * 重取原价；用户未改过价时单价随之改变。
	 */
	private void resetPriceByPrimPrice(int row) {
		DynamicObject entry = getEntry().get(row);
		resetPrimPrice(row);
		if (!entry.getBoolean("custchangeprice")) {
			// In a tax-inclusive order the list price overwrites taxprice; otherwise it overwrites
			// price. calRow then derives the other one.
			entry.set(order.getBoolean("hastax") ? "taxprice" : "price", entry.getBigDecimal("primprice"));
		}
	}

	/**
	 * 一行的单价、原价金额、折扣额与商品金额；促销后金额先等于商品金额。
	 */
	protected void calRow(int row) {
		DynamicObject entry = getEntry().get(row);
		// Gift rows get zero unit prices, which makes their gross zero.
		if (entry.getBoolean("ispresent")) {
			entry.set("price", BigDecimal.ZERO);
			entry.set("taxprice", BigDecimal.ZERO);
		} else if (order.getBoolean("hastax")) {
			entry.set("price", entry.getBigDecimal("taxprice").divide(taxFactor(entry), scale(), RoundingMode.HALF_UP));
		} else {
			entry.set("taxprice", round(entry.getBigDecimal("price").multiply(taxFactor(entry))));
		}
		calPrimAmount(row);
		BigDecimal qty = entry.getBigDecimal("qty");
		// Gross and discount are always taken on the tax-inclusive price, whatever the order's tax
		// mode.
		BigDecimal gross = entry.getBigDecimal("taxprice").multiply(qty);
		BigDecimal discount = entry.getBigDecimal("discount");
		// Discount type B is per unit: qty 10 and discount 2 give 20. Any other type is a
		// percentage of gross: gross 200 and discount 5 give 10. The discount is rounded only when
		// stored, and itemamount subtracts the unrounded value.
		BigDecimal discountAmount = "B".equals(entry.getString("discounttype")) ? qty.multiply(discount) : gross.multiply(discount).divide(HUNDRED);
		entry.set("discountamount", round(discountAmount));
		entry.set("itemamount", round(gross.subtract(discountAmount)));
		// promotionamount restarts at itemamount, so earlier promotion adjustments are dropped
		// until applyPromotion runs again.
		entry.set("promotionamount", entry.getBigDecimal("itemamount"));
	}

	/**
	 * 表头合计：返利按促销后金额分摊到各行，再算各行返利后金额、不含税金额、税额与实际单价，及订单金额与应收。
	 */
	public void calTotalFields() {
		List<DynamicObject> rows = new ArrayList<>();
		BigDecimal promotionSum = BigDecimal.ZERO;
		// Only non-gift rows share the rebate and count toward the promotion sum.
		for (DynamicObject entry : getEntry()) {
			if (!entry.getBoolean("ispresent")) {
				rows.add(entry);
				promotionSum = promotionSum.add(entry.getBigDecimal("promotionamount"));
			}
		}
		BigDecimal usedRebate = BigDecimal.ZERO;
		if (order.getBoolean("canuserebate")) {
			// Unless the user set the rebate, it is the lesser of balance and promotion sum: a
			// balance of 50 and a sum of 300 give 50. When the order cannot use a rebate, it is
			// forced to zero.
			usedRebate = order.getBoolean("isusersetrebate") ? order.getBigDecimal("usedrebate") : order.getBigDecimal("rebatebalance").min(promotionSum);
		}
		order.set("usedrebate", usedRebate);
		BigDecimal rebateLeft = usedRebate;
		for (int i = 0; i < rows.size(); i++) {
			DynamicObject entry = rows.get(i);
			BigDecimal promotionAmount = entry.getBigDecimal("promotionamount");
			// Each row except the last gets its share of usedRebate in proportion to its
			// promotionamount, rounded. The last row takes what is left, so the parts add up
			// exactly: a rebate of 10 over 100, 100 and 100 gives 3.33, 3.33 and 3.34.
			BigDecimal rebate = i == rows.size() - 1 ? rebateLeft
					: promotionSum.signum() == 0 ? BigDecimal.ZERO : usedRebate.multiply(promotionAmount).divide(promotionSum, scale(), RoundingMode.HALF_UP);
			rebateLeft = rebateLeft.subtract(rebate);
			entry.set("rebateamount", promotionAmount.subtract(rebate));
		}
		for (DynamicObject entry : getEntry()) {
			// Gift rows get zero here, so their amount, tax and actual price all come out zero.
			if (entry.getBoolean("ispresent")) {
				entry.set("rebateamount", BigDecimal.ZERO);
			}
			BigDecimal rebateAmount = entry.getBigDecimal("rebateamount");
			BigDecimal qty = entry.getBigDecimal("qty");
			entry.set("amount", rebateAmount.divide(taxFactor(entry), scale(), RoundingMode.HALF_UP));
			entry.set("taxamount", rebateAmount.subtract(entry.getBigDecimal("amount")));
			// The actual price is the rebated amount per unit: 226 over qty 2 gives 113. A zero
			// quantity gives zero instead of dividing.
			entry.set("actualtaxprice", qty.signum() == 0 ? BigDecimal.ZERO : rebateAmount.divide(qty, scale(), RoundingMode.HALF_UP));
		}
		// The totals run over every row, gift rows included, so gift quantities count in totalqty.
		order.set("totalqty", sumEntryFiled("qty"));
		order.set("totalitemamount", sumEntryFiled("itemamount"));
		order.set("totalorderamount", sumEntryFiled("rebateamount"));
		order.set("amounttobepaid", order.getBigDecimal("totalorderamount").subtract(order.getBigDecimal("receivedamount")));
	}

	/**
	 * 返利（账户、抵用金额）改变后重新分摊与合计。
	 */
	public void calByUsedRebateChanged() {
		calTotalFields();
	}

	/**
	 * 各行该字段之和。
	 */
	public BigDecimal sumEntryFiled(String field) {
		BigDecimal sum = BigDecimal.ZERO;
		for (DynamicObject entry : getEntry()) {
			sum = sum.add(entry.getBigDecimal(field));
		}
		return sum;
	}

	/**
	 * 促销匹配的订单：非赠品行。
	 */
	public PromotionOrder buildPromotionOrder() {
		// Gift rows are left out so promotions match only on bought goods. The list holds the
		// order's own row objects, not copies.
		List<DynamicObject> rows = new ArrayList<>();
		for (DynamicObject entry : getEntry()) {
			if (!entry.getBoolean("ispresent")) {
				rows.add(entry);
			}
		}
		return new PromotionOrder(order.get("owner_id"), order.get("customer_id"), order.getDate("orderdate"), rows);
	}

	/**
	 * 促销限量校验的订单：全部行，含赠品。
	 */
	public PromotionOrder buildPromotionOrderWithPresent() {
		// This is a new list holding the same row objects, gift rows included.
		return new PromotionOrder(order.get("owner_id"), order.get("customer_id"), order.getDate("orderdate"), new ArrayList<>(getEntry()));
	}

	/**
	 * 按当前行重新匹配促销（启用促销且有供货渠道与客户时），应用其结果后算合计。
	 */
	public void calByExecutePromotion() {
		String cacheKey = getPromotionCacheKey();
		// Matching needs a promotion key plus an owner and a customer. Without them, the current
		// promotion amounts are kept and only the totals are recalculated.
		if (cacheKey != null && order.get("owner_id") != null && order.get("customer_id") != null) {
			// Old gift rows and adjustments are stripped before matching, so matching starts from
			// item amounts.
			removePromotion();
			PromotionServiceHelper.match(cacheKey, buildPromotionOrder());
			applyPromotion(PromotionServiceHelper.getPromotionResult(cacheKey));
		}
		calTotalFields();
	}

	/**
	 * 促销后金额已调整后重算合计。
	 */
	public void calAfterExecutePromotion() {
		calTotalFields();
	}

	/**
	 * 改用促销政策的另一组执行结果，重新应用后算合计。
	 */
	public void calBySwitchPromotionExecutions(Object policyId, char groupNumber) {
		// Reuses the cached match result for the current key without matching again.
		PromotionApiResult result = PromotionServiceHelper.getPromotionResult(getPromotionCacheKey());
		for (DynamicObject execution : result.getExecutions()) {
			if (policyId.equals(execution.getDynamicObject("policy").getPkValue())) {
				// Within the chosen policy, only executions whose group number starts with
				// groupNumber stay in use. Flags of other policies are untouched.
				execution.set("isused", execution.getString("groupnumber").charAt(0) == groupNumber);
			}
		}
		// Gift rows and adjustments from the earlier choice are removed first, so they are not
		// applied twice.
		removePromotion();
		applyPromotion(result);
		calTotalFields();
	}

	/**
	 * 应用已使用的执行结果：加赠品行，单价与金额调整计入行的促销后金额，整单调整按商品金额分摊。
	 */
	private void applyPromotion(PromotionApiResult result) {
		BigDecimal orderDiff = BigDecimal.ZERO;
		for (DynamicObject execution : result.getExecutions()) {
			if (!execution.getBoolean("isused")) {
				continue;
			}
			for (DynamicObject diff : execution.getDynamicObjectCollection("entryentity")) {
				String type = diff.getString("type");
				if ("orderdiff".equals(type)) {
					orderDiff = orderDiff.add(diff.getBigDecimal("amountdiff"));
				} else if ("addpresent".equals(type)) {
					DynamicObject present = getEntry().addNew();
					// seq is the row count after addNew, so the gift becomes the last row,
					// numbered from 1.
					present.set("seq", getEntry().size());
					present.set("id", diff.get("entryid"));
					present.set("item", diff.get("item"));
					present.set("unit", diff.get("unit"));
					present.set("qty", diff.get("qty"));
					present.set("ispresent", Boolean.TRUE);
					present.set("entrytype", SaleOrderEntryType.PRESENT.getFlagStr());
				} else {
					for (DynamicObject entry : getEntry()) {
						// Any other diff type adjusts the row whose primary key equals entryid by
						// amountdiff plus pricediff × qty. For example, amountdiff -5, pricediff
						// -1 and qty 10 add -15 to promotionamount.
						if (diff.get("entryid").equals(entry.getPkValue())) {
							BigDecimal cut = diff.getBigDecimal("amountdiff").add(diff.getBigDecimal("pricediff").multiply(entry.getBigDecimal("qty")));
							entry.set("promotionamount", entry.getBigDecimal("promotionamount").add(cut));
						}
					}
				}
			}
		}
		BigDecimal itemSum = sumEntryFiled("itemamount");
		// A whole-order difference is spread by item amount: -30 over item amounts 100 and 200
		// gives -10 and -20. Each share is rounded separately, so the shares can differ from
		// orderDiff in the last digit.
		if (orderDiff.signum() != 0 && itemSum.signum() != 0) {
			for (DynamicObject entry : getEntry()) {
				BigDecimal share = orderDiff.multiply(entry.getBigDecimal("itemamount")).divide(itemSum, scale(), RoundingMode.HALF_UP);
				entry.set("promotionamount", entry.getBigDecimal("promotionamount").add(share));
			}
		}
	}

	/**
	 * 去掉赠品行，促销后金额还原为商品金额。
	 */
	private void removePromotion() {
		// Removes every row flagged ispresent, not only rows that a promotion added.
		getEntry().removeIf(entry -> entry.getBoolean("ispresent"));
		for (DynamicObject entry : getEntry()) {
			entry.set("promotionamount", entry.getBigDecimal("itemamount"));
		}
	}

	/**
	 * 促销结果的缓存标识：单据字段，其次页面缓存，再次页面标识（并记入两处）；不启用促销时为 null。
	 */
	private String getPromotionCacheKey() {
		if (!SysParamsUtil.isUsePromotion()) {
			return null;
		}
		// Reads the order field first. Only when it is empty and a page cache exists does it fall
		// back to the cache, and only after that to the page id, which it also stores in the
		// cache.
		String key = order.getString("promotioncachekey");
		if (StringUtils.isEmpty(key) && pageCache != null) {
			key = pageCache.get("promotioncachekey");
			if (StringUtils.isEmpty(key) && view != null) {
				key = view.getPageId();
				pageCache.put("promotioncachekey", key);
			}
			// The value found is written back to the order, so later calls read it directly when
			// it is non-empty.
			order.set("promotioncachekey", key);
		}
		return StringUtils.isEmpty(key) ? null : key;
	}

	/**
	 * 1 + 税率。
	 */
	private BigDecimal taxFactor(DynamicObject entry) {
		// The rate is a percentage, so 13 gives a factor of 1.13.
		return BigDecimal.ONE.add(entry.getBigDecimal("taxrate").divide(HUNDRED));
	}

	private BigDecimal round(BigDecimal value) {
		return value.setScale(scale(), RoundingMode.HALF_UP);
	}

	/**
	 * 金额精度：币别的金额精度，没有币别时为 2。
	 */
	private int scale() {
		DynamicObject currency = order.getDynamicObject("currency");
		// Every price and amount rounding in this class uses this precision, which is 2 places
		// when there is no currency.
		return currency == null ? 2 : currency.getInt("amtprecision");
	}

	protected UnitFormHandler getUnitFormHandler() {
		// Creates a new handler on each call; a subclass can override this to supply another.
		return new UnitFormHandler();
	}
}
