/*
 * Runs the wordimport scenario and checks what three steps print. The first attachment fills the
 * policy's sections as HTML, raises the version and creates procedures. A later version deletes
 * and creates procedures by their ID. A file with an empty required section is refused. Checks use
 * substring matches on the joined text.
 */
package com.prilaro.ext.solutions.triggers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilaro.example.Printed;
import com.prilaro.example.Scenario;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Word files attached to policies fill their sections and procedures (scenario wordimport.json). */
class WordImportTest {

	private final List<String> out = Scenario.load("example/scenarios/wordimport.json").run();

	WordImportTest() throws Exception {
	}

	/**
	 * Joins the step's lines with newlines so that contains can match a fragment of any line,
	 * including the separate pieces of the Scope HTML value checked below.
	 */
	private String after(String title) {
		return String.join("\n", Printed.after(out, title, 0));
	}

	@Test
	void attachingAWordFileFillsThePolicyAndCreatesItsProcedures() {
		String printed = after("A Word file is attached");
		assertTrue(printed.contains("Information Security: OPSS-Policy.Scope = <div id=\"Scope\" title=\"_policy_\">"));
		assertTrue(printed.contains("All staff and contractors."));
		assertTrue(printed.contains("Information Security Policy v1</span></p></div> (was (empty))"));
		assertTrue(printed.contains("Information Security: OPSS-Policy.Version Number = 1.1 (was 1.0)"));
		assertTrue(printed.contains("Information Security-PROC-02: OPSS-Proc.ID = PR-2 (new)"));
		assertTrue(printed.contains("Security Policy.docx: OPSS-Doc.Import Status = Imported (new)"));
	}

	@Test
	void aNewVersionSyncsTheProceduresByTheirId() {
		String printed = after("A new version");
		assertTrue(printed.contains("Information Security-PROC-02: deleted"));
		assertTrue(printed.contains("Review access rights every month."));
		assertTrue(printed.contains("Information Security-PROC-03: OPSS-Proc.ID = PR-3 (new)"));
	}

	@Test
	void anEmptyRequiredSectionIsRefused() {
		// Because assertEquals compares the whole joined text, the refusal must be the only line
		// printed for this step.
		assertEquals("refused: The required section Scope of the document is empty.", after("A file whose required Scope"));
	}
}
