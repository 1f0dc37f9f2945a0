/*
 * Checks the policy publishing page, and the helpers it relies on, against the publishing
 * scenario. The page tests share one run made in run, with mail kept by a class-wide GreenMail
 * server. The helper tests build their own session, some from a copy of the scenario JSON edited
 * in memory first, so the shared run is unaffected. Revision lookup, version sorting and the
 * review or approval type of review comments are checked directly on such a session.
 */
package com.prilaro.ext.solutions.pcm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.prilaro.example.Printed;
import com.prilaro.example.Scenario;
import com.prilaro.ext.solutions.common.PRCRegistryUtil;
import com.prilaro.ext.solutions.common.PolicyVersionComparator;
import com.prilaro.ext.solutions.common.PolicyVersionInfo;
import com.prilaro.ext.solutions.common.SolutionsObjectSearchUtil;
import com.prilaro.ext.solutions.report.ResourceUtil;
import com.prilaro.ext.solutions.report.StringConstants;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.repository.Resource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The policy publishing page (scenario publishing.json), mail received by GreenMail. */
class PublishingTest {

	@RegisterExtension
	static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP).withPerMethodLifecycle(false);

	/**
	 * Root path of the policy folders; the revision tests drop its last character to use it as a
	 * type folder.
	 */
	private static final String POLICIES = StringConstants.Resource.OPX_POLICY_ROOT;

	private static List<String> out;
	private static List<String> received;

	@BeforeAll
	static void run() throws Exception {
		out = Printed.runWithMail("example/scenarios/publishing.json");
		received = Printed.mails(mail, true);
	}

	@Test
	void publishesTheReadyPolicyAndRetiresTheOneToRetire() {
		// Lines printed by the first publishing operation of the scenario.
		List<String> changed = Printed.after(out, "Publishing:", 0);
		// The published POL-001 takes the draft's version and gains the draft's extra parent
		// REG-7.
		assertTrue(changed.contains("Policies/Published/POL-001: OPSS-Policy.Version = 1.1 (was 1.0)"));
		assertTrue(changed.contains("Policies/Published/POL-001: parents = Published (primary), REG-7 (was Published (primary))"));
		assertTrue(changed.contains("Policies/Published/PRC-001: OPSS-PRC.Type = Approval (new)"));
		// Objects the publish replaces are deleted, and no line may mention Markup, so nothing of
		// that kind is copied.
		assertTrue(changed.contains("PRO-000: deleted"));
		assertTrue(changed.contains("PRC-002: deleted"));
		assertTrue(changed.stream().noneMatch(line -> line.contains("Markup")));
		// The replaced version survives as an expired copy named with its version, and the draft
		// gets a next review date.
		assertTrue(changed.contains("POL-001:Expired v1.0: OPSS-Policy.Status = Expired (new)"));
		assertTrue(changed.contains("Policies/Draft/POL-001: OPSS-Policy.Next Review Date = 2028-01-01 (was (empty))"));
		// The policy to retire leaves the published library and remains only as an expired copy
		// with status Retired.
		assertTrue(changed.contains("Policies/Published/POL-002: deleted"));
		assertTrue(changed.contains("POL-002:Expired v2.0: OPSS-Policy.Status = Retired (new)"));
		// Publishing mails two recipients and retiring mails one; containsAll ignores order and
		// any other mail.
		assertTrue(received.containsAll(List.of("rita@example.com: Policy published: The policy Code of Conduct is published.",
				"rev@example.com: Policy published: The policy Code of Conduct is published.",
				"rita@example.com: Policy retired: The policy Fax Policy is retired.")));
	}

	@Test
	void aDraftBelowItsPublishedVersionIsMarkedErrorsAndTheOwnerToldWhatWasNotDone() {
		// A draft numbered below its published copy stops the page with an exception. The draft is
		// marked Errors, and the owner is mailed which steps ran and which did not.
		List<String> changed = Printed.after(out, "Publishing the approved", 0);
		assertTrue(changed.contains("page: java.lang.Exception: Published version number is greater than the Draft version number"));
		assertTrue(changed.contains("Policies/Draft/POL-003: OPSS-Policy.Status = Errors (was Approved)"));
		assertTrue(received.stream().anyMatch(line -> line.startsWith("rita@example.com: Policy publishing failed: The policy Travel Policy was not "
				+ "published. Done: [Started Processing]. Not done: [Update Draft Policy - Pre-Publish, ")));
	}

	@Test
	void aDraftAboveItsPublishedVersionByNumberIsPublished() throws Exception {
		// published 9.0 and draft 10.0: as text 10.0 would sort below 9.0
		JSONObject json = new JSONObject(Files.readString(Path.of("example/scenarios/publishing.json")));
		for (Object object : json.getJSONArray("objects")) {
			JSONObject policy = (JSONObject) object;
			if (policy.getString("name").equals("POL-003")) {
				// POL-003 exists once per library: the copy whose first parent is Draft gets 10.0
				// and every other copy gets 9.0. Compared as text 10.0 sorts below 9.0, so
				// publishing succeeds only if versions are compared as numbers.
				policy.getJSONObject("values").put("OPSS-Policy.Version", policy.getJSONArray("parents").getString(0).equals("Draft") ? "10.0" : "9.0");
			}
		}
		// A new Scenario runs from the edited JSON, so the shared run made in run is untouched.
		List<String> changed = Printed.after(Printed.withMail(new Scenario(json)).run(), "Publishing the approved", 0);
		assertTrue(changed.contains("Policies/Published/POL-003: OPSS-Policy.Version = 10.0 (was 9.0)"));
	}

	@Test
	void aPolicysRevisionsAreFoundInEachLibrary() throws Exception {
		// Policies filed under the root that the policy status is read from
		JSONObject json = new JSONObject(Files.readString(Path.of("example/scenarios/publishing.json")));
		// Index 2 is the third entry in types; its folder becomes the policy root minus its final
		// character.
		json.getJSONArray("types").getJSONObject(2).put("folder", POLICIES.substring(0, POLICIES.length() - 1));
		OpenpagesSession session = new Scenario(json).getSession();
		// Revisions are looked up from the id of the published copy.
		long published = session.getRepositoryService().getResourceId(POLICIES + "Policies/Published/POL-003.txt").getId();
		Map<String, List<String>> found = new TreeMap<String, List<String>>();
		SolutionsObjectSearchUtil.getPolicyRevisions(session, published).forEach((library, policies) -> found.put(
				library.substring(library.lastIndexOf('/') + 1), policies.stream().map(Resource::getFullPath).toList()));
		// One revision per library, the expired one named with its old version.
		assertEquals(Map.of("Draft Policy Library", List.of(POLICIES + "Policies/Draft/POL-003.txt"),
				"Published Policy Library", List.of(POLICIES + "Policies/Published/POL-003.txt"),
				"Expired Policy Library", List.of(POLICIES + "Policies/Expired/POL-003:Old 1.9.txt")), found);
	}

	@Test
	void aPolicysRevisionsSortNewestStatusDateFirstThenByNumericVersion() throws Exception {
		// the published 1.10 and the expired 1.9 share their date; the draft's is its last change
		JSONObject json = new JSONObject(Files.readString(Path.of("example/scenarios/publishing.json")));
		json.getJSONArray("types").getJSONObject(2).put("folder", POLICIES.substring(0, POLICIES.length() - 1));
		OpenpagesSession session = new Scenario(json).getSession();
		long published = session.getRepositoryService().getResourceId(POLICIES + "Policies/Published/POL-003.txt").getId();
		List<PolicyVersionInfo> versions = new ArrayList<PolicyVersionInfo>();
		SolutionsObjectSearchUtil.getPolicyRevisions(session, published).values()
				.forEach(policies -> policies.forEach(policy -> versions.add(new PolicyVersionInfo(policy, session))));
		// The draft, dated by its last change, comes first as the newest. The published 1.10 and
		// the expired 1.9 share a date, so the numeric version breaks the tie: 10 is greater than
		// 9 and 1.10 comes first, where a text compare would put 1.9 first.
		versions.sort(new PolicyVersionComparator(session));
		assertEquals(List.of("1.0", "1.10", "1.9"), versions.stream().map(PolicyVersionInfo::getVersionNumber).toList());
	}

	@Test
	void aPolicysReviewCommentsAreToldApartByTheRegistrysPRCTypes() throws Exception {
		OpenpagesSession session = Scenario.load("example/scenarios/publishing.json").getSession();
		Resource policy = session.getRepositoryService().getResource(session.getRepositoryService().getResourceId(
				"/_op_sox/Project/Default/ICDocumentation/Policy/Policies/Draft/POL-001.txt"));
		Map<String, List<Boolean>> reviewAndApproval = new TreeMap<String, List<Boolean>>();
		// For each review comment included in the draft, records whether the registry counts it as
		// a review and whether it counts it as an approval.
		for (Resource prc : ResourceUtil.getIncludedPRCs(policy, session.getRepositoryService(), session.getMetaDataService())) {
			reviewAndApproval.put(prc.getName(false), List.of(PRCRegistryUtil.getIsReviewPRC(policy, prc, session),
					PRCRegistryUtil.getIsApprovalPRC(policy, prc, session)));
		}
		// Each of the two review comments is exactly one of the two types.
		assertEquals(Map.of("PRC-001", List.of(false, true), "PRC-002", List.of(true, false)), reviewAndApproval);
	}

	@Test
	void aPolicysReviewCommentsComeInTheRegistrysPRCSortOrder() throws Exception {
		OpenpagesSession session = Scenario.load("example/scenarios/publishing.json").getSession();
		Resource policy = session.getRepositoryService().getResource(session.getRepositoryService().getResourceId(
				"/_op_sox/Project/Default/ICDocumentation/Policy/Policies/Draft/POL-001.txt"));
		// Review before Approval, though PRC-001 (Approval) was made first
		assertEquals(List.of("PRC-002", "PRC-001"),
				ResourceUtil.getIncludedPRCsSorted(policy, session).stream().map(prc -> prc.getName(false)).toList());
	}

	@Test
	void aBlankRequiredRegistryEntryStopsThePage() {
		List<String> page = Printed.after(out, "Publishing with", 0);
		// The page prints exactly two lines, the second being the registry error, which shows it
		// stopped right after the error.
		assertEquals("page: This registry entry is blank but should not be: /OpenPages/Solutions/PCM/Publishing Policy/Common Name Field", page.get(1));
		assertEquals(2, page.size());
	}
}
