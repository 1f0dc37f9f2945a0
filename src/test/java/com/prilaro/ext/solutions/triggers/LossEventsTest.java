/*
 * Runs the loss events scenario before each test, with a GreenMail server reset per test, and
 * reads the lines each titled operation printed through after. The tests cover the roll-up of
 * gross, net and estimated loss from linked impacts and recoveries, and the validation and
 * threshold routing of submissions. They also cover two-level approval with locking and the same
 * steps through the lifecycle.
 */
package com.prilaro.ext.solutions.triggers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.prilaro.example.Printed;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Loss event roll-up, submission and approval (scenario lossevents.json), mail received by GreenMail. */
class LossEventsTest {

	@RegisterExtension
	static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP);

	private List<String> out;

	@BeforeEach
	void run() throws Exception {
		out = Printed.runWithMail("example/scenarios/lossevents.json");
	}

	/**
	 * Shorthand for the lines printed by the operation with this title.
	 */
	private List<String> after(String title) {
		return Printed.after(out, title, 0);
	}

	@Test
	void linkingImpactsAndARecoveryRollsUpGrossAndNetLoss() {
		// Linked impacts total 1500; the recovery brings net loss to 1200, so it is worth 300.
		assertTrue(after("Link impacts").contains("Card Skimming: OPSS-LE.Gross Loss = 1500.0 USD at 1.0 (was (empty))"));
		assertTrue(after("Link a recovery").contains("Card Skimming: OPSS-LE.Net Loss = 1200.0 USD at 1.0 (was 1500.0 USD at 1.0)"));
	}

	@Test
	void impactsInTwoCurrenciesRollUpToTheCent() {
		// An impact of 1000.10 and one in another currency must add up to exactly 1110.1, with no
		// cents lost to rounding.
		assertTrue(after("Link impacts of 1000.10").contains("Cheque Fraud: OPSS-LE.Gross Loss = 1110.1 USD at 1.0 (was (empty))"));
	}

	@Test
	void savingAnImpactRecomputesTheEstimatedLoss() {
		assertTrue(after("Save Impact A").contains("Card Skimming: OPSS-LE.Estimated Gross Loss = 1900.0 USD at 1.0 (was (empty))"));
	}

	@Test
	void deletingAnImpactLeavesItOutOfTheTotal() {
		// Removing the 500 impact takes gross loss from 1500 to 1000.
		assertTrue(after("Delete the 500").contains("Card Skimming: OPSS-LE.Gross Loss = 1000.0 USD at 1.0 (was 1500.0 USD at 1.0)"));
	}

	@Test
	void unlinkingARecoveryRecomputesTheNetLoss() {
		// Net loss goes from 700 to 1000 once the recovery is unlinked, so that recovery was worth
		// 300.
		assertTrue(after("Unlink").contains("Card Skimming: OPSS-LE.Net Loss = 1000.0 USD at 1.0 (was 700.0 USD at 1.0)"));
	}

	@Test
	void submissionValidatesThenRoutesByThePreferenceThresholds() {
		// A missing Date of Occurrence refuses the submit, and the refusal is the only line
		// printed.
		assertEquals(List.of("refused: The loss event can't be submitted: Date of Occurrence is required;"), after("Submit Wire Error"));
		// The status moves to Awaiting Approval and two approvers are set, as the preference
		// thresholds give for this event.
		assertTrue(after("Submit ATM Fraud").containsAll(List.of("ATM Fraud: OPSS-LE.Status = Awaiting Approval (was Open)",
				"ATM Fraud: OPSS-LE.Approver 1 = amy (was (empty))", "ATM Fraud: OPSS-LE.Approver 2 = ben (was (empty))")));
	}

	@Test
	void anEntityWithoutAPreferenceRoutesByItsParentEntitysActivePreference() {
		// With no preference of its own, the entity's parent's active preference supplies the
		// approver.
		assertTrue(after("Submit Card Dispute").containsAll(List.of("Card Dispute: OPSS-LE.Status = Awaiting Approval (was Open)",
				"Card Dispute: OPSS-LE.Approver 1 = amy (was (empty))")));
	}

	@Test
	void approvalAboveThresholdTwoTakesTwoApproversThenLocksWithTheImpacts() throws Exception {
		// The first approval moves the status to the second level rather than to Approved.
		assertTrue(after("amy approves:").contains("ATM Fraud: OPSS-LE.Status = Awaiting Approval L2 (was Awaiting Approval)"));
		// The second approval sets Approved and locks both the event and its impact.
		assertTrue(after("ben approves").containsAll(List.of("ATM Fraud: OPSS-LE.Status = Approved (was Awaiting Approval L2)",
				"ATM Fraud: locked = yes (was no)", "ATM Impact: locked = yes (was no)")));
		List<String> received = Printed.mails(mail, false);
		// amy is mailed for ATM Fraud and again for Card Dispute
		assertEquals(List.of("amy@example.com: A loss event awaits your approval", "amy@example.com: A loss event awaits your approval",
				"ben@example.com: A loss event awaits your approval"), received.stream().sorted().toList());
	}

	@Test
	void lifecycleSubmissionSetsTheStage() {
		assertTrue(after("Lifecycle submission").contains("Branch Theft: OPSS-LE.Lifecycle Stage = Loss Event 1 Stage (was (empty))"));
	}

	@Test
	void lifecycleApprovalLocksTheEventWithItsImpact() {
		assertTrue(after("amy approves it in the lifecycle").containsAll(List.of("Branch Theft: locked = yes (was no)",
				"Vault Impact: locked = yes (was no)")));
	}
}
