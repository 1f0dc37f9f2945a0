/*
 * Runs the indicators scenario once for the whole class, with mail kept by a class-wide GreenMail
 * server. It then checks the changes that value triggers print for KPI and KRI through shared
 * helpers, along with the breach mails.
 */
package com.prilaro.ext.solutions.triggers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.prilaro.example.Printed;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** KPI and KRI value triggers and breach notifications (scenario indicators.json), mail received by GreenMail. */
class IndicatorsTest {

	@RegisterExtension
	static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP).withPerMethodLifecycle(false);

	private static List<String> out;
	private static List<String> received;

	@BeforeAll
	static void run() throws Exception {
		out = Printed.runWithMail("example/scenarios/indicators.json");
		received = Printed.mails(mail, false);
	}

	private void newValueTurnsTheIndicatorRedWithATrendAndMailsTheOwner(String kind, String owner) {
		// A new value of 12 against the previous 4 sets Red on both the value and the indicator
		// and a Worse trend. The indicator's current value becomes 12.
		assertTrue(Printed.after(out, kind + "ObjectLifeCycle: " + kind + " Logins", 0).containsAll(List.of(
				kind + " Logins Feb: OPSS-" + kind + "-Shared.Breach Status = Red (new)",
				kind + " Logins: OPSS-" + kind + ".Current Value = 12.0 (was 4.0)",
				kind + " Logins: OPSS-" + kind + "-Shared.Breach Status = Red (was Green)",
				kind + " Logins: OPSS-" + kind + ".Trend = Worse (was (empty))")));
		// Counts only mail lines equal to this owner and subject, which must come exactly twice.
		assertEquals(2, received.stream().filter((owner + ": Your indicator turned red")::equals).count());
		// With no earlier value, the indicator's breach status goes from empty to Yellow.
		assertTrue(Printed.after(out, kind + "ObjectLifeCycle: the first value", 0)
				.contains(kind + " Errors: OPSS-" + kind + "-Shared.Breach Status = Yellow (was (empty))"));
	}

	@Test
	void kpiObjectLifeCycle() {
		newValueTurnsTheIndicatorRedWithATrendAndMailsTheOwner("KPI", "kim@example.com");
	}

	@Test
	void kriObjectLifeCycle() {
		newValueTurnsTheIndicatorRedWithATrendAndMailsTheOwner("KRI", "kurt@example.com");
	}

	private void lifeCycleRunsOnlyWithTriggerRunYes(String kind) {
		// List equality: without Trigger Run Yes the save changes only the value itself and no
		// indicator or status field.
		assertEquals(List.of(kind + " Outages Mar: OPSS-" + kind + "Val.Value = 11.0 (was 3.0)"),
				Printed.after(out, kind + "LifeCycle: " + kind + " Outages", 0));
		// Saved again with Trigger Run Yes, the trigger sets Red and Escalated on the indicator
		// and Escalated on the value.
		assertTrue(Printed.after(out, kind + "LifeCycle: saved with Trigger Run Yes", 0).containsAll(List.of(
				kind + " Outages: OPSS-" + kind + "-Shared.Breach Status = Red (was (empty))",
				kind + " Outages: OPSS-" + kind + ".Collection Status = Escalated (was (empty))",
				kind + " Outages Mar: OPSS-" + kind + "Val.Collection Status = Escalated (was (empty))")));
	}

	@Test
	void kpiLifeCycle() {
		lifeCycleRunsOnlyWithTriggerRunYes("KPI");
	}

	@Test
	void kriLifeCycle() {
		lifeCycleRunsOnlyWithTriggerRunYes("KRI");
	}

	@Test
	void breachNotificationsMailTheIndicatorOwner() {
		// One breach mail to each indicator owner, among any others.
		assertTrue(received.containsAll(List.of("kim@example.com: Your indicator is in breach", "kurt@example.com: Your indicator is in breach")));
	}
}
