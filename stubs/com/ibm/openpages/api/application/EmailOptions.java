package com.ibm.openpages.api.application;

/** Stand-in for the host's mail options: the SMTP server, as "host:port". */
public class EmailOptions {

	private String smtpServer;

	public void setSmtpServer(String smtpServer) {
		this.smtpServer = smtpServer;
	}

	public String getSmtpServer() {
		return smtpServer;
	}
}
