/*
 * Checks the newer-API handlers and the registry-driven rule engine against the newapi scenario.
 * Each test instance loads and runs the scenario in its field initializers, and JUnit creates a
 * new instance for each test method by default, so every test starts from a fresh run. Tests
 * either read the lines a named operation printed through after, or perform one more operation and
 * compare what it prints.
 */
package com.prilaro.ext.solutions.triggers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilaro.example.Scenario;

import java.time.LocalDate;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Newer-API handlers and the registry-driven rule engine (scenario newapi.json), fired by the stand-in's operations. */
class NewApiTest {

	/**
	 * Field initializers run in declaration order, so scenario exists before run is called on it.
	 */
	private final Scenario scenario = Scenario.load("example/scenarios/newapi.json");
	private final List<String> out = scenario.run();

	/**
	 * Declares Exception so that the field initializers may throw checked exceptions, which Java
	 * requires every constructor to declare.
	 */
	NewApiTest() throws Exception {
	}

	/** The lines that the operation whose title starts so printed. */
	private List<String> after(String title) {
		// Finds the first line echoing an operation title that starts with title; if none does,
		// out.get runs past the end and throws IndexOutOfBoundsException.
		int start = 0;
		while (!out.get(start).startsWith("> " + title)) {
			start++;
		}
		int end = start + 1;
		// The block ends at the next echoed title or at the end of out.
		while (end < out.size() && !out.get(end).startsWith("> ")) {
			end++;
		}
		// Returns a view of out without the title line itself.
		return out.subList(start + 1, end);
	}

	@Test
	void exchangeRatesAreThoseOfThePairedDatesOnCreateAndSave() {
		// On create the gross loss and the recovery each take the rate of their own paired date:
		// 1.08 and 1.1.
		assertTrue(after("FXRateFixerEventHandler: create").containsAll(List.of("Wire Fraud: OPSS-LE.Gross Loss = 1000.0 EUR at 1.08 (new)",
				"Wire Fraud: OPSS-LE.Recovery = 200.0 EUR at 1.1 (new)")));
		// Moving the occurrence date changes only the gross loss rate, to 1.1; the recovery keeps
		// its rate, so exactly two lines print.
		assertEquals(List.of("Wire Fraud: OPSS-LE.Occurrence Date = 2024-01-20 (was 2024-03-01)",
				"Wire Fraud: OPSS-LE.Gross Loss = 1000.0 EUR at 1.1 (was 1000.0 EUR at 1.08)"), after("FXRateFixerEventHandler: move"));
	}

	@Test
	void onCreateAnEmptyDateTakesTheCreationDateAndLaterPairsTheirOwn() {
		// With no occurrence date the gross loss takes the creation date's rate, 1.08, while the
		// recovery still pairs its own date at 1.1.
		assertTrue(after("FXRateFixerEventHandler: no occurrence").containsAll(List.of("Card Fraud: OPSS-LE.Gross Loss = 1000.0 EUR at 1.08 (new)",
				"Card Fraud: OPSS-LE.Recovery = 200.0 EUR at 1.1 (new)")));
	}

	@Test
	void exchangeRatesStayWhenTheRegistryDisablesTheHandler() {
		// The registry turns the handler off, so the date moves with no change to the rate.
		assertEquals(List.of("Wire Fraud: OPSS-LE.Occurrence Date = 2024-03-05 (was 2024-01-20)"), after("FXRateFixerEventHandler: with"));
	}

	@Test
	void extensionsSetAndClearTheDueDates() {
		// The review date is fourteen days after the day the test runs.
		String review = LocalDate.now().plusDays(14).toString();
		assertTrue(after("GRCSolutionsIssueLifecycleTriggerAction: request an extension of Late")
				.contains("Late Reports: OPSS-Issue.Extension Review Date = " + review + " (was (empty))"));
		// Granting moves the due date to the requested one and clears both the request and the
		// review date.
		assertTrue(after("GRCSolutionsIssueLifecycleTriggerAction: grant").containsAll(List.of(
				"Late Reports: OPSS-Issue.Due Date = 2025-12-31 (was 2025-06-30)",
				"Late Reports: OPSS-Issue.Requested Due Date = (empty) (was 2025-12-31)",
				"Late Reports: OPSS-Issue.Extension Review Date = (empty) (was " + review + ")")));
		// Denying sets the status and clears the same two fields, leaving the due date as it is.
		assertEquals(List.of("Open Findings: OPSS-Issue.Status = Extension Denied (was Extension Requested)",
				"Open Findings: OPSS-Issue.Requested Due Date = (empty) (was 2025-11-30)",
				"Open Findings: OPSS-Issue.Extension Review Date = (empty) (was " + review + ")"),
				after("GRCSolutionsIssueLifecycleTriggerAction: deny"));
	}

