package com.ibm.openpages.api.service.local.application;

import com.ibm.openpages.api.application.EmailOptions;

import java.util.Properties;

import javax.mail.Authenticator;

/** Stand-in for the host's mail settings: SMTP to the named server, without sign-in. */
public class EmailInternalUtil {

	/** The local server takes mail without sign-in. */
	public static Authenticator getServerAuthenticator(EmailOptions options) {
		return null;
	}

	/** Host and port of the server named "host" or "host:port". */
	public static Properties getServerProperties(EmailOptions options) {
		String[] server = options.getSmtpServer().split(":");
		Properties properties = new Properties();
		properties.put("mail.transport.protocol", "smtp");
		properties.put("mail.smtp.host", server[0]);
		properties.put("mail.smtp.port", server.length > 1 ? server[1] : "25");
		return properties;
	}
}
