/*
 * Checks the mobile order evaluation form for the order and supplier of the Evaluations data. It
 * shows one card per order line and prefills grades. It toggles labels, takes star grades and
 * manages uploaded pictures. It opens an item evaluation from a line without losing rows, and on
 * submit saves an evaluation numbered by the OE- code rule.
 */
package kd.drp.dpa.formplugin.mobile.evaluate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.drp.dpa.formplugin.Evaluations;
import kd.drp.dpa.formplugin.Portal;

class OrderEvaluateTest {

	private static final String FORM = "mdr_order_evaluate_op_mob";

	@Test
	void showsTheLinesAsCardsTogglesLabelsTakesPicturesAndSubmitsTheEvaluation() {
		Evaluations data = new Evaluations();
		// The code rule is stored before opening, so the submit below can number the bill.
		Portal.store("bos_coderule", "entitynumber", "mdr_bill_evaluate_manage", "prefix", "OE-");
		FormView form = open(data);
		assertEquals("good tea", form.getModel().getValue("itemevaluatecontenttext", 0));
		assertEquals(Boolean.TRUE, form.getClientValue("evaluatebutton", "visible.1"));
		// The service grade starts at 5 before any star is clicked.
		assertEquals("5", form.getModel().getValue("tag" + data.service.getPkValue()));

		form.click("button" + data.kind.getPkValue());
		// Clicking the kind label selects the second label row only and colors its button.
		assertEquals(Arrays.asList(false, true), Portal.values(form.getModel().getEntryEntity("evaluatelabellist"), "isselected"));
		assertEquals("#F4984E", form.getClientValue("button" + data.kind.getPkValue(), "backcolor"));
		form.click("star" + data.service.getPkValue() + "_3");
		form.upload("imagelistap", "a.png", "b.png", "c.png");
		// Removing the first two uploads leaves only c.png, which is saved as the first picture.
		form.removeUploaded("imagelistap", 0, 1);
		assertEquals(Arrays.asList("/images/c.png"), Portal.values(form.getModel().getEntryEntity("picturelist"), "picture"));

		form.click("evaluate", "entryentity", 1);
		FormView itemForm = form.getChild("bbc_item_evaluate_edit_mo");
		assertEquals(data.cake.getPkValue(), itemForm.getFormShowParameter().getCustomParam("itemid"));
		itemForm.close();
		// Closing the child form must not reload or drop the order lines.
		assertEquals(2, form.getModel().getEntryRowCount("entryentity"));

		form.invokeOperation("evaluate");
		assertTrue(form.isClosed());
		DynamicObject saved = Portal.list("mdr_bill_evaluate_manage").getRows().get(0);
		assertEquals(Arrays.asList("OE-1", "/images/c.png"), Arrays.asList(saved.get("billno"), saved.get("picture1")));
		assertEquals(Arrays.asList(data.kind.getPkValue()), Portal.values(saved.getDynamicObjectCollection("evaluatelabels"), "fbasedataid_id"));
		// Each line's saved grade is compared as a string, 3 for the first line and 5 for the
		// second.
		assertEquals(Arrays.asList("3", "5"), Arrays.asList(saved.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("evaluategrade").toString(),
				saved.getDynamicObjectCollection("entryentity").get(1).getBigDecimal("evaluategrade").toString()));
	}

	/**
	 * Opens the form on the data's order with its supplier as the owner.
	 */
	private static FormView open(Evaluations data) {
		return Portal.open(FORM, "orderid", data.order.getPkValue(), "ownerid", data.supplier.getPkValue());
	}
}
