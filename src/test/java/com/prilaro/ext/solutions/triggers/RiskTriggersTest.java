/*
 * Runs the risk scenario and checks the rating and exposure values the triggers print. It then
 * drives further saves on Fraud Risk through the same Scenario object to probe rating boundaries
 * and the clearing of exposure. JUnit builds a new instance for each test method, so each test
 * loads and runs its own scenario, and saves made in one test do not carry into another.
 */
package com.prilaro.ext.solutions.triggers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilaro.example.Scenario;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Risk rating and exposure triggers, fired by saves in the host stand-in (scenario risk.json). */
class RiskTriggersTest {

	private final Scenario scenario = Scenario.load("example/scenarios/risk.json");
	private final List<String> out = scenario.run();

	RiskTriggersTest() throws Exception {
	}

	/**
	 * Builds the step as JSON text by concatenation. The object name is quoted as a string, but
	 * set is inserted as it stands, so it must already be a JSON object literal such as
	 * {"OPSS-Risk.Impact": null}.
	 */
	private List<String> save(String object, String set) {
		return scenario.perform(new JSONObject("{\"save\": \"" + object + "\", \"set\": " + set + "}"));
	}

	@Test
	void ratingIsSetOnlyWhenTheFireFieldHoldsItsLabel() {
		assertTrue(out.contains("Fraud Risk: OPSS-Risk.Rating = High (was (empty))"));
		assertTrue(out.stream().noneMatch(line -> line.startsWith("Draft Risk: OPSS-Risk.Rating")));
	}

	@Test
	void exposureIsSeverityTimesFrequencyInTheSeverityCurrency() {
		assertTrue(out.contains("Fraud Risk: OPSS-Risk.Exposure = 500.0 EUR at 1.08 (was (empty))"));
	}

	@Test
	void aFireValueTheFieldDoesNotHaveRefusesTheSave() {
		// Relies on the save with the bad fire value being the last line the scenario run prints.
		assertEquals("refused: The trigger could not run: an unexpected error occurred. Check the trigger configuration.",
				out.get(out.size() - 1));
	}

	@Test
	void ratingBoundaries() {
		// The three saves run in order on the same object, so each "was" value is the result of
		// the save before it: High from the scenario, then Medium, then Low.
		assertTrue(save("Fraud Risk", "{\"OPSS-Risk.Impact\": \"Low\", \"OPSS-Risk.Likelihood\": \"High\"}")
				.contains("Fraud Risk: OPSS-Risk.Rating = Medium (was High)"));
		assertTrue(save("Fraud Risk", "{\"OPSS-Risk.Likelihood\": \"Medium\"}")
				.contains("Fraud Risk: OPSS-Risk.Rating = Low (was Medium)"));
		assertTrue(save("Fraud Risk", "{\"OPSS-Risk.Impact\": null}")
				.contains("Fraud Risk: OPSS-Risk.Rating = Not Determined (was Low)"));
	}

	@Test
	void exposureIsClearedWhenFrequencyIsEmpty() {
		assertTrue(save("Fraud Risk", "{\"OPSS-Risk.Frequency\": null}")
				.contains("Fraud Risk: OPSS-Risk.Exposure = (empty) (was 500.0 EUR at 1.08)"));
	}
}
