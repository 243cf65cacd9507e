/*
 * Tests for the money-debt list: which applications it shows, the checks on its modify and
 * push-down buttons, the ensure form that push-down opens, and how the list opens on mobile and on
 * a double-click. Rows are stored with status codes and user ids, and the tests read back rows,
 * child views and the list's message log.
 */
package kd.drp.dpa.formplugin.money;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.drp.dpa.formplugin.Portal;

class MoneyDebtListPluginTest {

	private static final String DEBT = "mdr_money_debt";

	/**
	 * As a plain user, user 7 sees only the debts he applied for or handles as salesman. The debt
	 * of user 8 and the one whose supplier is the sub channel stay hidden. Once he is stored as
	 * administrator of his channel, the sub channel's debt appears as well.
	 */
	@Test
	void showsTheUsersApplicationsAsApplicantSalesmanOrAdministrator() {
		Portal.signIn(7L);
		DynamicObject mine = Portal.channel("mine", true);
		DynamicObject sub = Portal.store("mdr_customer", "name", "sub");
		Portal.authorize(sub, mine);
		DynamicObject applied = Portal.store(DEBT, "user", 7L);
		DynamicObject handled = Portal.store(DEBT, "saler", 7L);
		DynamicObject ofSub = Portal.store(DEBT, "supply", sub);
		Portal.store(DEBT, "user", 8L);

		assertEquals(Arrays.asList(applied.getPkValue(), handled.getPkValue()), Portal.pks(Portal.list(DEBT).getRows()));
		Portal.store("mdr_customer_user", "user", 7L, "customer", mine, "isadmin", true);
		assertEquals(Arrays.asList(applied.getPkValue(), handled.getPkValue(), ofSub.getPkValue()), Portal.pks(Portal.list(DEBT).getRows()));
	}

	/**
	 * The first push-down of the status 2 row opens the ensure form and passes the row's id inside
	 * an Object array parameter. The other clicks each add one message.
	 */
	@Test
	void modifyAndDownCheckTheSelectionAndDownOpensTheEnsureWhichRefreshesOnClose() {
		Portal.signIn(7L);
		DynamicObject saved = Portal.store(DEBT, "user", 7L, "status", "0");
		DynamicObject audited = Portal.store(DEBT, "user", 7L, "status", "2");

		ListView list = Portal.list(DEBT);
		list.itemClick("toolbarap", "btnmodify");
		list.select(audited.getPkValue());
		list.itemClick("toolbarap", "btnmodify");
		list.select(saved.getPkValue());
		list.itemClick("btndown", "btndown");
		list.select(audited.getPkValue());
		list.itemClick("btndown", "btndown");
		FormView ensure = list.getChild("mdr_money_ensure");
		assertArrayEquals(new Object[] { audited.getPkValue() }, (Object[]) ensure.getFormShowParameter().getCustomParam("id"));

		// The ensure record makes the status 2 debt count as pushed, and the extra debt checks
		// that closing the ensure form reloads the list: it now has 3 rows.
		Portal.store("mdr_money_ensure", "debtid", audited);
		Portal.store(DEBT, "user", 7L, "status", "0");
		ensure.close();
		assertEquals(3, list.getRows().size());
		list.itemClick("btndown", "btndown");
		// The messages follow the clicks in order: modify with nothing selected, modify of the
		// status 2 row, push-down of the status 0 row, and push-down of the status 2 row after its
		// ensure record exists.
		assertEquals(Arrays.asList("请选择要编辑的数据", "只有保存状态下的才能编辑！", "只有已审核状态的才能下推！", "该数据已经下推！"), list.getMessages());
	}

	/**
	 * On a mobile list, pushmobile on the selected row opens the mobile ensure form floating. On
	 * the desktop list, a double-click on a status 2 row opens the debt modally in view status.
	 */
	@Test
	void onMobileThePushOpensTheMobileEnsureAndADoubleClickOnAnAuditedRowOpensItForViewing() {
		Portal.signIn(7L);
		DynamicObject audited = Portal.store(DEBT, "user", 7L, "status", "2");

		ListView mobile = Portal.list(new MobileListShowParameter(), "bos_moblist", DEBT);
		mobile.select(audited.getPkValue());
		mobile.click("pushmobile");
		assertEquals(ShowType.Floating, mobile.getChild("mdr_money_ensure_mob").getFormShowParameter().getOpenStyle().getShowType());

		ListView list = Portal.list(DEBT);
		list.doubleClick("billlistap", audited.getPkValue());
		FormView viewed = list.getChild(DEBT);
		assertEquals(OperationStatus.VIEW, viewed.getStatus());
		assertEquals(ShowType.Modal, viewed.getFormShowParameter().getOpenStyle().getShowType());
	}
}
