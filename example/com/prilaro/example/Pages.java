/*
 * Drives the host's page helpers the way their pages would. open turns an operation into request
 * parameters, wraps them with the signed-in session in a proxied HttpServletRequest, and
 * dispatches on "page" to one method per page. Each page method builds the helper classes over
 * that request, calls them in page order, and turns what they return or write into lines starting
 * "page: ". Pages that write HTML write it into a PageWriter, whose text is split into lines
 * afterwards. Ids are resolved to names, and groups to members, through the shared HostStore.
 */
package com.prilaro.example;

import com.prilaro.apps.common.util.HttpContext;
import com.prilaro.apps.session.OPAppSession;
import com.prilaro.ext.solutions.common.EmailProperty;
import com.prilaro.ext.solutions.common.EmailUtil;
import com.prilaro.ext.solutions.helpers.KPIDueNotificationAction;
import com.prilaro.ext.solutions.helpers.KPIValueCreationAction;
import com.prilaro.ext.solutions.helpers.KRIDueNotificationAction;
import com.prilaro.ext.solutions.helpers.KRIValueCreationAction;
import com.prilaro.ext.solutions.helpers.RCSACompletionHelperUtil;
import com.prilaro.ext.solutions.helpers.RCSAProcessAlignmentHelper;
import com.prilaro.ext.solutions.helpers.ScenarioCompletionHelper;
import com.prilaro.ext.solutions.notifications.IMRBulletinNotification;
import com.prilaro.ext.solutions.notifications.KPIReminderNotification;
import com.prilaro.ext.solutions.notifications.KRIReminderNotification;
import com.prilaro.ext.solutions.pcm.PublishingHelper;
import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.admin.registry.Registry;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.search.ContentTypeCriteria;
import com.prilaro.sdk.security.Group;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays the host's pages: a request signed in for the scenario's user, with the operation's
 * "params" as request parameters and, for each entry of "ids", the id of the object it names; the
 * calls the page makes to its helper, and what the page shows.
 */
public class Pages {

	/** Opens the page the operation names; returns what it shows. */
	public static List<String> open(OPAppSession session, JSONObject operation) throws Exception {
		// Each "params" value is passed through String.valueOf, so a JSON number 30 reaches the
		// helper as "30" and a JSON null as the string "null".
		Map<String, String> params = new HashMap<String, String>();
		JSONObject given = operation.optJSONObject("params", new JSONObject());
		for (String name : given.keySet()) {
			params.put(name, String.valueOf(given.get(name)));
		}
		// Each "ids" entry maps a request parameter to an object name; find looks the object up
		// and the parameter gets its numeric id. These are put after "params", so an id overrides
		// a param of the same name.
		JSONObject ids = operation.optJSONObject("ids", new JSONObject());
		for (String name : ids.keySet()) {
			params.put(name, String.valueOf(Scenario.find(ids.getString(name)).getResourceId().getId()));
		}
		HttpServletRequest request = request(session, params);
		// An unknown page name throws, and perform reports it as a refused operation.
		switch (operation.getString("page")) {
		case "KPIValueCreation":
		case "KRIValueCreation":
		case "KPIDueNotification":
		case "KRIDueNotification":
			return indicators(operation.getString("page"), request, session);
		case "RCSAProcessAlignment":
			return processAlignment(request);
		case "RCSACompletion":
			return rcsaCompletion(request, session);
		case "ScenarioCompletion":
			return scenarioCompletion(request, session);
		case "IMRBulletin":
			return bulletin(request, session);
		case "Publishing":
			return publishing(request);
		default:
			throw new IllegalArgumentException("No page " + operation.getString("page"));
		}
	}

