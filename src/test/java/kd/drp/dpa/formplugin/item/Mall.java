package kd.drp.dpa.formplugin.item;

import kd.bos.dataentity.entity.DynamicObject;
import kd.drp.dpa.formplugin.Portal;

/**
 * A signed-in user's shop buying from a factory: units, a class, a brand, items on sale with their
 * prices, an order quantity rule and a promotion.
 */
final class Mall {

	final DynamicObject shop;
	final DynamicObject factory;
	final DynamicObject piece;
	final DynamicObject box;
	final DynamicObject drinks;
	final DynamicObject brand;
	/** conversion both ways, 12 pieces a box, priced 5, in drinks, under brand, promoted. */
	final DynamicObject tea;
	/** with attributes (red), priced 3. */
	final DynamicObject cake;
	final DynamicObject red;

	Mall() {
		Portal.signIn(7L);
		shop = Portal.channel("shop", true);
		factory = Portal.store("mdr_customer", "name", "factory", "enable", true);
		// Makes the factory a supplier the shop may order from.
		Portal.authorize(shop, factory);
		piece = Portal.store("bd_measureunits", "name", "件");
		box = Portal.store("bd_measureunits", "name", "箱");
		DynamicObject standard = Portal.store("mdr_item_classstandard", "name", "standard");
		// Applies this standard, so class F7s offer only its classes.
		Portal.store("mdr_classstandardapply", "id", 1L, "classstandardid", standard);
		drinks = Portal.store("mdr_item_class", "name", "drinks", "standard", standard);
		brand = Portal.store("mdr_item_brand", "name", "BrandA");
		tea = item("tea", 2, "A");
		Portal.row(tea, "unitentry", "unit", box, "rate", "12");
		Portal.row(tea, "itemclassentity", "goodsclasssid", drinks, "classstandardid", standard);
		Portal.row(tea, "itembrands", "fbasedataid", brand);
		cake = item("cake", 1, null);
		// The item helper takes no attribute flag, so cake is flagged and stored again.
		cake.set("hasattr", true);
		Portal.store(cake);
		red = Portal.store("mdr_item_attrvalue", "name", "red", "item", cake);
		price(tea, piece, "5");
		price(cake, piece, "3");
		// The policy runs from yesterday to tomorrow, so it is in effect whenever the tests run.
		// It covers tea only.
		DynamicObject promotion = Portal.store("dpm_promotion_policy", "name", "spring sale", "owner", factory, "type", "A", "enable", true,
				"starttime", Portal.daysAgo(1), "endtime", Portal.daysAgo(-1));
		Portal.row(promotion, "itementry", "item", tea);
	}

	/** An item on sale that the factory sells, in pieces (with boxes as its assist unit where it converts). */
	DynamicObject item(String name, int serialnumber, String conversionfor) {
		// The number is the upper-cased name, which the pick search matches. Box is the assist
		// unit only when a conversion type is given.
		DynamicObject item = Portal.store("mdr_item_info", "name", name, "number", name.toUpperCase(), "isonsell", true, "enable", true,
				"saleunit", piece, "baseunit", piece, "serialnumber", serialnumber, "conversionfor", conversionfor,
				"assistunit", conversionfor == null ? null : box);
		// Without this sale control the item is not listed for the factory.
		Portal.store("mdr_item_salecontrol", "customer", factory, "item", item);
		return item;
	}

	void price(DynamicObject item, DynamicObject unit, String price) {
		Portal.store("mdr_item_price", "owner", factory, "item", item, "unit", unit, "price", price);
	}
}
