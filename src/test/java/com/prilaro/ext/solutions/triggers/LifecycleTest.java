/*
 * Checks the lifecycle scenario's triggers: field copies between a finding and its program, breach
 * and trend from a new indicator value, the closing of an issue, and action item conditions with
 * their mail. Each test gets a fresh scenario run in run and a GreenMail server reset per test.
 * Tests that perform further operations therefore affect no other test.
 */
package com.prilaro.ext.solutions.triggers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.prilaro.example.Printed;
import com.prilaro.example.Scenario;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Associated-object copy and lifecycle actions (scenario lifecycle.json), mail received by GreenMail. */
class LifecycleTest {

	@RegisterExtension
	static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP);

	private Scenario scenario;
	private List<String> out;

	@BeforeEach
	void run() throws Exception {
		// The scenario is kept so that a test can perform more operations on the state the run
		// left.
		scenario = Printed.withMail(Scenario.load("example/scenarios/lifecycle.json"));
		out = scenario.run();
	}

	@Test
	void savingAFindingCopiesFieldsBothWays() {
		// One save copies a field down to the finding and another copies one up to the program.
		assertTrue(out.contains("Late Reconciliation: OPSS-AF.Category = Financial (was (empty))"));
		assertTrue(out.contains("FY26 Program: OPSS-AP.Last Finding Rating = High (was (empty))"));
	}

	@Test
	void aNewValueSetsBreachOnTheValueAndValueAndTrendOnTheIndicator() {
		assertTrue(out.contains("FL-Feb: OPSS-KRIV.Breach Status = Red (new)"));
		assertTrue(out.contains("Failed Logins: OPSS-KRI.Current Value = 12.0 (was 4.0)"));
		assertTrue(out.contains("Failed Logins: OPSS-KRI.Trend = Worse (was (empty))"));
	}

	@Test
	void anIssueClosesOnlyWhenItsActionItemsAreClosed() {
		assertTrue(out.contains("refused: The issue can't be closed while it has action items that are not closed."));
		// The refused close leaves the issue open, and the run ends with a change to its original
		// due date.
		assertEquals("Vendor Breach: OPSS-Iss.Original Due Date = 2026-03-31 (was (empty))", out.get(out.size() - 1));
	}

	@Test
	void anActionItemWithoutStatusAfterAClosedOneKeepsTheIssueOpen() {
		// Reopens the issue, then adds an action item with no status under it.
		scenario.perform(new JSONObject("{\"save\": \"Vendor Breach\", \"set\": {\"OPSS-Iss.Status\": \"Open\"}}"));
		scenario.perform(new JSONObject("{\"create\": \"Review Logs\", \"type\": \"SOXTask\", \"parent\": \"Vendor Breach\"}"));
		// perform returns the echoed title line first, then the refusal: the new action item with
		// no status blocks the close.
		assertEquals(List.of("> x", "refused: The issue can't be closed while it has action items that are not closed."),
				scenario.perform(new JSONObject("{\"title\": \"x\", \"save\": \"Vendor Breach\", \"set\": {\"OPSS-Iss.Status\": \"Closed\"}}")));
	}

	@Test
	void actionItemConditionsSetFieldsAndMailAfterCreateAndOnUpdate() throws Exception {
		// The approver is set when the item is created and cleared on a later update.
		assertTrue(out.contains("Patch Servers: OPSS-AI.Approver = olga (new)"));
		assertTrue(out.contains("Patch Servers: OPSS-AI.Approver = (empty) (was olga)"));
		List<String> received = Printed.mails(mail, false);
		// Exact order of the mails: approval request, assignment, rejection.
		assertEquals(List.of("olga@example.com: An action item awaits your approval", "ivan@example.com: An action item was assigned to you",
				"ivan@example.com: Your action item was rejected"), received);
	}
}
