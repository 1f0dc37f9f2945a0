/*
 * Runs the bcm scenario and checks the plan workflow actions. Copying a plan makes its next
 * version with fields reset, the same parents and child associations, and a started review
 * workflow. Archiving takes only the older published plans. The version number 10 is followed by
 * 11, with 9 archived.
 */
package com.prilaro.ext.solutions.workflow.bcm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilaro.example.Printed;
import com.prilaro.example.Scenario;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Business-continuity plan workflow actions (scenario bcm.json), run by the stand-in's workflow engine. */
class BcmTest {

	private final List<String> out = Scenario.load("example/scenarios/bcm.json").run();

	BcmTest() throws Exception {
	}

	@Test
	void copyingAPlanMakesItsNextVersionWithTheSameAssociationsAndStartsTheReview() {
		// Index 1 skips the first printed line, and the "> Publish Ops-V3" line ends the copy
		// step's output. If that marker is missing, indexOf gives -1 and subList throws.
		List<String> copy = out.subList(1, out.indexOf("> Publish Ops-V3"));
		assertTrue(copy.containsAll(List.of("Ops-V3: BCM-Plan.Status = Draft (new)", "Ops-V3: BCM-Plan.Plan Version = 3 (new)",
				"Ops-V3: BCM-Plan.Approval Date = (empty) (new)", "Ops-V3: BCM-Plan.Comments = (empty) (new)",
				"Ops-V3: parents = Operations (primary), HQ Building (new)",
				"Ops Failover Test: parents = Ops-V2 (primary), Ops-V3 (was Ops-V2 (primary))",
				"workflow started: BC Plan Review and Approval on Ops-V3")));
		// No line starting with Ops-V2 means the copy step left the source plan itself unchanged.
		assertTrue(copy.stream().noneMatch(line -> line.startsWith("Ops-V2")));
	}

	@Test
	void archivingTakesOnlyOlderPublishedPlansOfThatNameAndKeepsTheirLocks() {
		assertEquals(List.of("Ops-V1: BCM-Plan.Status = Archived (was Published)", "Ops-V2: BCM-Plan.Status = Archived (was Published)"),
				Printed.after(out, "BCPlanArchiveOldPlans: archive the published plans before Ops-V3", 0));
	}

	@Test
	void aVersionWithAZeroIsCopiedAsTheNextAndItsPredecessorArchived() {
		assertTrue(Printed.after(out, "BCPlanCopyAction: copy Treasury-V10", 0).contains("Treasury-V11: BCM-Plan.Plan Version = 11 (new)"));
		// V9 counts as older than V10 here, which a text comparison of "9" and "10" would not
		// give.
		assertEquals(List.of("Treasury-V9: BCM-Plan.Status = Archived (was Published)"),
				Printed.after(out, "BCPlanArchiveOldPlans: archive the published plans before Treasury-V10", 0));
	}
}