	/** A request over the servlet API's interface: its parameters and attributes, the session among them. */
	static HttpServletRequest request(OpenpagesSession session, Map<String, String> params) {
		// The session is stored under HttpContext.SESSION_ATTRIBUTE, so code reading that
		// attribute finds the signed-in session; attributes set later are kept for getAttribute on
		// the same request.
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put(HttpContext.SESSION_ATTRIBUTE, session);
		return (HttpServletRequest) Proxy.newProxyInstance(Pages.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getParameter":
						return params.get(args[0]);
					case "getAttribute":
						return attributes.get(args[0]);
					case "setAttribute":
						return attributes.put((String) args[0], args[1]);
					case "toString":
						return "page request " + params;
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	/**
	 * The KPI and KRI value creation and due notification pages: the indicators of the entity
	 * ("resourceId") from the report, this period's values created or the values due found, grouped
	 * by owner; then each owner's reminder built and sent.
	 */
	private static List<String> indicators(String page, HttpServletRequest request, OpenpagesSession session) throws Exception {
		// All four pages read these three parameters, but only the value creation actions receive
		// copyFromTo.
		String entity = request.getParameter("resourceId");
		String daysAgo = request.getParameter("daysAgo");
		String copyFromTo = request.getParameter("copyFromTo");
		// The actions add messages here rather than throwing; they are shown after the owners.
		ArrayList<String> errors = new ArrayList<String>();
		HashMap<String, ArrayList<HashMap<Long, Long>>> owners;
		if (page.equals("KPIValueCreation")) {
			KPIValueCreationAction action = new KPIValueCreationAction(request);
			owners = action.createKPIValues(action.getKPIList(entity, daysAgo), copyFromTo, daysAgo, errors);
		} else if (page.equals("KRIValueCreation")) {
			KRIValueCreationAction action = new KRIValueCreationAction(request);
			owners = action.createKRIValues(action.getKRIList(entity, daysAgo), copyFromTo, daysAgo, errors);
		} else if (page.equals("KPIDueNotification")) {
			KPIDueNotificationAction action = new KPIDueNotificationAction(request);
			owners = action.createActorContent(action.getKPIListForNotification(entity, daysAgo), errors);
		} else {
			KRIDueNotificationAction action = new KRIDueNotificationAction(request);
			owners = action.createActorContent(action.getKRIListForNotification(entity, daysAgo), errors);
		}
		List<String> out = new ArrayList<String>();
		// Copying into a TreeMap sorts owners by name, so output does not depend on HashMap order.
		// Each pair's key and value are object ids printed through name, e.g. an owner with two
		// pairs gives "page: owner has A: B, C: D".
		for (Map.Entry<String, ArrayList<HashMap<Long, Long>>> owner : new TreeMap<String, ArrayList<HashMap<Long, Long>>>(owners).entrySet()) {
			List<String> values = new ArrayList<String>();
			for (Map<Long, Long> pair : owner.getValue()) {
				for (Map.Entry<Long, Long> value : pair.entrySet()) {
					values.add(name(value.getKey()) + ": " + name(value.getValue()));
				}
			}
			out.add("page: " + owner.getKey() + " has " + String.join(", ", values));
		}
		for (String error : errors) {
			out.add("page: error: " + error);
		}
		// The mail server is the registry value, or the empty string when the scenario sets none;
		// the same owners map shown above goes to the reminder builder.
		String mailServer = Registry.getStringValue("/OpenPages/Applications/Common/Email/Mail Server", "");
		// Pages whose name starts with KRI build KRI reminders, the KPI pages KPI ones.
		ArrayList<EmailProperty> mails = page.startsWith("KRI") ? new KRIReminderNotification(request).createEmailPropsForEmail(owners, mailServer)
				: new KPIReminderNotification(request).createEmailPropsForEmail(owners, mailServer);
		// Each mail is sent before its line is added; if sending throws, perform drops every line
		// from this page and reports the refusal instead.
		for (EmailProperty mail : mails) {
			EmailUtil.prepareAndSendEmail(mail, session);
			out.add("page: reminder to " + (mail.getToAddress() == null ? "(no address)" : mail.getToAddress()));
		}
		return out;
	}

	/**
	 * Looks the object up by id in the shared store and returns getName(false).
	 */
	private static String name(long id) {
		return HostStore.get().objects.get(id).getName(false);
	}

	/**
	 * The RCSA process alignment page: with "processes" (and "risks", "controls") it saves them and
	 * shows what each save answered; with "libraryPath" it shows the library's items; otherwise the
	 * risk assessments to choose from and the items of the one shown.
	 */
	private static List<String> processAlignment(HttpServletRequest request) throws Exception {
		// The mode follows which parameters are present; processes takes precedence over
		// libraryPath.
		RCSAProcessAlignmentHelper helper = new RCSAProcessAlignmentHelper(request);
		String ra = request.getParameter("resourceId");
		List<String> out = new ArrayList<String>();
		if (request.getParameter("processes") != null) {
			// owners and updates are JSON arrays; toArray into String[] needs every element to be
			// a string.
			String[] owners = new JSONArray(request.getParameter("owners")).toList().toArray(new String[0]);
			String[] updates = new JSONArray(request.getParameter("updates")).toList().toArray(new String[0]);
			String parking = request.getParameter("parkingEntity");
			// The save methods take org.apache.commons.json objects, so these three are parsed
			// with that library while the arrays above use org.json.
			org.apache.commons.json.JSONObject processes = new org.apache.commons.json.JSONObject(request.getParameter("processes"));
			org.apache.commons.json.JSONObject risks = new org.apache.commons.json.JSONObject(request.getParameter("risks"));
			org.apache.commons.json.JSONObject controls = new org.apache.commons.json.JSONObject(request.getParameter("controls"));
			// Saved in this order: the risk save also gets the processes, the control save gets
			// processes and risks, and all three share the parking entity, owners and updates.
			out.add("page: processes " + helper.saveAndUpdateProcessData(processes, ra, parking, "SOXProcess", owners, updates));
			out.add("page: risks " + helper.saveAndUpdateRiskData(processes, risks, ra, parking, "SOXRisk", owners, updates));
			out.add("page: controls " + helper.saveAndUpdateControlData(processes, risks, controls, ra, parking, "SOXControl", owners, updates));
		} else if (request.getParameter("libraryPath") != null) {
			// getLibraryData is called once before the per-type getLibraryObjectData calls, as
			// getRiskAssessmentData is before getObjectTypeData below.
			helper.getLibraryData(request.getParameter("libraryPath"), "SOXBusEntity");
			for (String type : new String[] { "SOXProcess", "SOXRisk", "SOXControl" }) {
				out.add("page: library " + type + " " + helper.getLibraryObjectData(type));
			}
		} else {
			out.add("page: assessments " + helper.getAllAssessment(ra));
			helper.getRiskAssessmentData(ra, "SOXBusEntity");
			for (String type : new String[] { "SOXProcess", "SOXRisk", "SOXControl" }) {
				out.add("page: " + type + " " + helper.getObjectTypeData(type));
			}
		}
		return out;
	}

	/**
	 * The RCSA completion page for a risk assessment: its coordinator (the "coordinatorField" of a
	 * Preference of its entity or of an entity above; a group's users all levels down), an evaluation of the assessment and one of
	 * each of its risks under it, then both marked completed. It shows what the page writes, HTML
	 * comments left out.
	 */
	private static List<String> rcsaCompletion(HttpServletRequest request, OPAppSession session) throws Exception {
		// Everything the helpers write goes into this writer and becomes the page's lines at the
		// end.
		PageWriter out = new PageWriter();
		MetaDataService ms = session.getMetaDataService();
		RepositoryService rs = session.getRepositoryService();
		String ra = request.getParameter("resourceId");
		// The dotted field name is split into parts: "Bundle.Field" gives ["Bundle", "Field"]. The
		// dot is escaped because split takes a regex.
		String[] coordinatorField = request.getParameter("coordinatorField").split("\\.");
		RCSACompletionHelperUtil.writeFormHtml("RCSA", "RCSA completion", "rcsaCompletion.jsp", 1, request, out, ra, "false");
		RCSACompletionHelperUtil.printTableStart(out);
		RCSACompletionHelperUtil.renderTableHeader(RCSACompletionHelperUtil.getApplicationText("rcsa.completion.title", request), out);
		String coordinator = RCSACompletionHelperUtil.determineRCSACoordinator(ra, ms, rs, coordinatorField, out);
		// If the coordinator name is a group in the store, its usernames are appended sorted by a
		// TreeSet, e.g. "Reviewers: [u1, u2]".
		if (HostStore.get().actors.get(coordinator) instanceof Group) {
			coordinator += ": " + new TreeSet<String>(RCSACompletionHelperUtil.getAllUsernames(session.getSecurityService(), (Group) HostStore.get().actors.get(coordinator)));
		}
		RCSACompletionHelperUtil.printOneRowCell("Coordinator: " + coordinator, out);
		String raRoot = ms.getContentType("RiskAssessment").getRootFolderPath();
		// The RAEval is created under the risk assessment; its id is reused below for each risk
		// evaluation's association and for the status update.
		Resource raEval = RCSACompletionHelperUtil.createTreeObject(ra, raRoot, ms.getContentType("RAEval").getRootFolderPath(), "RAEval", "",
				"RAEval", rs, session.getAdminService(), session.getObjectService(), ms, session, out);
		RCSACompletionHelperUtil.printOneRowCell(RCSACompletionHelperUtil.getLink(raEval), out);
		// Each SOXRisk associated with the assessment gets its own RiskEval, then associated with
		// the RAEval in the set SOX.ProjectDefault.
		for (Object risk : RCSACompletionHelperUtil.getAssociations(new ResourceId(Long.parseLong(ra)), ms.getContentTypeId("RiskAssessment"),
				ms.getContentTypeId("SOXRisk"), new HashMap<ContentTypeId, ContentTypeCriteria>(), null, false, true, 3, ms, rs)) {
			Resource riskEval = RCSACompletionHelperUtil.createTreeObject(String.valueOf(((Resource) risk).getResourceId()),
					ms.getContentType("SOXRisk").getRootFolderPath(), ms.getContentType("RiskEval").getRootFolderPath(), "RiskEval", "", "RiskEval", rs,
					session.getAdminService(), session.getObjectService(), ms, session, out);
			RCSACompletionHelperUtil.addSecondaryAssociation(String.valueOf(riskEval.getResourceId()), String.valueOf(raEval.getResourceId()), rs,
					rs.getSet("SOX.ProjectDefault").getSetId(), out);
			RCSACompletionHelperUtil.printOneRowCell(RCSACompletionHelperUtil.getLink(riskEval), out);
		}
		// The status update comes only after every risk has its evaluation; an exception in any
		// step above stops the page before it.
		RCSACompletionHelperUtil.updateStatus("OPSS-RA", "Status", "Completed", ra, String.valueOf(raEval.getResourceId()), session.getObjectService(), rs);
		RCSACompletionHelperUtil.printTableEnd(out);
		RCSACompletionHelperUtil.renderButtons(new String[] { "Close" }, 2, out);
		List<String> shown = new ArrayList<String>();
		// (?s) lets .*? cross line breaks, and the lazy match stops at the first -->, so text
		// between two comments survives; the whitespace after each comment goes too.
		for (String line : out.toString().replaceAll("(?s)<!--.*?-->\\s*", "").split("\n")) {
			shown.add("page: " + line);
		}
		return shown;
	}

	/**
	 * The scenario completion page: it checks the analysis's status, dates and required fields and
	 * names what fails, or completes it: a ScenarioResult with the copied fields, completion month
	 * and year on both, and the report attached to the result.
	 */
	private static List<String> scenarioCompletion(HttpServletRequest request, OpenpagesSession session) throws Exception {
		// The three checks run in order and the first failure returns its message without saving;
		// saveScenarioCompletion is called only when all pass.
		ScenarioCompletionHelper helper = new ScenarioCompletionHelper(request);
		String id = request.getParameter("resourceId");
		Resource analysis = session.getRepositoryService().getResource(new ResourceId(Long.parseLong(id)));
		if (!helper.validateStatus(analysis, request.getParameter("statusFields"))) {
			return List.of("page: the analysis is not complete");
		}
		if (!helper.validateDates(analysis, request.getParameter("dateFields"))) {
			return List.of("page: the start date is after the finish date");
		}
		// null or an empty string means no required field is missing.
		String missing = helper.validateFieldsFilled(analysis, request.getParameter("requiredFields"));
		if (missing != null && !missing.isEmpty()) {
			return List.of("page: fill in " + missing);
		}
		return List.of("page: " + helper.saveScenarioCompletion(id, request.getParameter("fieldsToCopyFrom"), request.getParameter("ccReportPath"),
				request.getParameter("completionMonth"), request.getParameter("completionYear")));
	}

	/** The scheduler's bulletin: the reports (each run for the entity "Entity"), then one mail per recipient. */
	private static List<String> bulletin(HttpServletRequest request, OPAppSession session) throws Exception {
		IMRBulletinNotification bulletin = new IMRBulletinNotification(session);
		List<String> reports = new ArrayList<String>();
		List<Map<String, String[]>> params = new ArrayList<Map<String, String[]>>();
		// Each report path gets its own parameter map with the same Entity value, so the two lists
		// stay the same length and index i pairs report i with its parameters.
		for (Object report : new JSONArray(request.getParameter("reports"))) {
			reports.add((String) report);
			params.add(Map.of("Entity", new String[] { request.getParameter("Entity") }));
		}
		bulletin.setReportPaths(reports);
		bulletin.setReportParams(params);
		bulletin.setEmailContentKey(request.getParameter("emailContentKey"));
		bulletin.setSubjectKey(request.getParameter("subjectKey"));
		// The page shows nothing itself; objects that process changes appear in perform's diff.
		bulletin.process();
		return List.of();
	}

	/** The policy publishing page: what it writes, a line for each line or break of its HTML. */
	private static List<String> publishing(HttpServletRequest request) throws Exception {
		PageWriter page = new PageWriter();
		new PublishingHelper(page, request).go();
		List<String> out = new ArrayList<String>();
		// Splits on <br> and on any line break (\R), drops blank pieces and trims the rest, so
		// "a<br>\n  b" gives "page: a" and "page: b".
		for (String line : page.toString().split("<br>|\\R")) {
			if (!line.isBlank()) {
				out.add("page: " + line.trim());
			}
		}
		return out;
	}

	/** A page's writer over the JSP API's own class: it keeps what the page writes. */
	static class PageWriter extends JspWriter {

		/**
		 * The PrintWriter wraps the StringWriter directly, so toString sees each write without a
		 * flush.
		 */
		private final StringWriter text = new StringWriter();
		private final PrintWriter writer = new PrintWriter(text);

		PageWriter() {
			// JspWriter takes a buffer size and an autoFlush flag; size 0 agrees with getRemaining
			// reporting 0.
			super(0, true);
		}

		@Override
		public String toString() {
			return text.toString();
		}

		/**
		 * Writer's abstract write; Writer's other write overloads, such as write(String), end up
		 * here.
		 */
		public void write(char[] chars, int offset, int length) {
			writer.write(chars, offset, length);
		}

		/**
		 * newLine and the println methods end lines with PrintWriter's line separator, the
		 * platform's.
		 */
		public void newLine() {
			writer.println();
		}

		public void print(boolean value) {
			writer.print(value);
		}

		public void print(char value) {
			writer.print(value);
		}

		public void print(int value) {
			writer.print(value);
		}

		public void print(long value) {
			writer.print(value);
		}

		public void print(float value) {
			writer.print(value);
		}

		public void print(double value) {
			writer.print(value);
		}

		public void print(char[] value) {
			writer.print(value);
		}

		public void print(String value) {
			writer.print(value);
		}

		public void print(Object value) {
			writer.print(value);
		}

		public void println() {
			writer.println();
		}

		public void println(boolean value) {
			writer.println(value);
		}

		public void println(char value) {
			writer.println(value);
		}

		public void println(int value) {
			writer.println(value);
		}

		public void println(long value) {
			writer.println(value);
		}

		public void println(float value) {
			writer.println(value);
		}

		public void println(double value) {
			writer.println(value);
		}

		public void println(char[] value) {
			writer.println(value);
		}

		public void println(String value) {
			writer.println(value);
		}

		public void println(Object value) {
			writer.println(value);
		}

		/**
		 * Drops everything written so far; clearBuffer does the same, as there is no separate
		 * buffer.
		 */
		public void clear() {
			text.getBuffer().setLength(0);
		}

		public void clearBuffer() {
			clear();
		}

		public void flush() {
			writer.flush();
		}

		/**
		 * Closing a StringWriter keeps its text, so toString still works after close.
		 */
		public void close() {
			writer.close();
		}

		public int getRemaining() {
			return 0;
		}
	}
}
