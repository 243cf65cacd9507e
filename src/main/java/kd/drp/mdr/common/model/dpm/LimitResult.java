/*
 * Combines the per-rule limit checks, keyed by rule id, into one verdict.
 */
package kd.drp.mdr.common.model.dpm;

import java.util.Map;

/**
 * 限定数量校验结果：按限定规则 id 的各条结果，全部未超额时为成功。
 */
public class LimitResult {

	private final Map<Object, LimitResultEntry> limitResultEntries;

	public LimitResult(Map<Object, LimitResultEntry> limitResultEntries) {
		this.limitResultEntries = limitResultEntries;
	}

	/**
	 * An empty map counts as success, since allMatch over no entries is true.
	 */
	public boolean isSuccessExecuteLimit() {
		return limitResultEntries.values().stream().allMatch(LimitResultEntry::getExecuteResult);
	}

	public Map<Object, LimitResultEntry> getLimitResultEntries() {
		return limitResultEntries;
	}
}
