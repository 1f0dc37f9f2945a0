/*
 * Runs the rcsa-pages.json scenario once for the whole class, with a GreenMail SMTP server
 * catching its mail, and checks the printed output and the received mail. The tests pick sections
 * of that output by title with Printed.after and pick mail by recipient with mailsTo. Only one
 * test builds its own copy of the scenario: it marks two objects as locked and runs that copy
 * separately, so the shared output is left as it was. Every other test only reads the lists that
 * run() fills.
 */
package com.prilaro.ext.solutions.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.prilaro.example.Printed;
import com.prilaro.example.Scenario;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** RCSA process alignment and completion, scenario completion and the bulletin (scenario rcsa-pages.json), mail received by GreenMail. */
class RcsaPagesTest {

	@RegisterExtension
	static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP).withPerMethodLifecycle(false);

	/**
	 * Shared by all tests and filled once in run(); the tests only read it.
	 */
	private static List<String> out;
	private static List<String> received;

	@BeforeAll
	static void run() throws Exception {
		// The scenario must run before the mail is collected, or the received list would miss what
		// the run sent.
		out = Printed.runWithMail("example/scenarios/rcsa-pages.json");
		received = Printed.mails(mail, true);
	}

	/**
	 * Received lines start with the recipient followed by ": ", so requiring that prefix matches
	 * only that exact address and not a longer one that begins the same way.
	 */
	private static List<String> mailsTo(String address) {
		return received.stream().filter(line -> line.startsWith(address + ": ")).toList();
	}

	@Test
	void processAlignmentGivesThePagesJsonAndSavesCopiesParksSetsAndMails() {
		assertTrue(Printed.after(out, "RCSAProcessAlignment: the page", 0).stream()
				.anyMatch(line -> line.startsWith("page: SOXRisk ") && line.contains("\"label\":\"Payment Errors Payments sent wrongly\"")));
		assertTrue(Printed.after(out, "RCSAProcessAlignment: the library", 0).stream()
				.anyMatch(line -> line.startsWith("page: library SOXControl ") && line.contains("\"parentId\":\"231\"")));
		// The first three saved lines must come in the order processes, risks, controls; the
		// parent and status changes come after them.
		List<String> saved = Printed.after(out, "RCSAProcessAlignment: saved:", 0);
		assertEquals(List.of("page: processes success", "page: risks success", "page: controls success"), saved.subList(0, 3));
		assertTrue(saved.contains("Legacy Cheques: parents = Parked Items (primary), Retail Bank (was Retail Bank (primary), RA 2026)"));
		assertTrue(saved.contains("Group/Retail Bank/Velocity Checks: parents = Group/Retail Bank/Card Fraud (primary) (new)"));
		assertTrue(saved.contains("Payment Errors: OPSS-Risk.Status = Awaiting Assessment (was Draft)"));
		// Rick must receive exactly two mails, so a missing mail or an extra one both fail the
		// test.
		assertEquals(2, mailsTo("rick@example.com").size());
		// With an unowned risk, only the risks save reports ownermissing; processes and controls
		// still succeed.
		assertEquals(List.of("page: processes success", "page: risks ownermissing", "page: controls success"),
				Printed.after(out, "RCSAProcessAlignment: saved with Unowned Risk", 0).subList(0, 3));
	}

	@Test
	void anObjectThatCannotBeCheckedOutFailsTheSaveInsteadOfBeingSkipped() throws Exception {
		// Reads a fresh copy of the scenario so the locked flags stay out of the run that the
		// other tests share.
		JSONObject json = new JSONObject(Files.readString(Path.of("example/scenarios/rcsa-pages.json")));
		for (Object object : json.getJSONArray("objects")) {
			if (List.of("Payment Errors", "Cyber Outage").contains(((JSONObject) object).getString("name"))) {
				((JSONObject) object).put("locked", true);
			}
		}
		// This local out shadows the shared field and holds only the locked run.
		List<String> out = Printed.withMail(new Scenario(json)).run();
		// assertEquals on the whole section requires the refusal to be its only line, so the save
		// is refused and nothing else is printed there.
		assertEquals(List.of("refused: Payment Errors is locked"), Printed.after(out, "RCSAProcessAlignment: saved:", 0));
		assertEquals(List.of("refused: Cyber Outage is locked"), Printed.after(out, "ScenarioCompletion: Cyber Outage", 0));
	}

	@Test
	void aLibraryRiskOwnersMailShowsTheRiskAsCopiedIn() {
		assertEquals(1, mailsTo("rosa@example.com").size());
		// The row must contain the risk link, its rating and its status in this exact markup.
		assertTrue(mailsTo("rosa@example.com").get(0).contains(">Card Fraud</a><td>High<td>Awaiting Assessment</td>"));
	}

	@Test
	void rcsaCompletionFindsTheCoordinatorAndCreatesTheEvaluations() {
		List<String> page = Printed.after(out, "RCSACompletion", 0);
		// Both coordinators of the group must be listed on the page.
		assertTrue(page.contains("page: <td colspan=\"100%\">Coordinator: RCSA Coordinators: [carla, rita]</td>"));
		assertTrue(page.contains("RA 2026: OPSS-RA.Status = Completed (was In Progress)"));
		assertTrue(page.contains("RA 2026-Eval01: OPSS-RA.Status = Completed (new)"));
		// added to the RA evaluation with the list form, under the association rule on RAEval
		assertTrue(page.contains("Card Fraud-Eval01: parents = Group/Retail Bank/Card Fraud (primary), RA 2026-Eval01 (new)"));
		assertTrue(page.contains("Card Fraud-Eval01: OPSS-RskEval.Status = Awaiting Assessment (new)"));
	}

	@Test
	void rcsaCompletionTakesTheCoordinatorOfTheNearestEntityAbove() {
		// Markets' Preference names none, Corporate Bank's names cleo, Holding's above it another
		List<String> page = Printed.after(out, "RCSACompletion", 1);
		// Index 1 selects the second RCSACompletion section, which holds the coordinator lookup in
		// the Markets case.
		assertTrue(page.contains("page: <td colspan=\"100%\">Coordinator: cleo</td>"));
	}

	@Test
	void scenarioCompletionCreatesTheResultAndAttachesTheReport() throws Exception {
		// Without a Risk Category, the only output is the page asking for it, and no result is
		// created.
		assertEquals(List.of("page: fill in Risk Category"), Printed.after(out, "ScenarioCompletion: Rogue Trading", 0));
		List<String> page = Printed.after(out, "ScenarioCompletion: Cyber Outage", 0);
		assertEquals("page: success", page.get(0));
		assertTrue(page.containsAll(List.of("Cyber Outage: OPSS-ScenAn.Completion Month = December (was (empty))",
				"Cyber Outage-Result01: OPSS-ScenAn.Completion Year = 2026 (new)",
				"Cyber Outage-Result01: OPSS-Shared-Basel.Risk Category = Business Disruption (new)",
				"Cyber Outage-Result01: OPSS-ScenAn.Bucket1 Sev = 10000.0 EUR at 1.0 (new)")));
		// The regex allows any text between "Retail Bank " and ".pdf" in the report name, and its
		// escaped brackets match the literal "(primary)" and "(new)".
		assertTrue(page.stream().anyMatch(line -> line.matches("SCENARIO_Cyber Outage_Retail Bank .*\\.pdf: parents = Cyber Outage-Result01 \\(primary\\) \\(new\\)")));
	}

	@Test
	void scenarioCompletionTriggerRefusesWhatFailsValidation() {
		// The four Fraud Wave sections run in order: bucket severities out of order, then start
		// after finish, then a missing category, then a valid save that moves the status on.
		assertEquals(List.of("refused: Each bucket severity must be higher than the one before: Bucket2 Sev"),
				Printed.after(out, "ScenarioCompletionTrigger: Fraud Wave", 0));
		assertEquals(List.of("refused: The start date must not be after the finish date: Start Date, Finish Date"),
				Printed.after(out, "ScenarioCompletionTrigger: Fraud Wave", 1));
		assertEquals(List.of("refused: Fill in: Risk Category"), Printed.after(out, "ScenarioCompletionTrigger: Fraud Wave", 2));
		assertTrue(Printed.after(out, "ScenarioCompletionTrigger: Fraud Wave", 3).contains("Fraud Wave: OPSS-ScenAn.Status = Analysis Complete (was In Progress)"));
	}

	@Test
	void anAnalysisWithoutAStatusIsSavedAndShownAsNotComplete() {
		// With no status, only the finish date is saved; the page then reports that the analysis
		// is not complete.
		assertEquals(List.of("Flood: OPSS-ScenAn.Finish Date = 2026-09-30 (was (empty))"), Printed.after(out, "ScenarioCompletionTrigger: Flood", 0));
		assertEquals(List.of("page: the analysis is not complete"), Printed.after(out, "ScenarioCompletion: Flood", 0));
	}

	@Test
	void bulletinMailsEachRecipientATablePerReport() {
		// get(0) throws if Ivan got no mail, so the test also fails when the bulletin is missing.
		String ivan = mailsTo("ivan@example.com").get(0);
		assertTrue(ivan.startsWith("ivan@example.com: Your open issues and action items: "));
		assertTrue(ivan.contains(">Late Reconciliations</a>") && ivan.contains(">Missing Approvals</a>") && ivan.contains(">Reconcile Ledgers</a>"));
		String olga = mailsTo("olga@example.com").get(0);
		// Olga's mail must hold only the Missing Approvals report, with neither of Ivan's other
		// two.
		assertTrue(olga.contains(">Missing Approvals</a>") && !olga.contains("Late Reconciliations") && !olga.contains("Reconcile Ledgers"));
	}
}