	@Test
	void theRuleFiresOnlyWhenTheRunFieldChangesToARunValue() {
		// Setting a field that is not the rule's run field prints that change alone.
		assertEquals(List.of("> x", "Late Reports: OPSS-Issue.Requested Due Date = 2026-01-31 (was (empty))"), scenario.perform(
				new JSONObject("{\"title\": \"x\", \"save\": \"Late Reports\", \"set\": {\"OPSS-Issue.Requested Due Date\": \"2026-01-31\"}}")));
	}

	@Test
	void theParentMovesOnlyWhenAllSiblingsHoldTheValue() {
		// Completing one section moves no parent while a sibling is still incomplete; completing
		// the last one moves the audit to Reporting.
		assertEquals(List.of("Cash Section: OPSS-Sec.Status = Complete (was In Progress)"), after("GRCSolutionsRollUpTriggerAction: complete the Cash"));
		assertTrue(after("GRCSolutionsRollUpTriggerAction: complete the Payments").contains("Treasury Audit: OPSS-Audit.Status = Reporting (was Fieldwork)"));
	}

	@Test
	void associatingAScorecardSetsTheModelsTierAndScore() {
		assertTrue(after("ModelTierScorecard: associate").containsAll(
				List.of("Pricing Model: MRG-Model.Tier = Tier 1 (was Tier 3)", "Pricing Model: MRG-Model.Last Score = 85.0 (was (empty))")));
	}

	@Test
	void aScoreBelowThePreferencesThresholdButNotLowIsTier2() {
		// A score of 65 gives Tier 2: below the preference's threshold, yet not low enough for
		// Tier 3.
		assertTrue(after("ModelTierScorecard: save the Pricing Scorecard with score 65").contains("Pricing Model: MRG-Model.Tier = Tier 2 (was Tier 1)"));
	}

	@Test
	void settablesNumbered1And10AreBothRun() {
		String record = "/OpenPages/Solutions/MRM/Model Tier/Record/";
		// The parameters list names both settable1 and settable10, each with a field, a kind of
		// value to set and the value itself.
		JSONObject registry = new JSONObject().put("/OpenPages/Solutions/MRM/Model Tier/Tiering", "Record").put(record + "parameters",
				"Record,scored.field,scored.operator,scored.valuetocompare,Record.settable1.field,Record.settable1.valuetoset1,"
						+ "Record.settable1.valuetoset1.value,Record.settable10.field,Record.settable10.valuetoset1,Record.settable10.valuetoset1.value");
		// settable1 copies the scorecard's Total Score into the model's Last Score.
		registry.put(record + "Record.settable1.field", "model::MRG-Model:Last Score").put(record + "Record.settable1.valuetoset1", "value")
				.put(record + "Record.settable1.valuetoset1.value", "modelScorecard::MRG-Scorecard:Total Score");
		// settable10 sets the model's Tier to the literal Tier 3.
		registry.put(record + "Record.settable10.field", "model::MRG-Model:Tier").put(record + "Record.settable10.valuetoset1", "value")
				.put(record + "Record.settable10.valuetoset1.value", "Tier 3");
		// Saving a total of 30 with this registry must print both changes: Last Score 30.0 from
		// settable1 and Tier 3 from settable10.
		assertTrue(scenario.perform(new JSONObject().put("save", "Pricing Scorecard").put("set", new JSONObject().put("MRG-Scorecard.Total Score", 30))
				.put("registry", registry)).containsAll(List.of("Pricing Model: MRG-Model.Tier = Tier 3 (was Tier 2)",
						"Pricing Model: MRG-Model.Last Score = 30.0 (was 65.0)")));
	}

	@Test
	void aThrowableRefusesTheSaveNamingTheFieldsValue() {
		// A total of 120 is refused with the field's value in the message, and nothing else
		// prints.
		assertEquals(List.of("refused: The total score can't be above 100: 120.0"), after("ModelTierScorecard: save the Pricing Scorecard with score 120"));
	}

	@Test
	void withoutAnMrgPreferenceTheSaveIsRefused() {
		// The refusal is the only line printed when the scorecard's model has no MRG Preference.
		assertEquals(List.of("refused: No MRG Preference was found for this model scorecard."), after("ModelTierScorecard: save the Liquidity"));
	}
}
