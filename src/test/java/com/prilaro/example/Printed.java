package com.prilaro.example;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.prilaro.sdk.HostStore;

import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.List;

/** What a scenario's run printed, by operation, and the mail it sent. */
public class Printed {

	/** The lines that the nth operation whose title starts with the given text printed. */
	public static List<String> after(List<String> out, String title, int nth) {
		// nth counts from 0 over matching titles only; with no match start stays -1 and
		// out.get(-1) throws IndexOutOfBoundsException.
		int start = -1;
		for (int i = 0, seen = 0; i < out.size() && start < 0; i++) {
			if (out.get(i).startsWith("> " + title) && seen++ == nth) {
				start = i + 1;
			}
		}
		int end = start;
		// Lines starting "> " are operation titles; the slice ends at the next one or at the end.
		while (end < out.size() && !out.get(end).startsWith("> ")) {
			end++;
		}
		// A view backed by out, not a copy.
		return out.subList(start, end);
	}

	/** Runs the scenario with the registry's mail server set to the tests' GreenMail. */
	public static List<String> runWithMail(String file) throws Exception {
		return withMail(Scenario.load(file)).run();
	}

	/** The scenario just loaded, with the registry's mail server set to the tests' GreenMail. */
	public static Scenario withMail(Scenario scenario) {
		HostStore.get().registry.put("/OpenPages/Applications/Common/Email/Mail Server", "127.0.0.1:" + ServerSetupTest.SMTP.getPort());
		return scenario;
	}

	/** The mails GreenMail received, as "recipient: subject" lines, with ": body" when asked. */
	public static List<String> mails(GreenMailExtension mail, boolean withBody) throws Exception {
		List<String> received = new ArrayList<String>();
		for (MimeMessage message : mail.getReceivedMessages()) {
			// Only the first recipient is shown; quoted-printable soft breaks, "=" before a line
			// end, are removed so wrapped body lines join.
			received.add(message.getAllRecipients()[0] + ": " + message.getSubject()
					+ (withBody ? ": " + GreenMailUtil.getBody(message).replaceAll("=\r?\n", "").trim() : ""));
		}
		return received;
	}
}
