/*
 * Calls UserAuth's account operations against the account server. Each operation reports its
 * ServiceResponse to a callback that queues it, and next() takes it with a 30-second limit. Every
 * response names its method, such as "transfer", "assigned", "error" or "authorisation", and
 * carries the server's XML body. attribute() reads that body through UserAuth's own document
 * helpers. The tests cover linking an account for a known user, a wrong password and a non-premium
 * authorisation.
 */
package com.mg.framework.talnelio.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.mg.framework.talnelio.model.ServiceResponse;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * UserAuth against the stand-in server's account service (https, stubs/server/users.txt).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserAuthServerTest {

	/**
	 * Callbacks can come off the test thread; the blocking queue hands each response to next().
	 */
	private final BlockingQueue<ServiceResponse> results = new LinkedBlockingQueue<ServiceResponse>();

	private ServiceResponse next() throws InterruptedException {
		// A null after 30 seconds becomes a "no answer" failure instead of a hang.
		ServiceResponse result = results.poll(30, TimeUnit.SECONDS);
		assertNotNull("no answer", result);
		return result;
	}

	private static String attribute(ServiceResponse response, String element, String name) {
		// Prepends an XML declaration to the response body, then reads the named attribute of the
		// named element.
		return UserAuth.getValueAttributes(UserAuth.getDocument("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + response.getResponse()), element, name);
	}

	@Test
	public void aKnownUserLinksTheAccount() throws Exception {
		// The nanosecond suffix gives each run its own account, so links made by earlier runs
		// don't change the result.
		String account = "test" + System.nanoTime() + "@example.com";
		UserAuth.getInstance().transferAccountToUser((o, r) -> results.add((ServiceResponse) r), "bob", "builder", account);
		ServiceResponse transfer = next();
		assertEquals(200, transfer.getResponseStatus());
		assertEquals("transfer", transfer.getMethod());
		assertEquals("1", attribute(transfer, "transfer", "code"));

		UserAuth.getInstance().isAccountAssignedToUser((o, r) -> results.add((ServiceResponse) r), account, "bob", "builder");
		ServiceResponse assigned = next();
		assertEquals("assigned", assigned.getMethod());
		// The answer is the single character right after the first '>' of the body, expected to be
		// '1'.
		assertEquals('1', assigned.getResponse().charAt(assigned.getResponse().indexOf('>') + 1));
	}

	@Test
	public void aWrongPasswordGivesTheServersError() throws Exception {
		UserAuth.getInstance().transferAccountToUser((o, r) -> results.add((ServiceResponse) r), "alice", "wrong", "test@example.com");
		ServiceResponse error = next();
		assertEquals("error", error.getMethod());
		// The response code is read only after parseError has processed the error response.
		UserAuth.parseError(error);
		assertEquals(402, error.getResponseCode());
	}

	@Test
	public void authorisationAnswersNotPremium() throws Exception {
		UserAuth.getInstance().getAuthorisationForAccount((o, r) -> results.add((ServiceResponse) r), "alice@example.com", "com.mg.alertspro",
				"com.mg.alertspro.subscription");
		ServiceResponse authorisation = next();
		assertEquals("authorisation", authorisation.getMethod());
		// getAuthorizationFrom turns the response into an authorisation object, which reports no
		// authorisation for this account.
		assertFalse(UserAuth.getAuthorizationFrom(authorisation).isAuthorized());
	}
}
