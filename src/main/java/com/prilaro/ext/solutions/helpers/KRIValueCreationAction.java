package com.prilaro.ext.solutions.helpers;

import com.prilaro.apps.common.util.HttpContext;
import com.prilaro.apps.common.util.StringUtil;
import com.prilaro.ext.solutions.common.IndicatorsDateUtil;
import com.prilaro.ext.solutions.common.KRIValueCreationUtil;
import com.prilaro.ext.solutions.common.LoggerUtilExtended;
import com.prilaro.ext.solutions.common.ResourceUtils;
import com.prilaro.ext.solutions.common.SolutionsObjectPropertyUtil;
import com.prilaro.ext.solutions.report.StringConstants;
import com.prilaro.sdk.admin.registry.Registry;
import com.prilaro.sdk.repository.HierFindResourceOptions;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.repository.ResourceSet;
import com.prilaro.sdk.search.ContentTypeCriteria;
import com.prilaro.sdk.search.SimpleCondition;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Logger;

// The KRI counterpart of KPIValueCreationAction: the page lists the KRIs of an
// entity from the report named by the request parameter "ccReportPath", creates
// this period's KRI values under them through KRIValueCreationUtil, and groups
// the new values by the KRI's owner, the field named by "userProperty".
public class KRIValueCreationAction extends KPIValueCreationAction {
	private static final Logger logger = LoggerUtilExtended.getLogger("helpers");

	// Property defined for create KRIValue, main criteria is expected collection date
	private static final String KRI_VALUE_TYPE = "KeyRiskIndicatorValue";
	private static final String KRI_VALUE_EXPECTED_DATE = "OPSS-KRIVal.Expected Collection Date";
	private static final String KRI_FREQUENCY = "OPSS-KRI.Frequency";
	private static final String KRI_FREQUENCY_OFFSET_DAYS = "OPSS-KRI.Frequency Offset Days";

	// Construction for action
	public KRIValueCreationAction(HttpServletRequest request) {
		super(request);
	}

	// Method to get KRI objects list, the rows whose first column is a KRI id
	public ArrayList<String[]> getKRIList(String resourceId, String daysAgo)
			throws Exception {
		logger.debug(" ENTERING ACTION: " + getClass().getName()
				+ "method: getKRIList");
		// Same report query as for KPIs; the rows are returned as they come.
		ArrayList<String[]> reportOutput = getKPIList(resourceId, daysAgo);
		logger.debug(" EXITING ACTION: " + getClass().getName()
				+ " method: getKRIList");
		return reportOutput;
	}

	// Method to create KRI Value objects for KRI's, unless duplicates are
	// detected and the KRI already has one expected that day
	public HashMap<String, ArrayList<HashMap<Long, Long>>> createKRIValues(
			ArrayList<String[]> temp, String copyFromTo, String daysAgo,
			ArrayList<String> errors) throws Exception {
		// One try spans the loop: an exception ends the remaining rows, values already created
		// stay, and the message goes to errors while the groups built so far are still returned.
		try {
			for (String[] row : temp) {
				// The first column must parse as a long; otherwise the loop stops through the
				// catch below.
				ResourceId kriId = new ResourceId(Long.parseLong(row[0]));
				logger.debug(" KRI resourceId " + kriId);

				// Detection is on unless the registry sets it false; when off, neither the
				// expected date nor the search is computed.
				if (Registry.getBooleanValue(
						StringConstants.Constants.REGISTRY_KRI_VALUE_DETECT_DUPLICATES,
						true)
						&& !searchSameKRIValues(kriId,
								calculateKRIValueExpectedDate(kriId, daysAgo))
								.isEmpty()) {
					logger.debug(" Have the Duplicates KRI values, ignore create KRI values under KRI: "
							+ kriId);
					continue;
				}

				// create the KRI value object
				Resource kri = rs.getResource(kriId);
				Resource kriValue = KRIValueCreationUtil.createObject(kri,
						KRI_VALUE_TYPE, copyFromTo, daysAgo,
						HttpContext.getOpenpagesSession(request));

				// Get KRI actor
				String userName = ResourceUtils.getPropertyValue(kri,
						request.getParameter("userProperty"));
				if (StringUtil.isGood(userName)) {
					logger.debug(" userName " + userName);
					addActorContent(userName, kriId.getId(),
							kriValue.getResourceId().getId());
				} else {
					// The value has already been created here; only its grouping under an owner is
					// skipped.
					errors.add("User property not defined for KRI object : "
							+ StringUtil.removeExtension(kri.getName()));
				}
			}
		} catch (Exception e) {
			logger.error("Exception creating KRI values: " + e.getMessage());
			e.printStackTrace();
			errors.add("Exception creating KRI values: " + e.getMessage());
		}
		logger.debug(" actorContent " + actorContent);
		return actorContent;
	}

