package com.prilaro.example;

import com.prilaro.apps.common.util.HttpContext;
import com.prilaro.ext.solutions.common.EmailProperty;
import com.prilaro.ext.solutions.common.EmailUtil;
import com.prilaro.ext.solutions.helpers.KPIDueNotificationAction;
import com.prilaro.ext.solutions.helpers.KPIValueCreationAction;
import com.prilaro.ext.solutions.helpers.KRIDueNotificationAction;
import com.prilaro.ext.solutions.helpers.KRIValueCreationAction;
import com.prilaro.ext.solutions.notifications.KPIReminderNotification;
import com.prilaro.ext.solutions.notifications.KRIReminderNotification;
import com.prilaro.ext.solutions.pcm.PublishingHelper;
import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.admin.registry.Registry;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

import org.json.JSONObject;

/**
 * Plays the host's pages: a request signed in for the scenario's user, with the operation's
 * "params" as request parameters and, for each entry of "ids", the id of the object it names; the
 * calls the page makes to its helper, and what the page shows.
 */
public class Pages {

	/** Opens the page the operation names; returns what it shows. */
	public static List<String> open(OpenpagesSession session, JSONObject operation) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		JSONObject given = operation.optJSONObject("params", new JSONObject());
		for (String name : given.keySet()) {
			params.put(name, given.getString(name));
		}
		JSONObject ids = operation.optJSONObject("ids", new JSONObject());
		for (String name : ids.keySet()) {
			params.put(name, String.valueOf(Scenario.find(ids.getString(name)).getResourceId().getId()));
		}
		HttpServletRequest request = request(session, params);
		switch (operation.getString("page")) {
		case "KPIValueCreation":
		case "KRIValueCreation":
		case "KPIDueNotification":
		case "KRIDueNotification":
			return indicators(operation.getString("page"), request, session);
		case "Publishing":
			return publishing(request);
		default:
			throw new IllegalArgumentException("No page " + operation.getString("page"));
		}
	}

	/** A request over the servlet API's interface: its parameters and attributes, the session among them. */
	static HttpServletRequest request(OpenpagesSession session, Map<String, String> params) {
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
		String entity = request.getParameter("resourceId");
		String daysAgo = request.getParameter("daysAgo");
		String copyFromTo = request.getParameter("copyFromTo");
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
		String mailServer = Registry.getStringValue("/OpenPages/Applications/Common/Email/Mail Server", "");
		ArrayList<EmailProperty> mails = page.startsWith("KRI") ? new KRIReminderNotification(request).createEmailPropsForEmail(owners, mailServer)
				: new KPIReminderNotification(request).createEmailPropsForEmail(owners, mailServer);
		for (EmailProperty mail : mails) {
			EmailUtil.prepareAndSendEmail(mail, session);
			out.add("page: reminder to " + (mail.getToAddress() == null ? "(no address)" : mail.getToAddress()));
		}
		return out;
	}

	private static String name(long id) {
		return HostStore.get().objects.get(id).getName(false);
	}

	/** The policy publishing page: what it writes, a line for each line or break of its HTML. */
	private static List<String> publishing(HttpServletRequest request) throws Exception {
		PageWriter page = new PageWriter();
		new PublishingHelper(page, request).go();
		List<String> out = new ArrayList<String>();
		for (String line : page.toString().split("<br>|\\R")) {
			if (!line.isBlank()) {
				out.add("page: " + line.trim());
			}
		}
		return out;
	}

	/** A page's writer over the JSP API's own class: it keeps what the page writes. */
	static class PageWriter extends JspWriter {

		private final StringWriter text = new StringWriter();
		private final PrintWriter writer = new PrintWriter(text);

		PageWriter() {
			super(0, true);
		}

		@Override
		public String toString() {
			return text.toString();
		}

		public void write(char[] chars, int offset, int length) {
			writer.write(chars, offset, length);
		}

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

		public void clear() {
			text.getBuffer().setLength(0);
		}

		public void clearBuffer() {
			clear();
		}

		public void flush() {
			writer.flush();
		}

		public void close() {
			writer.close();
		}

		public int getRemaining() {
			return 0;
		}
	}
}
