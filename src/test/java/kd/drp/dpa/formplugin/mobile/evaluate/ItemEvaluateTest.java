/*
 * Checks the mobile item evaluation form for an order line of the Evaluations data. Opened with
 * order, line and item parameters, it shows the item and takes a star grade, a label and text.
 * Submitting needs a code rule for item evaluations; the saved record then numbers from the rule's
 * prefix. Opened with an existing evaluation id, the form shows that record read-only; with id
 * zero it starts a new one.
 */
package kd.drp.dpa.formplugin.mobile.evaluate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.drp.dpa.formplugin.Evaluations;
import kd.drp.dpa.formplugin.Portal;

class ItemEvaluateTest {

	private static final String FORM = "bbc_item_evaluate_edit_mo";

	@Test
	void showsTheItemGradesItFromTheStarsAndSubmitsTheEvaluationWithARuleNumber() {
		Evaluations data = new Evaluations();
		DynamicObject line = data.order.getDynamicObjectCollection("itementry").get(1);
		FormView form = Portal.open(FORM, "orderid", data.order.getPkValue(), "entryid", line.getPkValue(), "itemid", data.cake.getPkValue(),
				"qty", new BigDecimal("3"), "price", new BigDecimal("4"), "amount", new BigDecimal("12"), "itempic", "cake.png");
		assertEquals("cake", form.getClientValue("itemlabel", "text"));
		// The picture parameter is shown under /images/.
		assertEquals("/images/cake.png", form.getClientValue("imageap", "url"));
		// A star control's key is star, the grade item's primary key, an underscore and the star
		// count; the second star sets grade 2.
		form.click("star" + data.quality.getPkValue() + "_2");
		assertEquals(new BigDecimal("2"), form.getModel().getValue("evaluategrade"));
		form.click("button" + data.fresh.getPkValue());
		form.setValue("evaltext", "soft");

		form.invokeOperation("evaluate");
		// With no code rule for mdr_item_evaluate, submitting only warns and keeps the form open.
		assertEquals(Arrays.asList("请设置商品评价的编码规则"), form.getMessages());
		Portal.store("bos_coderule", "entitynumber", "mdr_item_evaluate", "prefix", "IE-");
		form.invokeOperation("evaluate");
		assertTrue(form.isClosed());
		// Index 1, since the data already holds one evaluation; the zero-id test counts 2 after
		// one submit.
		DynamicObject saved = Portal.list("mdr_item_evaluate").getRows().get(1);
		// The first number under prefix IE- is IE-1, and the order line id is saved as a string.
		assertEquals(Arrays.asList("IE-1", "soft", new BigDecimal("2"), String.valueOf(line.getPkValue())),
				Arrays.asList(saved.get("billno"), saved.get("evaluatecontent"), saved.get("evaluategrade"), saved.get("orderentryid")));
		assertEquals(Arrays.asList(data.fresh.getPkValue()), Portal.values(saved.getDynamicObjectCollection("evaluatelabels"), "fbasedataid_id"));

		FormView view = Portal.open(FORM, "evalid", saved.getPkValue(), "itemid", data.cake.getPkValue());
		assertEquals("2", view.getModel().getValue("tag" + data.quality.getPkValue()));
		assertEquals("soft", view.getModel().getValue("evaltext"));
		// Viewing an existing evaluation hides the submit button.
		assertEquals(Boolean.FALSE, view.getClientValue("btnsubmit", "visible"));
	}

	@Test
	void anEvaluationIdOfZeroOpensANewEvaluation() {
		Evaluations data = new Evaluations();
		Portal.store("bos_coderule", "entitynumber", "mdr_item_evaluate", "prefix", "IE-");
		// An id of 0 is not looked up as a saved evaluation; the form submits a new one, making
		// two in total.
		FormView form = Portal.open(FORM, "evalid", 0L, "orderid", data.order.getPkValue(), "itemid", data.cake.getPkValue());
		form.invokeOperation("evaluate");
		assertTrue(form.isClosed());
		assertEquals(2, Portal.list("mdr_item_evaluate").getRows().size());
	}
}
