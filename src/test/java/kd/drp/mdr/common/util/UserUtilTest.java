/*
 * Checks that UserUtil reports user 7's channels as owners, with the default one first.
 */
package kd.drp.mdr.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.drp.dpa.formplugin.Portal;

class UserUtilTest {

	@Test
	void ownersAreTheSignedInUsersWithTheDefaultFirst() {
		Portal.signIn(7L);
		// User 7 has no channel yet, so no default owner is expected.
		assertNull(UserUtil.getDefaultOwnerID());

		DynamicObject first = Portal.channel("first", false);
		// A lone channel counts as the default even though it was stored as not default.
		assertEquals(first.getPkValue(), UserUtil.getDefaultOwnerID());

		DynamicObject chosen = Portal.channel("chosen", true);
		// A default channel stored for user 8 must not displace user 7's default.
		RequestContext.get().setCurrUserId(8L);
		Portal.channel("another user's", true);
		RequestContext.get().setCurrUserId(7L);
		assertEquals(chosen.getPkValue(), UserUtil.getDefaultOwnerID());
		// The default comes first and the other channel follows.
		assertEquals(Arrays.asList(chosen.getPkValue(), first.getPkValue()), UserUtil.getOwnerIDs());
	}
}
