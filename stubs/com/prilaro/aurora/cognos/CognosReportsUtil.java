package com.prilaro.aurora.cognos;

import com.cognos.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.cognos.developer.schemas.bibus._3.ReportService_PortType;
import com.prilaro.sdk.OpenpagesSession;

/** Stand-in for the host's connection to its report server: the stand-in's reports are files, so the ports hold nothing. */
public class CognosReportsUtil {

	public static ContentManagerService_PortType getCognosPort(OpenpagesSession session) {
		return new ContentManagerService_PortType() {
		};
	}

	public static ReportService_PortType getReportPort(OpenpagesSession session) {
		return new ReportService_PortType() {
		};
	}
}
