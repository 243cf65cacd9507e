package kd.drp.dpa.common.algorithm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 订单金额的计算：订单（及其表单与页面缓存，可为 null）。
 */
public class SaleOrderAlgorithm {

	protected final DynamicObject order;
	protected final IFormView view;
	protected final IPageCache pageCache;

	public SaleOrderAlgorithm(DynamicObject order, IFormView view, IPageCache pageCache) {
		this.order = order;
		this.view = view;
		this.pageCache = pageCache;
	}
}
