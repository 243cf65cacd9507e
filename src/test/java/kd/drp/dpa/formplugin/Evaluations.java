/*
 * Builds a fixture on an emptied store. User 7 is signed in with a default channel "shop", plus a
 * supplier, two items and a sales order from the supplier to the shop. The tea line is marked
 * evaluated; the cake line is not marked and carries prices. Six evaluation contents cover types A
 * and B for uses A and B, and those for use A are owned by the supplier. A stored evaluation of
 * the tea line scores 4 and carries the quality tag.
 */
package kd.drp.dpa.formplugin;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An order of a supplier with two lines, the first already evaluated, and the evaluation items
 * and labels for the supplier's orders and for items.
 */
public final class Evaluations {

	public final DynamicObject supplier;
	public final DynamicObject tea;
	public final DynamicObject cake;
	public final DynamicObject order;
	public final DynamicObject service;
	public final DynamicObject delivery;
	public final DynamicObject fast;
	public final DynamicObject kind;
	public final DynamicObject quality;
	public final DynamicObject fresh;
	public final DynamicObject teaEvaluation;

	public Evaluations() {
		// signIn clears the store, so it has to come before any record is stored.
		Portal.signIn(7L);
		DynamicObject shop = Portal.channel("shop", true);
		supplier = Portal.store("mdr_customer", "name", "supplier");
		tea = Portal.store("mdr_item_info", "name", "tea");
		cake = Portal.store("mdr_item_info", "name", "cake", "thumbnail", "cake.png");
		order = Portal.store("bbc_saleorder", "billno", "SO-1", "customer", shop, "owner", supplier);
		DynamicObject piece = Portal.store("bd_measureunits", "name", "piece");
		DynamicObject teaLine = Portal.row(order, "itementry", "item", tea, "unit", piece, "qty", "2", "isevaluate", "1");
		// Only the cake line has a price, 4 each for 3 pieces, giving a tax amount of 12.
		Portal.row(order, "itementry", "item", cake, "unit", piece, "qty", "3", "actualtaxprice", "4", "taxamount", "12");
		service = content("service", "A", "A");
		delivery = content("delivery", "A", "A");
		fast = content("fast", "B", "A");
		kind = content("kind", "B", "A");
		quality = content("quality", "A", "B");
		fresh = content("fresh", "B", "B");
		// Links to the tea line by its pk as text; that pk exists once row has saved the order.
		teaEvaluation = Portal.store("mdr_item_evaluate", "orderentryid", String.valueOf(teaLine.getPkValue()), "evaluatecontent", "good tea",
				"evaluategrade", "4", "billstatus", "B");
		Portal.row(teaEvaluation, "entryentity", "evaluatetag", quality, "score", "4");
	}

	private DynamicObject content(String name, String type, String useFor) {
		// supplier is assigned before the first content call, because use A contents take it as
		// owner; use B contents get a null owner.
		return Portal.store("mdr_evaluate_content", "name", name, "type", type, "usefor", useFor, "owner", "A".equals(useFor) ? supplier : null,
				"enable", true);
	}
}
