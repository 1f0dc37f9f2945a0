/*
 * Runs reports on the reporting server and hands back either the output path or the parsed CSV
 * rows. Each execution takes the content manager and report ports from the session and turns the
 * parameter map into a ParameterValue array once. It then calls executeReport in a loop that
 * sleeps between failed attempts. getCognosReportOutput forces CSV output, waits 10 seconds
 * between attempts (at most 10), and then reads the file through getRows. invokeCognosReport uses
 * caller options and returns only the path; its default attempt count and wait come from the two
 * constants.
 */
package com.prilaro.ext.solutions.common;

import com.cognos.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.cognos.developer.schemas.bibus._3.ParameterValue;
import com.cognos.developer.schemas.bibus._3.ReportService_PortType;
import com.prilaro.apps.common.util.HttpContext;
import com.prilaro.aurora.cognos.CognosCSVReportOutputReader;
import com.prilaro.aurora.cognos.CognosComputationHelper;
import com.prilaro.aurora.cognos.CognosReportExecOptions;
import com.prilaro.aurora.cognos.CognosReportsUtil;
import com.prilaro.aurora.common.logging.LoggerFactory;
import com.prilaro.sdk.OpenpagesSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Logger;

/**
 * Consumes and execute the reports from Cognos Server.
 */
public class CognosUtils {

	/**
	 * One static logger, named "helpers", is shared by every method except the retry loop of the
	 * configurable invokeCognosReport, which logs failures through LoggerFactory.
	 */
	private static final Logger logger = LoggerUtilExtended.getLogger("helpers");
	/**
	 * Counts every execution, the first one included, so the default policy is one try plus up to
	 * four retries.
	 */
	private static final int DEFAULT_RETRY_ATTEMPTS = 5;
	/**
	 * With 5 attempts there are at most 4 waits, so a report that keeps failing gives up after
	 * about 4 minutes of sleeping.
	 */
	private static final int DEFAULT_RETRY_WAIT_MILLISECONDS = 60000; // 1
																		// minute

	/**
	 * This method expects a map of parameters which only contain String fields.
	 * 
	 * @param request
	 * @param report
	 * @param paramMap
	 * @param numCols
	 * @return
	 * @throws Exception
	 */
	public static ArrayList<String[]> getCognosReportOutput(final HttpServletRequest request, final String report,
			final Map<String, String[]> paramMap, final int numCols) throws Exception {
		// The request only supplies the session; everything else follows the session-based
		// overload.
		OpenpagesSession opSession = HttpContext.getOpenpagesSession(request);
		return getCognosReportOutput(opSession, report, paramMap, numCols);
	}

	public static ArrayList<String[]> getCognosReportOutput(final OpenpagesSession opSession, final String report,
			final Map<String, String[]> paramMap) throws Exception {
		// Delegates with a numCols of -1.
		return getCognosReportOutput(opSession, report, paramMap, -1);
	}

	/**
	 * This method expects a map of parameters which only contain String fields.
	 * Executes the report as CSV, retrying up to 10 times, and returns its rows.
	 * 
	 * @param opSession
	 * @param report
	 * @param paramMap
	 *            - Map of parameters
	 * @param numCols
	 * @return ArrayList of String[] with the values of each row
	 * @throws Exception
	 */
	public static ArrayList<String[]> getCognosReportOutput(final OpenpagesSession opSession, final String report,
			final Map<String, String[]> paramMap, final int numCols) throws Exception {

		ReportService_PortType repPort = null;
		ContentManagerService_PortType cognosPort = null;
		CognosReportExecOptions execOptions = null;
		ArrayList<String[]> rowArray = null;
		ParameterValue[] reportParams = null;

		// Everything from here to the return sits inside the outer try, so any failure reaches the
		// caller wrapped in a plain Exception.
		logger.debug("Entered getCognosReportOutput to exceute: " + report);

		try {
			// executing
			rowArray = new ArrayList<String[]>();
			// Execution either overwrites this value or throws, so getRows never receives the
			// empty path.
			String reportOutputPath = "";

			try {
				// The ports and parameters are fetched once, outside the loop, and reused by every
				// attempt.
				cognosPort = CognosReportsUtil.getCognosPort(opSession);
				repPort = CognosReportsUtil.getReportPort(opSession);
				execOptions = new CognosReportExecOptions();
				// CSV is needed because getRows reads the output with a CSV reader.
				execOptions.setOutputFormat("CSV");
				reportParams =

						CognosComputationHelper.createCognosParameters(paramMap);
				boolean isSuccess = false;
				int attemptNumber = 1;
				// Trace: attempt 1 fails, sleeps 10 s and becomes 2; the failure on attempt 10 is
				// rethrown, so there are at most 10 executions and 9 waits (90 s).
				int maxAttemptNumber = 10;
				logger.debug("Before execute:  " + paramMap);
				while (!isSuccess) {
					try {
						reportOutputPath =

								CognosComputationHelper.executeReport(

										report, execOptions, reportParams, repPort, cognosPort);
						isSuccess = true;
						logger.debug("After  execute:  " + isSuccess);
					} catch (Exception e) {
						if (attemptNumber >= maxAttemptNumber) {
							// Rethrowing here reaches the catch below. An InterruptedException
							// from the sleep also lands there, because it is thrown inside this
							// catch block.
							throw e;
						}
						Thread.sleep(10 * 1000);// sleeps for 10s
						attemptNumber++;
					}
				}
			} catch (Exception e) {
				logger.error("Exception occured  :  " + e.getMessage());
				// Only the text of the failure is kept in the message; the original exception is
				// not attached as the cause.
				throw new Exception("Querying CC resulted in an error: " + e);
			}
			// parsing
			rowArray = getRows(numCols, reportOutputPath);
			// finishing
		} catch (Exception e) {
			logger.error("Exception occured  in getCognosReportOutput :" + e.getMessage());
			// The wrap here means callers receive an exception whose cause is the "Querying CC..."
			// or "Error parsing..." exception.
			throw new Exception(e);
		}

		return rowArray;
	}

