/*
 * Reads the rows of several Cognos reports and groups them by email recipient, then passes the
 * grouped data to IMRBulletinNotificationUtil, which builds and sends the emails. Callers first
 * set the report paths and a parallel list of parameter maps, where the map at index i goes with
 * report i, plus the content and subject keys, and then call process. The emailData map is shared
 * by all reports read in one process call.
 */
package com.prilaro.ext.solutions.notifications;

import com.prilaro.apps.common.util.StringUtil;
import com.prilaro.apps.session.OPAppSession;
import com.prilaro.ext.solutions.common.CognosUtils;
import com.prilaro.ext.solutions.common.EmailProperty;
import com.prilaro.ext.solutions.common.IMRBulletinNotificationUtil;
import com.prilaro.ext.solutions.common.LoggerUtilExtended;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class IMRBulletinNotification {

	private static final Logger logger = LoggerUtilExtended.getLogger("notifications");
	private final OPAppSession opSession;
	/**
	 * Maps a recipient address to a list with one slot per report index, each slot holding the
	 * distinct first-column values that report returned for that recipient.
	 */
	private final Map<String, List<List<String>>> emailData = new HashMap<String, List<List<String>>>();
	private final List<String> cognosReports = new ArrayList<String>();
	private final List<Map<String, String[]>> paramMaps = new ArrayList<Map<String, String[]>>();
	private String emailContentKey;
	private String subjectKey;

	public IMRBulletinNotification(final OPAppSession opSession) {
		this.opSession = opSession;
	}

	/**
	 * A null list is ignored and keeps the current paths; otherwise the contents are replaced.
	 */
	public void setReportPaths(final List<String> paths) {

		if (paths != null) {
			cognosReports.clear();
			cognosReports.addAll(paths);
		}
	}

	public void setReportParams(final List<Map<String, String[]>> paramMaps) {

		if (paramMaps != null) {
			this.paramMaps.clear();
			this.paramMaps.addAll(paramMaps);
		}
	}

	public void setEmailContentKey(final String emailContentKey) {
		this.emailContentKey = emailContentKey;
	}

	public void setSubjectKey(final String subjectKey) {
		this.subjectKey = subjectKey;
	}

	/**
	 * Report data is gathered first, so createEmailProps sees the rows of every report in
	 * emailData.
	 */
	public void process() throws Exception {
		pullReportData();

		final IMRBulletinNotificationUtil notification = new IMRBulletinNotificationUtil(opSession);
		final ArrayList<EmailProperty> emailProps = notification.createEmailProps(emailData, emailContentKey, subjectKey);
		notification.sendEmails(emailProps);
	}

	/**
	 * A report that throws is logged and skipped, so the remaining reports are still read.
	 */
	private void pullReportData() {

		for (int i = 0; i < cognosReports.size(); i++) {
			try {
				final List<String[]> result = CognosUtils.getCognosReportOutput(opSession, cognosReports.get(i),
						paramMaps.get(i));
				sanitizeData(result, i, cognosReports.size());
			}
			catch (final Exception e) {
				logger.error("Error " + e + " while processing report " + cognosReports.get(i) + " with data "
						+ paramMaps.get(i));
				e.printStackTrace();
			}
		}

	}

	private void sanitizeData(final List<String[]> data, final int index, final int noOfTables) {

		if (data != null && data.size() > 0) {
			for (final String[] dataRow : data) {
				if (dataRow != null && dataRow.length >= 2) {
					final String recipient = dataRow.length == 3 ? dataRow[2] : dataRow[1];
					if (StringUtil.isGood(recipient)) {
						List<List<String>> table = emailData.get(recipient);
						if (table == null) {
							table = new ArrayList<List<String>>();
							// A recipient seen for the first time gets one null slot per report,
							// so the report index can select its slot.
							for (int i = 0; i < noOfTables; i++) {
								table.add(null);
							}
							emailData.put(recipient, table);
						}

						List<String> emailTable = null;
						if (table.size() > 0) {
							emailTable = table.get(index);
						}
						if (emailTable == null) {
							emailTable = new ArrayList<String>();
							table.add(index, emailTable);
						}

						// A value returned twice for one recipient by the same report is kept
						// once.
						if (!emailTable.contains(dataRow[0])) {
							emailTable.add(dataRow[0]);
						}
					}
				}
			}
		}

	}

}
