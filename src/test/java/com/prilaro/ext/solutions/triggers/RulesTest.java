/*
 * Runs the rules scenario and checks, under each trigger's titled steps, whether the trigger's
 * action printed an OPSS-Shared.Exposure line. The nth argument picks which occurrence of a
 * repeated title to read, so one trigger's firing and non-firing cases sit under the same title.
 * The Disallow tests instead look for the exact refusal text that names the child and parent
 * types. One test adds its own saves through the shared Scenario object.
 */
package com.prilaro.ext.solutions.triggers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilaro.example.Printed;
import com.prilaro.example.Scenario;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Change-detection, type-match and disallow rules (scenario rules.json): each fires its action on
 * the operation it is meant for and not on another.
 */
class RulesTest {

	private final Scenario scenario = Scenario.load("example/scenarios/rules.json");
	private final List<String> out = scenario.run();

	RulesTest() throws Exception {
	}

	/**
	 * Always reads from the output of this instance's own scenario run.
	 */
	private List<String> after(String title, int nth) {
		return Printed.after(out, title, nth);
	}

	/**
	 * An Exposure line anywhere in the step's output is taken as the sign that the trigger's
	 * action ran.
	 */
	private boolean exposed(String title, int nth) {
		return after(title, nth).stream().anyMatch(line -> line.contains("OPSS-Shared.Exposure"));
	}

	@Test
	void objectTypeFieldValueMatchFiresWhenTheFieldChangesToAListedValue() {
		assertTrue(after("ObjectTypeFieldValueMatchTrigger", 0).contains("Fraud Risk: OPSS-Shared.Exposure = 500.0 USD at 1.0 (was (empty))"));
		assertFalse(exposed("ObjectTypeFieldValueMatchTrigger", 1));
	}

	@Test
	void detectPropertyChangeToValueFiresOnAValueHoldingTheListedText() {
		assertTrue(exposed("DetectPropertyChangeToValueTrigger", 0));
		assertFalse(exposed("DetectPropertyChangeToValueTrigger", 1));
	}

	@Test
	void detectPropertyChangeToValueReadsAMultiValuedEnumByItsNames() {
		assertFalse(exposed("DetectPropertyChangeToValueTrigger", 2));
		// Multi-valued enum values print as bracketed name lists, for example [Staff, Vendors].
		// The fourth occurrence, which swaps Contractors for Vendors, fires, while the third does
		// not.
		assertTrue(after("DetectPropertyChangeToValueTrigger", 3).containsAll(List.of("Remote Work Procedure: PC-Doc.Audiences = [Staff, Vendors] (was [Staff, Contractors])",
				"Remote Work Procedure: OPSS-Shared.Exposure = 200.0 USD at 1.0 (was (empty))")));
		assertTrue(exposed("DetectPropertyChangeToValueTrigger", 4));
		// The exact list equality proves that no Exposure line was printed when the list was
		// emptied to [].
		assertEquals(List.of("Remote Work Procedure: PC-Doc.Audiences = [] (was [Board])", "Remote Work Procedure: OPSS-Shared.Frequency = 0.4 (was 0.3)"),
				after("DetectPropertyChangeToValueTrigger", 5));
	}

	@Test
	void detectPropertyChangeToValueNeedsTheSignedInUserInTheUserField() {
		// The first save moves the Owner away from the signed-in user. The second save, which only
		// changes Category, must then print no Exposure line. Both saves go through the same
		// scenario in this order.
		scenario.perform(new JSONObject("{\"save\": \"Handbook Policy\", \"set\": {\"OPSS-Policy.Owner\": \"someone else\"}}"));
		List<String> saved = scenario.perform(new JSONObject("{\"save\": \"Handbook Policy\", \"set\": {\"OPSS-Policy.Category\": \"Handbook 2\"}}"));
		assertTrue(saved.contains("Handbook Policy: OPSS-Policy.Category = Handbook 2 (was Code of Conduct)"));
		assertFalse(saved.stream().anyMatch(line -> line.contains("Exposure")));
	}

	@Test
	void notNullCheckFiresOnlyWhenEveryFieldIsFilled() {
		assertFalse(exposed("DetectPropertyChangeNotNullCheckTrigger", 0));
		assertTrue(exposed("DetectPropertyChangeNotNullCheckTrigger", 1));
	}

	@Test
	void solutionsDetectPropertyChangeFiresWhenTheRunFieldHoldsTheRunValue() {
		assertTrue(exposed("SolutionsDetectPropertyChangeTrigger", 0));
		assertFalse(exposed("SolutionsDetectPropertyChangeTrigger", 1));
	}

	@Test
	void solutionsContentTypeMatchFiresWhenTheRunFieldHoldsTheRunValue() {
		assertTrue(exposed("SolutionsContentTypeMatchTrigger", 0));
		assertFalse(exposed("SolutionsContentTypeMatchTrigger", 1));
	}

	@Test
	void auditAndScenarioTriggersFireForTheirType() {
		assertTrue(exposed("AuditValidateCloseTrigger", 0));
		assertTrue(exposed("ScenarioCompletionTrigger", 0));
	}

	@Test
	void creationUnderADisallowedParentIsRefusedNamingBothTypes() {
		assertTrue(after("DisallowObjectCreation", 0)
				.contains("refused: External Control can't be created or associated directly under Control Category."));
		// Shows the accepted case: Vendor Pen Test is created with Payments Process as its primary
		// parent.
		assertTrue(after("DisallowObjectCreation", 1).contains("Vendor Pen Test: parents = Payments Process (primary) (new)"));
		// The list equality means the refusal is the only line printed for this occurrence.
		assertEquals(List.of("refused: External Control can't be created or associated directly under Control Category."),
				after("DisallowObjectCreation", 2));
	}

	@Test
	void associationLeavingAChildWithoutPrimaryParentIsRefused() {
		assertTrue(after("DisallowPrimaryAssociation", 0)
				.contains("refused: External Control can't be created or associated directly under External Control Process."));
		// The accepted association keeps Payments Process as primary and adds Vendor Process as a
		// second parent.
		assertTrue(after("DisallowPrimaryAssociation", 1).contains(
				"Vendor Access Review: parents = Payments Process (primary), Vendor Process (was Payments Process (primary))"));
	}
}
