package kd.drp.dpa.formplugin.index;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.drp.dpa.formplugin.Portal;

class NoticeCardPluginTest {

	@Test
	void listsPublishedNoticesOfTheCustomerAndOpensOneReadOnly() {
		Portal.signIn(7L);
		DynamicObject mine = Portal.channel("mine", true);
		DynamicObject second = Portal.channel("second", false);
		DynamicObject published = notice("published", "B", mine, second);
		notice("draft", "A", mine);
		notice("to the second channel", "B", second);

		FormView card = Portal.open("dpa_home").getChild("dpa_notice_card");
		@SuppressWarnings("unchecked")
		List<Object> shown = ((List<DynamicObject>) card.getClientValue("billlistap", "rows")).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
		assertEquals(Arrays.asList(published.getPkValue()), shown);

		card.hyperLinkClick("billlistap", "title", published.getPkValue());
		FormView notice = card.getChild("mdr_notice_sendview");
		assertEquals(OperationStatus.VIEW, notice.getFormShowParameter().getStatus());
		assertEquals("published", notice.getModel().getValue("title"));
	}

	private static DynamicObject notice(String title, String status, DynamicObject... owners) {
		DynamicObject notice = Portal.store("mdr_notice", "title", title, "status", status);
		for (DynamicObject owner : owners) {
			Portal.row(notice, "ownerentity", "ownerid", owner);
		}
		return notice;
	}
}
