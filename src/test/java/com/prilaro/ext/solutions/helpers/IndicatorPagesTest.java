/*
 * Runs the indicator-pages scenario once for the whole class, with mail delivered to a GreenMail
 * SMTP server, then checks its printed lines and received mails page by page. Value creation and
 * reminders are each checked for KPI and KRI through one shared helper. A last test checks the
 * day-of-quarter arithmetic on its own.
 */
package com.prilaro.ext.solutions.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.prilaro.example.Printed;
import com.prilaro.ext.solutions.common.IndicatorsDateUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** KPI and KRI value creation, due lists and reminders from their pages (scenario indicator-pages.json), mail received by GreenMail. */
class IndicatorPagesTest {

	/**
	 * One server for the whole class: the mail sent during the single run in run must still be
	 * there when each test reads received.
	 */
	@RegisterExtension
	static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP).withPerMethodLifecycle(false);

	/**
	 * Filled once in run and only read by the tests, so no test depends on the order in which
	 * tests run.
	 */
	private static List<String> out;
	private static List<String> received;

	@BeforeAll
	static void run() throws Exception {
		out = Printed.runWithMail("example/scenarios/indicator-pages.json");
		received = Printed.mails(mail, true);
	}

	private void valuesAreCreatedOncePerPeriodAndGroupedByOwner(String kind, String owner, String monthly, String day) {
		// Lines printed by the first value creation run of this kind.
		List<String> first = Printed.after(out, kind + "ValueCreation: ", 0);
		// An object whose user property is not set yields an error line instead of a value.
		assertTrue(first.contains("page: error: User property not defined for " + kind + " object : " + kind + " Orphan"));
		assertTrue(first.stream().anyMatch(line -> line.startsWith("page: " + owner + " has ") && line.contains(monthly + ": " + monthly + "-V001")));
		assertTrue(first.contains(monthly + "-V001: OPSS-" + kind + "-Shared.Collection Status = Awaiting Collection (new)"));
		// Only the day of the expected collection date is pinned (28 for KPI, 15 for KRI); year
		// and month may be any digits.
		assertTrue(first.stream().anyMatch(line -> line.matches(monthly + "-V001: OPSS-" + kind + "Val.Expected Collection Date = \\d{4}-\\d\\d-" + day + " \\(new\\)")));
		// A second run prints nothing, so no value is created twice for the same period.
		assertEquals(List.of(), Printed.after(out, kind + "ValueCreation again", 0));
	}

	@Test
	void kpiValueCreation() {
		valuesAreCreatedOncePerPeriodAndGroupedByOwner("KPI", "kim", "KPI Logins", "28");
	}

	@Test
	void kriValueCreation() {
		valuesAreCreatedOncePerPeriodAndGroupedByOwner("KRI", "kurt", "KRI Fraud", "15");
	}

	@Test
	void kpiDueNotification() {
		// Only the " has " lines, one per owner and indicator with a due value, are compared; any
		// other lines the page prints are dropped.
		assertEquals(List.of("page: kim has KPI Logins: KPI Logins Nov", "page: olaf has KPI Tickets: KPI Tickets Q3"),
				Printed.after(out, "KPIDueNotification", 0).stream().filter(line -> line.contains(" has ")).toList());
	}

	@Test
	void kriDueNotification() {
		assertEquals(List.of("page: kurt has KRI Outages: KRI Outages W1"),
				Printed.after(out, "KRIDueNotification", 0).stream().filter(line -> line.contains(" has ")).toList());
	}

	private void remindersListTheOwnersValues(String kind, String owner, String value) {
		// Keeps only the mails to this owner whose subject starts with the kind's reminder text.
		List<String> mails = received.stream().filter(line -> line.startsWith(owner + ": " + kind + " values await your collection: ")).toList();
		// Two reminders reach the owner, and the second must list the value as the text of a link
		// in a table cell.
		assertEquals(2, mails.size());
		assertTrue(mails.get(1).contains(">" + value + "</a></td>"));
	}

	@Test
	void kpiReminderNotification() {
		remindersListTheOwnersValues("KPI", "kim@example.com", "KPI Logins Nov");
		// Four mails in all: with two for each owner checked by the two reminder tests, nothing
		// else was sent.
		assertEquals(4, received.size(), "olaf, without an email address, gets none");
	}

	@Test
	void kriReminderNotification() {
		remindersListTheOwnersValues("KRI", "kurt@example.com", "KRI Outages W1");
	}

	@Test
	void dayOfTheQuarterAtTheEndOfMay() {
		Calendar may31 = new GregorianCalendar(2026, Calendar.MAY, 31);
		// Counting from the quarter start in April, 30 days of April plus 31 of May gives day 61.
		assertEquals(61, IndicatorsDateUtil.getCurrentQuarterDate(may31, Calendar.APRIL));
		// The calendar passed in must come back unchanged, so the method must not move it while
		// counting.
		assertEquals(new GregorianCalendar(2026, Calendar.MAY, 31).getTime(), may31.getTime());
	}
}
