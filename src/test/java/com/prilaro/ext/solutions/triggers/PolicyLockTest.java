/*
 * Runs the policylock scenario and checks the lines printed under four step titles. It checks
 * which policies, procedures and attached documents get locked, that a policy outside the run list
 * gets no lock line, and the exact refusal text when a registry field specification lacks '='.
 * Each assertion compares whole lists, so an extra or reordered printed line fails it.
 */
package com.prilaro.ext.solutions.triggers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prilaro.example.Printed;
import com.prilaro.example.Scenario;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Policy lock per approach and registry settings (scenario policylock.json). */
class PolicyLockTest {

	private final List<String> out = Scenario.load("example/scenarios/policylock.json").run();

	/**
	 * Declares throws Exception because Java requires every constructor to declare checked
	 * exceptions that a field initializer can throw.
	 */
	PolicyLockTest() throws Exception {
	}

	@Test
	void aHybridPolicyInReviewIsLockedWithItsProcedureAndPolicyDocument() {
		assertEquals(List.of("Information Security: OPSS-Policy.Status = In Review (was Draft)", "Information Security: locked = yes (was no)",
				"Access Review: locked = yes (was no)", "Security Policy.docx: locked = yes (was no)"), Printed.after(out, "A Hybrid policy", 0));
	}

	@Test
	void aConventionalPolicyIsLockedOnApproval() {
		assertEquals(List.of("Travel: OPSS-Policy.Status = Approved (was In Review)", "Travel: locked = yes (was no)", "Booking: locked = yes (was no)"),
				Printed.after(out, "A Conventional policy", 0));
	}

	@Test
	void aPolicyOutsideTheRunListIsLeftUnlocked() {
		// Only the Policy Type change is printed, so this list equality is what proves that no
		// lock line appeared for this step.
		assertEquals(List.of("Privacy: OPSS-Policy.Policy Type = Standard (was Legacy)"), Printed.after(out, "A policy saved as Draft", 0));
	}

	@Test
	void aFieldSpecWithoutEqualsIsRefused() {
		assertEquals(List.of("refused: The policy could not be locked: Invalid value for the registry entry "
				+ "/OpenPages/Solutions/PCM/Policy Lock Trigger/Docucentric/Policy Fields Triggering Review Lock: "
				+ "The field specification OPSS-Policy.Status in the registry is missing '='"), Printed.after(out, "A Docucentric policy", 0));
	}
}
