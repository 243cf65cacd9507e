/*
 * Tests the order evaluation form opened for an order id, using the Evaluations fixture. The
 * header shows the owner and the order number. For each tag the form builds a score field keyed
 * "tag" plus the tag's pk and star buttons keyed "star" plus pk, "_" and the star number. Each
 * label gets a check box keyed "label" plus pk, and each line gets a view or evaluate action.
 * Evaluating saves an evaluation bill with the scores, checked labels and content, and an
 * evaluated order reopens read only.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.drp.dpa.formplugin.Evaluations;
import kd.drp.dpa.formplugin.Portal;

class OrderEvaluatePluginTest {

	private static final String FORM = "mdr_order_evaluate_op";

	@Test
	void showsTheOrderWithAStarFieldForEachTagACheckBoxForEachLabelAndTheLinesActions() {
		Evaluations data = new Evaluations();
		FormView form = Portal.open(FORM, "orderid", data.order.getPkValue());
		assertEquals(Arrays.asList("supplier", "SO-1"), Arrays.asList(form.getClientValue("owner", "text"), form.getClientValue("billno", "text")));
		// The tag container holds both the service score field and the fifth star of the delivery
		// tag.
		assertTrue(keys(form, "evaltagflex").containsAll(Arrays.asList("tag" + data.service.getPkValue(), "star" + data.delivery.getPkValue() + "_5")));
		assertEquals(Arrays.asList("label" + data.fast.getPkValue(), "label" + data.kind.getPkValue()), keys(form, "evallabelflex"));
		// A score field starts at "5".
		assertEquals("5", form.getModel().getValue("tag" + data.service.getPkValue()));
		// The line actions differ per row: row 0 can only be viewed and row 1 only evaluated,
		// which the two clicks below rely on.
		assertEquals(Arrays.asList(Arrays.asList("viewitemevaluate"), Arrays.asList("toitemevaluate")), form.getClientValue("entryentity", "operations"));

		// Row 1 is the cake line, so evaluating it passes the cake's pk as "itemid".
		form.cellClick("entryentity", "item", 1);
		form.invokeOperation("toitemevaluate");
		assertEquals(data.cake.getPkValue(), form.getChild("bbc_item_evaluate_edit").getFormShowParameter().getCustomParam("itemid"));
		// Row 0 already has the tea evaluation, so viewing it passes that evaluation's pk as
		// "evalid".
		form.cellClick("entryentity", "item", 0);
		form.invokeOperation("viewitemevaluate");
		assertEquals(data.teaEvaluation.getPkValue(), form.getChild("bbc_item_evaluate_edit").getFormShowParameter().getCustomParam("evalid"));
	}

	@Test
	void evaluateSubmitsTheScoresCheckedLabelsAndContentAndAnEvaluatedOrderOpensReadOnly() {
		Evaluations data = new Evaluations();
		// The code rule gives the saved evaluation the number "OE-1".
		Portal.store("bos_coderule", "entitynumber", "mdr_bill_evaluate_manage", "prefix", "OE-");
		FormView form = Portal.open(FORM, "orderid", data.order.getPkValue());
		// Clicking the second star sets the delivery score to "2" and draws star 3 with the
		// outline icon class.
		form.click("star" + data.delivery.getPkValue() + "_2");
		assertEquals("2", form.getModel().getValue("tag" + data.delivery.getPkValue()));
		assertEquals("kdfont kdfont-xingxing_xianxing", form.getClientValue("star" + data.delivery.getPkValue() + "_3", "fontclass"));
		// Unchecking "kind" leaves only "fast" among the saved labels.
		form.setValue("label" + data.kind.getPkValue(), false);
		form.setValue("evaluatecontent", "on time");
		form.setValue("picturefield", "/images/box.png");
		form.invokeOperation("evaluate");
		assertTrue(form.isClosed());

		// The saved bill is submitted ("B") and stores the content, the picture in picture1 and a
		// grade of 4.
		DynamicObject saved = Portal.list("mdr_bill_evaluate_manage").getRows().get(0);
		assertEquals(Arrays.asList("OE-1", "B", "on time", "/images/box.png", new BigDecimal("4")),
				Arrays.asList(saved.get("billno"), saved.get("billstatus"), saved.get("evaluatecontent"), saved.get("picture1"), saved.get("evalutategrade")));
		assertEquals(Arrays.asList(data.fast.getPkValue()), Portal.values(saved.getDynamicObjectCollection("evaluatelabels"), "fbasedataid_id"));

		// Reopening the evaluated order shows the saved score, hides the submit bar and disables
		// the content field.
		FormView again = Portal.open(FORM, "orderid", data.order.getPkValue());
		assertEquals("2", again.getModel().getValue("tag" + data.delivery.getPkValue()));
		assertEquals(Boolean.FALSE, again.getClientValue("bar_submit", "visible"));
		assertEquals(Boolean.FALSE, again.getClientValue("evaluatecontent", "enable"));
	}

	@Test
	void anOwnerWithLabelsButNoScoredItemsSavesTheCheckedLabels() {
		Evaluations data = new Evaluations();
		// Disabling both tags leaves the owner with labels but no scored items, which must still
		// save.
		for (DynamicObject tag : Arrays.asList(data.service, data.delivery)) {
			tag.set("enable", false);
			Portal.store(tag);
		}
		FormView form = Portal.open(FORM, "orderid", data.order.getPkValue());
		form.setValue("label" + data.kind.getPkValue(), false);
		form.invokeOperation("evaluate");

		DynamicObject saved = Portal.list("mdr_bill_evaluate_manage").getRows().get(0);
		assertEquals(Arrays.asList(data.fast.getPkValue()), Portal.values(saved.getDynamicObjectCollection("evaluatelabels"), "fbasedataid_id"));
	}

	@SuppressWarnings("unchecked")
	static List<Object> keys(FormView form, String container) {
		return flatten((List<Map<String, Object>>) form.getClientValue(container, "items"));
	}

	@SuppressWarnings("unchecked")
	private static List<Object> flatten(List<Map<String, Object>> items) {
		return items.stream().flatMap(item -> item.containsKey("items") ? flatten((List<Map<String, Object>>) item.get("items")).stream()
				: Arrays.asList(item.get("id")).stream()).collect(Collectors.toList());
	}
}
