/*
 * Holds a promotion match result under its cache key.
 */
package kd.drp.mdr.common.model.dpm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 促销匹配结果：缓存 key 与促销执行结果（dpm_execution）。
 */
public class PromotionApiResult {

	private final String cachekey;
	private final List<DynamicObject> executions;

	public PromotionApiResult(String cachekey, List<DynamicObject> executions) {
		this.cachekey = cachekey;
		// A null execution list becomes an empty one, so callers can iterate getExecutions without
		// a null check. A given list is kept as is, not copied.
		this.executions = executions == null ? new ArrayList<>() : executions;
	}

	public String getCachekey() {
		return cachekey;
	}

	public List<DynamicObject> getExecutions() {
		return executions;
	}
}
