/*
 * Runs the rcsa.json scenario again before each test and checks the changes that the risk triggers
 * print and the mail they send. Two groups of tests cover quantitative and qualitative ratings and
 * the risk, control and process approval flow. Some tests edit the scenario's registry before
 * running it, to show what depends on the Exclude Library Path entry and on the XMAX and YMAX
 * entries.
 */
package com.prilaro.ext.solutions.triggers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.prilaro.example.Printed;
import com.prilaro.example.Scenario;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Risk approval flows and RCSA ratings (scenario rcsa.json), mail received by GreenMail. */
class RcsaTest {

	/**
	 * With GreenMail's default per-method lifecycle, each test gets an empty server, so mails()
	 * sees only the mail of that test's own run.
	 */
	@RegisterExtension
	static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP);

	private List<String> out;

	/**
	 * Each test gets a fresh run, because every run sends mail to the new server.
	 */
	@BeforeEach
	void run() throws Exception {
		out = Printed.runWithMail("example/scenarios/rcsa.json");
	}

	/**
	 * Reads only the first section with the given title.
	 */
	private List<String> after(String title) {
		return Printed.after(out, title, 0);
	}

	private List<String> mails() throws Exception {
		return Printed.mails(mail, false);
	}

	@Test
	void quantitativeSeverityAndFrequencyGiveImpactLikelihoodExposureAndRating() {
		assertTrue(after("RCSAQuantitative: Card Fraud").containsAll(List.of("Card Fraud: OPSS-Risk.Residual Impact = 3 (was (empty))",
				"Card Fraud: OPSS-Risk.Residual Exposure = 2100.0 USD at 1.0 (was (empty))", "Card Fraud: OPSS-Risk.Residual Rating = Medium (was (empty))")));
		// The library risk gets no exposure while Exclude Library Path is in the registry; the
		// next test removes that entry, and Template Risk is then rated.
		assertFalse(after("RCSAQuantitative: a risk of the risk library").toString().contains("Exposure"));
	}

	@Test
	void qualitativeImpactAndLikelihoodGiveSeverityFrequencyAndExposure() {
		assertTrue(after("RCSAQualitative: Chargeback").containsAll(List.of("Chargeback Loss: OPSS-Risk.Inherent Severity = 50000.0 USD at 1.0 (was (empty))",
				"Chargeback Loss: OPSS-Risk.Inherent Frequency = 0.25 (was (empty))", "Chargeback Loss: OPSS-Risk.Inherent Exposure = 12500.0 USD at 1.0 (was (empty))")));
		// This section must produce no Severity values.
		assertFalse(after("RCSAQualitative: an impact without").toString().contains("Severity"));
	}

	@Test
	void withoutAnExcludedLibraryPathEveryRiskIsRated() throws Exception {
		JSONObject json = new JSONObject(Files.readString(Path.of("example/scenarios/rcsa.json")));
		// Deleting the registry key, not blanking it, turns the exclusion off.
		json.getJSONObject("registry").remove("/OpenPages/Solutions/ORM/Triggers/RCSA/Exclude Library Path");
		List<String> out = Printed.withMail(new Scenario(json)).run();
		assertTrue(Printed.after(out, "RCSAQuantitative: a risk of the risk library", 0).contains("Template Risk: OPSS-Risk.Residual Exposure = 2100.0 USD at 1.0 (was (empty))"));
		assertTrue(Printed.after(out, "RCSAQualitative: Chargeback", 0).contains("Chargeback Loss: OPSS-Risk.Inherent Exposure = 12500.0 USD at 1.0 (was (empty))"));
	}

	@Test
	void withoutXmaxAndYmaxNoRatingIsWritten() throws Exception {
		JSONObject json = new JSONObject(Files.readString(Path.of("example/scenarios/rcsa.json")));
		// Without both XMAX and YMAX, exposure is still computed but no Rating is written, for
		// either the quantitative or the qualitative trigger.
		json.getJSONObject("registry").remove("/OpenPages/Solutions/ORM/Triggers/RCSA/XMAX");
		json.getJSONObject("registry").remove("/OpenPages/Solutions/ORM/Triggers/RCSA/YMAX");
		List<String> out = Printed.withMail(new Scenario(json)).run();
		assertTrue(Printed.after(out, "RCSAQuantitative: Card Fraud", 0).contains("Card Fraud: OPSS-Risk.Residual Exposure = 2100.0 USD at 1.0 (was (empty))"));
		assertFalse(Printed.after(out, "RCSAQuantitative: Card Fraud", 0).toString().contains("Rating"));
		assertFalse(Printed.after(out, "RCSAQualitative: Chargeback", 0).toString().contains("Rating"));
	}

	@Test
	void submissionValidatesControlsAndAdvancesTheProcessWhenAllRisksAwaitApproval() throws Exception {
		// Submitting is refused while a linked control is not assessed Effective; once it is, the
		// submission moves the control on to Awaiting Approval.
		assertEquals(List.of("refused: Control Velocity Check must be assessed Effective before its risk is submitted; it is Not Assessed."),
				after("RiskApprovalSubmission: Card Fraud is submitted while"));
		assertTrue(after("RiskApprovalSubmission: Card Fraud is submitted:").contains("Velocity Check: OPSS-Ctl.Status = Awaiting Approval (was Awaiting Assessment)"));
		// The process moves to Awaiting Approval only when Chargeback is submitted, that is, once
		// all of its risks await approval.
		assertTrue(after("RiskApprovalSubmission: Chargeback").contains("Card Payments: OPSS-Proc.Status = Awaiting Approval (was Awaiting Assessment)"));
		// The process owner's notice must be the first mail received in this run.
		assertEquals("paul@example.com: Risks of your process await approval", mails().get(0));
	}

	@Test
	void approvalRejectsOrApprovesRiskAndControlsAndApprovesTheProcess() throws Exception {
		// A decision outside the Approve Reject choices is refused, and nothing else is printed
		// for that section.
		assertEquals(List.of("refused: Card Fraud: Hold is not a decision for Approve Reject."), after("RiskControlApproval: a decision"));
		assertTrue(after("RiskControlApproval: Chargeback Loss is rejected").contains("Chargeback Loss: OPSS-Risk.Status = Awaiting Assessment (was Awaiting Approval)"));
		assertTrue(after("RiskControlApproval: Card Fraud is approved").contains("Velocity Check: OPSS-Ctl.Status = Approved (was Awaiting Approval)"));
		assertTrue(after("RiskControlApproval and RiskAssessment").contains("Card Payments: OPSS-Proc.Status = Approved (was Awaiting Approval)"));
		assertTrue(mails().contains("owen@example.com: Your risk assessment was rejected"));
	}

	@Test
	void theRiskAssessmentAwaitsApprovalWhenAllItsProcessesAreApproved() throws Exception {
		// The assessment moves to Awaiting Approval and its approver gets mail once all of its
		// processes are approved.
		assertTrue(after("RiskControlApproval and RiskAssessment").contains("RCSA 2026: OPSS-RA.Status = Awaiting Approval (was In Progress)"));
		assertTrue(mails().contains("cora@example.com: A risk assessment awaits your approval"));
	}

	@Test
	void eachRiskAssessmentMovesOnItsOwnProcesses() {
		// assertEquals on the whole list requires exactly these two changes in this order, so no
		// other assessment's status changes here.
		assertEquals(List.of("RCSA Q2: OPSS-RA.Status = Awaiting Approval (was In Progress)", "Cash Handling: OPSS-Proc.Status = Approved (was Awaiting Approval)"),
				after("RiskAssessment: Cash Handling"));
	}
}