	/**
	 * Reads every record of the CSV report output into a list of rows.
	 * 
	 * @param numCols
	 * @param reportOutputPath
	 * @return
	 * @throws Exception
	 */
	protected static ArrayList<String[]> getRows(final int numCols, final String reportOutputPath) throws Exception {
		// parsing output
		ArrayList<String[]> rowArray = new ArrayList<String[]>();
		try {
			logger.debug("reportOutputPath  :  " + reportOutputPath);
			CognosCSVReportOutputReader reportOutputReader = null;

			// init must run before the first getNextRecord call.
			reportOutputReader = new CognosCSVReportOutputReader(reportOutputPath);
			reportOutputReader.init();

			// A null first record means the output has no records, and the method returns an empty
			// list.
			String[] dataRow = reportOutputReader.getNextRecord();

			int rowCount = 0;
			logger.debug("dataRow  :  " + dataRow);
			while (dataRow != null) {

				rowCount++;

				// Stores a copy of the record array instead of the array the reader returned.
				String params[] = Arrays.copyOf(dataRow, dataRow.length);

				rowArray.add(params);
				dataRow = reportOutputReader.getNextRecord();
			}

			// The reader is closed once the last record has been read.
			reportOutputReader.close();
			logger.debug("end  : rows read  :" + rowCount);
			reportOutputReader = null;
		} catch (Exception e) {
			logger.error("Error: " + e);
			// Every reader failure becomes one exception carrying the original text, and the outer
			// catch wraps it again.
			throw new Exception("Error parsing report output: " + e);
		}
		return rowArray;
	}

	// Executes the report saving its output to a file and returns the output path.
	public static String invokeCognosReport(final OpenpagesSession opSession, final String reportPath,
			final Map<String, String[]> params, final String reportOutputFormat) throws Exception {

		// Output is saved to a file, so the returned path points at the stored result in the
		// format the caller requested.
		CognosReportExecOptions cognosExecOptions = new CognosReportExecOptions();
		cognosExecOptions.setOutputFormat(reportOutputFormat);
		cognosExecOptions.setSaveOutputToFile(true);
		logger.debug("Before execute invokeCognosReport:  " + params);
		// Uses the default policy of 5 attempts, 60 s apart.
		return invokeCognosReport(opSession, cognosExecOptions, reportPath, params,

				DEFAULT_RETRY_ATTEMPTS, DEFAULT_RETRY_WAIT_MILLISECONDS);
	}

	public static String invokeCognosReport(final OpenpagesSession opSession,
			CognosReportExecOptions execOptions, final String reportPath,
			Map<String, String[]> paramMap, int maxAttemptNumber,
			int sleepTimerMilliSec) throws Exception {

		// A null map is replaced by an empty one, so logging and parameter conversion always get a
		// map.
		if (paramMap == null) {
			paramMap = new HashMap<String, String[]>();
		}
		logger.debug("**** paramMap: " + paramMap.toString());

		ContentManagerService_PortType cognosPort = CognosReportsUtil

				.getCognosPort(opSession);

		ReportService_PortType repPort =

		CognosReportsUtil.getReportPort(opSession);

		ParameterValue[] reportParams =

		CognosComputationHelper.createCognosParameters(paramMap);
		logger.debug("**** reportParams: " + reportParams.toString());

		boolean isSuccess = false;
		int attemptNumber = 1;
		String reportOutputPath = null;

		// If maxAttemptNumber is 1 or less, the first failure is rethrown at once because
		// attemptNumber starts at 1.
		while (!isSuccess) {
			try {
				reportOutputPath =

				CognosComputationHelper.executeReport(reportPath,
						execOptions, reportParams, repPort, cognosPort);
				isSuccess = true;
				logger.debug("*** reportOutputPath: " + reportOutputPath);
			} catch (Exception e) {
				LoggerFactory.getLogger().error(e.getMessage());
				if (attemptNumber >= maxAttemptNumber) {
					throw e;
				}
				// A negative wait makes Thread.sleep throw IllegalArgumentException, which leaves
				// the method straight away. An interruption propagates the same way.
				Thread.sleep(sleepTimerMilliSec);
				attemptNumber++;
			}
		}
		// The loop only ends on success, so this is whatever executeReport last returned.
		return reportOutputPath;
	}

}