	// The KRI's values whose expected collection date falls on the day of cal
	@SuppressWarnings("unchecked")
	private List<Resource> searchSameKRIValues(ResourceId kriId, Calendar cal)
			throws Exception {
		HierFindResourceOptions options = new HierFindResourceOptions();
		options.setScopeResourceId(kriId);
		// The search covers the first set the repository returns, below the KRI.
		options.setSetId(((ResourceSet) rs.getSets().get(0)).getSetId());
		ContentTypeCriteria criteria = new ContentTypeCriteria(
				ms.getContentTypeId(KRI_VALUE_TYPE));

		Calendar start = Calendar.getInstance();
		Calendar end = Calendar.getInstance();
		// Day bounds in the default time zone: start at 00:00:00.000, end at 23:59:59, so the time
		// of cal plays no part.
		start.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		start.set(Calendar.MILLISECOND, 0);
		end.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH), 23, 59, 59);

		// expected collection date between start and end of that day
		criteria.addCondition(new SimpleCondition(
				SolutionsObjectPropertyUtil.getPropertyTypeId(
						KRI_VALUE_EXPECTED_DATE, ms), 6, start.getTime()));
		criteria.addCondition(new SimpleCondition(
				SolutionsObjectPropertyUtil.getPropertyTypeId(
						KRI_VALUE_EXPECTED_DATE, ms), 4, end.getTime()));
		criteria.setAndOr(1);
		options.addCriteria(criteria);
		options.setReturnType(ms.getContentTypeId(KRI_VALUE_TYPE));
		return rs.findResources(options);
	}

	// The expected collection date of this period's value, from the KRI's
	// frequency and offset days
	private Calendar calculateKRIValueExpectedDate(ResourceId kriId,
			String daysAgo) throws Exception {
		Resource kri = rs.getResource(kriId);
		String frequency = ResourceUtils.getPropertyValue(kri, KRI_FREQUENCY);
		String offset = ResourceUtils.getPropertyValue(kri,
				KRI_FREQUENCY_OFFSET_DAYS);
		// A missing offset becomes -1; non-numeric text throws NumberFormatException.
		int freqOffset = offset == null ? -1 : Integer.parseInt(offset);

		Calendar cal = Calendar.getInstance();
		// daysAgo "3" moves the base date three days back; blank or null keeps today, time of day
		// included.
		cal.add(Calendar.DAY_OF_YEAR,
				StringUtil.isGood(daysAgo) ? -Integer.parseInt(daysAgo) : 0);
		if ("Weekly".equals(frequency)) {
			logger.debug("frequency weekly today's day : "
					+ cal.get(Calendar.DAY_OF_WEEK));
			// day of week is from 1 to 7
			if (freqOffset % 7 != 0
					&& cal.get(Calendar.DAY_OF_WEEK) > freqOffset % 7) {
				// With a Sunday-first week, a Thursday (5) and offset 2 (Monday) give next Monday;
				// offset 7 is never advanced.
				cal.add(Calendar.WEEK_OF_YEAR, 1);
			}
			cal.set(Calendar.DAY_OF_WEEK, freqOffset);
		} else if ("Monthly".equals(frequency)) {
			logger.debug("frequency monthly  : ");
			// E.g. offset 15: on the 10th this gives the 15th of this month, on the 20th the 15th
			// of next; the lenient calendar rolls month 12 into January of the next year.
			if (cal.get(Calendar.DAY_OF_MONTH) > freqOffset) {
				cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
			}
			cal.set(Calendar.DAY_OF_MONTH, freqOffset);
		} else if ("Quarterly".equals(frequency)) {
			int month = IndicatorsDateUtil.getQuarterInMonth(cal
					.get(Calendar.MONTH));
			cal.set(Calendar.MONTH, IndicatorsDateUtil.getCurrentQuarterDate(
					cal, month) > freqOffset ? month + 3 : month);
			cal.set(Calendar.DAY_OF_MONTH, freqOffset);
		} else if ("Annually".equals(frequency)) {
			// E.g. offset 90 on day 100 gives day 90 of next year.
			if (cal.get(Calendar.DAY_OF_YEAR) > freqOffset) {
				cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
			}
			cal.set(Calendar.DAY_OF_YEAR, freqOffset);
		}
		// Any other frequency returns the base date unchanged.
		return cal;
	}
}
