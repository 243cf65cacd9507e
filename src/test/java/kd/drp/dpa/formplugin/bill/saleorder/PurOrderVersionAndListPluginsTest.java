/*
 * Covers the order version page and the plain mdr_purorder list. The version page receives a
 * serialized QFilter through its filterStr parameter and must show only matching rows. Both a
 * bill-number click and a double-click there open the order read-only. The list test checks only
 * that rows come back in the order they were stored.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.drp.dpa.formplugin.Portal;

/** PurOrderVersionPageListPlugin and PurOrderListPlugin. */
class PurOrderVersionAndListPluginsTest {

	@Test
	void theVersionListKeepsToItsFilterAndOpensARowReadOnly() {
		Portal.signIn(7L);
		DynamicObject first = Portal.store("dpa_purorder", "billno", "SO-1");
		Portal.store("dpa_purorder", "billno", "SO-2");

		// Only SO-1 matches the filter, so SO-2 must not appear in the orderversion grid.
		FormView page = Portal.open("dpa_purorder_version", "filterStr", new QFilter("billno", "=", "SO-1").toSerializedString());
		assertEquals(Arrays.asList(first.getPkValue()), Portal.pks(OEMSaleOrderEditPluginTest.rows(page, "orderversion")));
		page.hyperLinkClick("orderversion", "billno", first.getPkValue());
		page.doubleClick("orderversion", first.getPkValue());
		// One child opens per gesture, two in all.
		assertEquals(2, page.getChildren().size());
		assertEquals(OperationStatus.VIEW, page.getChild("dpa_purorder").getStatus());
	}

	@Test
	void theEmptyListPluginListsAsTheBaseGives() {
		Portal.signIn(7L);
		Portal.store("mdr_purorder", "billno", "SO-1");
		Portal.store("mdr_purorder", "billno", "SO-2");
		assertEquals(Arrays.asList("SO-1", "SO-2"), Portal.values(Portal.list("mdr_purorder").getRows(), "billno"));
	}
}
