// Stand-in of the form platform: the start. It plays the host and no more: signs in a dealer
// user, stores a channel that the user acts for and two balances of it, opens the home page with
// its cards and prints what the balance card shows.
package example;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PortalExample {

	public static void main(String[] args) {
		RequestContext.get().setCurrUserId(1001L);
		DynamicObject channel = BusinessDataServiceHelper.newDynamicObject("mdr_customer");
		channel.set("number", "C001");
		channel.set("name", "华东经销商");
		DynamicObject actsFor = BusinessDataServiceHelper.newDynamicObject("mdr_customer_user");
		actsFor.set("user", 1001L);
		actsFor.set("customer", channel);
		actsFor.set("isdefault", true);
		SaveServiceHelper.save(new DynamicObject[] { channel, actsFor, balance(channel, "1200.5", "1000", "200.5"), balance(channel, "300", "300", "0") });

		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("dpa_home");
		FormView home = FormView.open(parameter);
		FormView card = home.getChild("dpa_balance_card");
		System.out.println("customer: " + ((DynamicObject) home.getModel().getValue("customer")).getString("name"));
		for (String key : new String[] { "balance", "usable", "occupied" }) {
			System.out.println(key + ": " + card.getClientValue(key, "text"));
		}
	}

	private static DynamicObject balance(DynamicObject channel, String balance, String usable, String occupied) {
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject("mdr_mybalance");
		row.set("customer", channel);
		row.set("balance", balance);
		row.set("usable", usable);
		row.set("occupied", occupied);
		return row;
	}
}
