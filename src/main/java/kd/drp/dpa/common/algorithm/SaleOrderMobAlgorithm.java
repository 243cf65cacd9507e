/*
 * Mobile variant of the order calculation that inherits every calculation unchanged and passes the
 * order, view and page cache straight to the parent.
 */
package kd.drp.dpa.common.algorithm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 移动端订单的计算，与 SaleOrderAlgorithm 相同。
 */
public class SaleOrderMobAlgorithm extends SaleOrderAlgorithm {

	public SaleOrderMobAlgorithm(DynamicObject order, IFormView view, IPageCache pageCache) {
		super(order, view, pageCache);
	}
}
