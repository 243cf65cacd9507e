/*
 * Lists addresses as a signed-in user with two channels and one unrelated customer, checking that
 * only the channels' addresses appear and that the first filter column offers the channels by
 * name.
 */
package kd.drp.dpa.formplugin.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.mvc.list.ListView;
import kd.drp.dpa.formplugin.Portal;

class MyAddressListpluginTest {

	@Test
	void showsTheAddressesOfTheUsersChannelsAndOffersThemInTheCustomerFilter() {
		Portal.signIn(7L);
		DynamicObject first = Portal.channel("first", true);
		DynamicObject second = Portal.channel("second", false);
		DynamicObject other = Portal.store("mdr_customer", "name", "other");
		DynamicObject a = Portal.store("mdr_myaddress", "customer", first, "address2", "a");
		// This address belongs to a customer that is not the user's channel, so the list must skip
		// it.
		Portal.store("mdr_myaddress", "customer", other, "address2", "b");
		DynamicObject c = Portal.store("mdr_myaddress", "customer", second, "address2", "c");

		ListView list = Portal.list("mdr_myaddress");
		// The expected rows are a and c, in creation order, with b left out.
		assertEquals(Arrays.asList(a.getPkValue(), c.getPkValue()), Portal.pks(list.getRows()));
		CommonFilterColumn column = (CommonFilterColumn) list.getFilterColumns().get(0);
		assertEquals("customer.name", column.getFieldName());
		// The combo captions are the channel names in creation order, and each item's value is the
		// channel's primary key as a string.
		assertEquals(Arrays.asList("first", "second"), column.getComboItems().stream().map(item -> item.getCaption().toString()).collect(Collectors.toList()));
		assertEquals(String.valueOf(first.getPkValue()), column.getComboItems().get(0).getValue());
	}
}
