/*
 * Immutable description of one promotion that can be offered, including its item scope.
 */
package kd.drp.mdr.common.model.dpm;

import java.util.Date;
import java.util.Set;

/**
 * 一个可用的促销政策：名称、起止时间与适用的商品范围（为 null 时不限商品）。
 */
public class UsablePromotionResult {

	private final String name;
	private final Date starttime;
	private final Date endtime;
	/**
	 * Holds DetailItemInfo values, which compare by identity, so a lookup in this set succeeds
	 * only with the same instances.
	 */
	private final Set<DetailItemInfo> itemRanges;

	public UsablePromotionResult(String name, Date starttime, Date endtime, Set<DetailItemInfo> itemRanges) {
		this.name = name;
		this.starttime = starttime;
		this.endtime = endtime;
		this.itemRanges = itemRanges;
	}

	public String getName() {
		return name;
	}

	public Date getstarttime() {
		return starttime;
	}

	public Date getendtime() {
		return endtime;
	}

	public Set<DetailItemInfo> getItemRanges() {
		return itemRanges;
	}
}
