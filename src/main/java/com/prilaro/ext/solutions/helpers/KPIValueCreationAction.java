/*
 * Creates KPI value records for the KPIs returned by a Cognos report and groups the new records by
 * the user named on each KPI. The constructor takes the session, repository and metadata services
 * from the servlet request. getKPIList then computes period day offsets, passes them to the report
 * with the entity id, and returns its rows. createKPIValues takes those rows, can skip KPIs that
 * already have a value for the expected collection date, creates a value for the rest and fills
 * the actorContent map. The offset helpers publish month, quarter and year lengths through static
 * fields, and getKPIList reads them right after calling getOffsets.
 */
package com.prilaro.ext.solutions.helpers;

import com.prilaro.apps.common.i18n.I18NClient;
import com.prilaro.apps.common.util.HttpContext;
import com.prilaro.apps.common.util.StringUtil;
import com.prilaro.aurora.common.logging.LoggerFactory;
import com.prilaro.ext.solutions.common.CognosUtils;
import com.prilaro.ext.solutions.common.IndicatorsDateUtil;
import com.prilaro.ext.solutions.common.KPIValueCreationUtil;
import com.prilaro.ext.solutions.common.LoggerUtilExtended;
import com.prilaro.ext.solutions.common.ResourceUtils;
import com.prilaro.ext.solutions.common.SolutionsObjectPropertyUtil;
import com.prilaro.sdk.OpenpagesServiceException;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.OpenpagesSessionException;
import com.prilaro.sdk.admin.registry.Registry;
import com.prilaro.sdk.cache.CacheException;
import com.prilaro.sdk.i18n.I18NService;
import com.prilaro.sdk.i18n.LocaleId;
import com.prilaro.sdk.i18n.OpenpagesLocale;
import com.prilaro.sdk.i18n.util.I18NDateFormatter;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.ContentTypeNotFoundException;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.repository.AccessDeniedException;
import com.prilaro.sdk.repository.HierFindResourceOptions;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.repository.ResourceSet;
import com.prilaro.sdk.search.ContentTypeCriteria;
import com.prilaro.sdk.search.SimpleCondition;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Logger;

public class KPIValueCreationAction {
	private static final Logger logger = LoggerUtilExtended.getLogger("helpers");

	// Number of columns in the Cognos report output
	private final int NUM_COLS = 2;
	I18NService tService = null;
	OpenpagesLocale userLocale = null;

	LocaleId localeId = null;
	// RepositoryService
	RepositoryService rs = null;
	MetaDataService ms = null;
	I18NDateFormatter instance = null;
	HttpServletRequest request;
	/**
	 * Set in init from the request, used to reach the metadata service, and passed to the creation
	 * utility for each new KPI value.
	 */
	private OpenpagesSession openpagesSession;

	private String cognosReport;

	// Default days offset value as zero for calculation
	int daysAgoNum = 0;
	String daysAgoParam;

	// Construction for action
	public KPIValueCreationAction(HttpServletRequest request) {
		this.request = request;
		// init only logs its exceptions, so after a failure the services and actorContent stay
		// null, and later calls throw when they use them.
		init(request);
	}

	// Initialize required parameters for the action
	private void init(HttpServletRequest request) {

		try {
			// actorContent is created in this block, so each action instance starts with an empty
			// actor map that createKPIValues adds to.
			this.openpagesSession = HttpContext.getOpenpagesSession(request);
			this.rs = openpagesSession.getRepositoryService();
			this.ms = openpagesSession.getMetaDataService();
			// actorContent list
			actorContent = new HashMap<String, ArrayList<HashMap<Long, Long>>>();

			// user locale
			userLocale = I18NClient.getCurrentUserLocale(request);

			// java Locale
			userLocale.getJavaLocale();
			localeId = userLocale.getLocaleId();
		} catch (Exception e) {
			LoggerFactory.getLogger().error(
					"Exception in INIT" + e.getMessage());

		}

	}

	// Method to get KPI objects list
	public ArrayList<String[]> getKPIList(String resourceId, String daysAgo)
			throws Exception {

		logger.debug(" ENTERING ACTION: " + getClass().getName()
				+ "method: getKPIList");
		// Each report parameter value is wrapped in a one-element String array.
		Map<String, String[]> paramMap = new HashMap<String, String[]>();

		// Get offset days from days ago
		String[] offsets = getOffsets(daysAgo);
		// getOffsets returns monthly, quarterly and annual offsets in that order, hence indexes 0,
		// 1 and 2 below.
		paramMap.put("p_Business Entity ID", new String[] { resourceId });
		logger.debug("p_Business Entity ID " + resourceId);

		// Annual day offset
		paramMap.put("p_AnnuallyDayOffset", new String[] { offsets[2] });
		logger.debug("p_AnnuallyDayOffset " + offsets[2]);

		// Month day offset
		paramMap.put("p_MonthlyDayOffset", new String[] { offsets[0] });
		logger.debug("p_MonthlyDayOffset " + offsets[0]);

		// Quarterly day offset
		paramMap.put("p_QuarterlyDayOffset", new String[] { offsets[1] });
		logger.debug("p_QuarterlyDayOffset " + offsets[1]);

		// These values come from the getOffsets call above, which writes them as a side effect.
		// Because the fields are static, the values are whatever the latest getOffsets call on any
		// instance wrote.
		paramMap.put("p_CurrentMonthMaxDate",
				new String[] { p_CurrentMonthMaxDate });
		logger.debug("p_CurrentMonthMaxDate " + p_CurrentMonthMaxDate);

		paramMap.put("p_CurrentQuarterMaxDate",
				new String[] { p_CurrentQuarterMaxDate });
		logger.debug("p_CurrentQuarterMaxDate " + p_CurrentQuarterMaxDate);

		paramMap.put("p_CurrentYearMaxDate",
				new String[] { p_CurrentYearMaxDate });
		logger.debug("p_CurrentYearMaxDate " + p_CurrentYearMaxDate);

		// Get Cognos report parameter
		cognosReport = request.getParameter("ccReportPath");
		// The report path comes from the ccReportPath request parameter, which is null when the
		// request lacks it.
		logger.debug("cognosReport " + cognosReport);

		// To get back the result of KPI objects
		ArrayList<String[]> reportOutput = CognosUtils.getCognosReportOutput(
				request, cognosReport, paramMap, NUM_COLS);
		// The loop only logs column 0 of each row, which createKPIValues later parses as the KPI
		// resource id. The list is returned unchanged.
		for (Iterator iterator = reportOutput.iterator(); iterator.hasNext();) {
			String[] strings = (String[]) iterator.next();
			logger.debug("strings " + strings[0]);
		}
		logger.debug(" EXITING ACTION: " + getClass().getName()
				+ " method: getKPI===");
		return reportOutput;
	}

	// Method to calculate monthly, quarterly and annual day offsets
	public String[] getOffsets(String daysAgo) {
		// A value that fails StringUtil.isGood leaves daysAgoNum as it was: 0 for a new instance,
		// or the last parsed value on a reused one. A non-numeric string throws
		// NumberFormatException.
		if (StringUtil.isGood(daysAgo)) {
			this.daysAgoNum = Integer.parseInt(daysAgo);
		}
		logger.debug("daysAgo value is  " + daysAgoNum);
		String[] offsets = { getMonthlyOffset(daysAgoNum),
				getQuarterlyOffset(daysAgoNum), getYearlyOffset(daysAgoNum) };
		return offsets;
	}

	// Calculate monthly offset
	private static String getMonthlyOffset(int daysAgoNum) {
		String monthlyOffset;
		// The offset is computed for the date daysAgoNum days before now. Example: the 25th of a
		// 31-day month leaves 6 days, so it returns -6, counted back from the month end. The 10th
		// returns 10.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, -daysAgoNum);

		// current month
		int monthVal = 0;
		int maxDate = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		p_CurrentMonthMaxDate = String.valueOf(maxDate);
		// The <= test means exactly seven days left counts as near the end here. The quarter and
		// year helpers use <, so in that case they return the positive day.
		if ((maxDate - cal.get(Calendar.DAY_OF_MONTH)) <= sevenDaysWindows) {
			monthVal = cal.get(Calendar.DAY_OF_MONTH) - maxDate;

		} else { // current month
			monthVal = cal.get(Calendar.DAY_OF_MONTH);
		}
		monthlyOffset = String.valueOf(monthVal);
		return monthlyOffset;
	}

	// Claculate quarterly offset
	private static String getQuarterlyOffset(int daysAgoNum) {
		String quarterlylyOffset;
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, -daysAgoNum);
		int QuarterVal = 0;

		// The month comes from IndicatorsDateUtil.getQuarterInMonth applied to the zero-based
		// Calendar month. It feeds both the quarter-length lookup and the day-within-quarter
		// lookup.
		int month = IndicatorsDateUtil.getQuarterInMonth(cal.get(Calendar.MONTH));

		// days in the current quarter
		int maxDate = IndicatorsDateUtil.getMaxQuarterDays(month);

		p_CurrentQuarterMaxDate = String.valueOf(maxDate);

		// current day within the quarter
		int currentQuarterDate = IndicatorsDateUtil.getCurrentQuarterDate(cal,
				month);

		// Example: day 88 of a 92-day quarter leaves 4 days, fewer than 7, so it returns -4. Day
		// 85 leaves exactly 7, so it returns 85.
		if ((maxDate - currentQuarterDate) < sevenDaysWindows) {
			QuarterVal = currentQuarterDate - maxDate;
		} else { // current day within the quarter
			QuarterVal = currentQuarterDate;
		}

		quarterlylyOffset = String.valueOf(QuarterVal);
		return quarterlylyOffset;
	}

	// Calculate yearly offset
	private static String getYearlyOffset(int daysAgoNum) {
		String yearlyOffset;
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, -daysAgoNum);
		int yearVal = 0;

		// days in the current year
		int maxDate = cal.getActualMaximum(Calendar.DAY_OF_YEAR);
		// maxDate is 365 or 366 for the year of the shifted date.
		p_CurrentYearMaxDate = String.valueOf(maxDate);
		// Example: 28 December in a 365-day year is day 362, leaving 3 days, so it returns -3.
		if ((maxDate - cal.get(Calendar.DAY_OF_YEAR)) < sevenDaysWindows) {
			// days counted back from the end of the year
			yearVal = cal.get(Calendar.DAY_OF_YEAR) - maxDate;
		} else {
			yearVal = cal.get(Calendar.DAY_OF_YEAR);
		}
		yearlyOffset = String.valueOf(yearVal);
		// yearlyOffset is already a String, so this returns the same text.
		return String.valueOf(yearlyOffset);

	}

	// Method to create KPI Value objects for KPI's
	public HashMap<String, ArrayList<HashMap<Long, Long>>> createKPIValues(
			ArrayList<String[]> temp, String copyFromTo, String daysAgo,
			ArrayList<String> errors) throws Exception {
		Resource resource;
		try {
			for (Iterator iterator = temp.iterator(); iterator.hasNext();) {
				String[] strings = (String[]) iterator.next();
				String resourceId = strings[0];
				logger.debug(" KPI resourceId " + resourceId);

				// The registry is read again for every row, with true passed as the default.
				boolean KPIValueDuplicates = Registry.getBooleanValue(
						"/OpenPages/Solutions/Shared/KPI/KPI Value Creation Utility/Detect Duplicates",
						true);
				if (KPIValueDuplicates) {
					logger.debug(" Registry KPI Detect Duplicates is true, check the duplicate value objects under KPI: "
							+ resourceId);
					// This parse has no inner catch, so a non-numeric id ends all remaining rows
					// through the outer handler.
					ResourceId currentKPIId = new ResourceId(
							Long.parseLong(resourceId));
					// Duplicate check: work out the date on which this KPI's next value is
					// expected, then look for any KPI value under it with that expected collection
					// date. One match is enough to skip the KPI.
					Calendar cal = caculateKPIValueExceptedDate(currentKPIId,
							daysAgo);

					List<Resource> resources = searchSameKPIValues(
							currentKPIId, cal);
					if (resources.size() != 0) {
						logger.debug(" Have the Duplicates KPI values, ignore create KPI values under KPI: "
								+ resourceId);
						continue;
					}
				}

				// create the KPI value objects
				Resource resKPIValue = createKPIValue(resourceId, copyFromTo,
						daysAgo);
				// createKPIValue returns null on any failure instead of throwing, so the KPI is
				// listed in errors and the loop moves on.
				if (resKPIValue == null) {
					errors.add("KPI Value object not created for KPI object : "
							+ resourceId);
					continue;
				}

				// get KPI Object
				resource = rs.getResource(new ResourceId(new Long(resourceId)
						.longValue()));

				// name of the KPI property holding the actor
				String userProperty = request.getParameter("userProperty");
				// Get KPI actor
				String userName = ResourceUtils.getPropertyValue(resource,
						userProperty);

				// The actor is read from the KPI property named by the userProperty request
				// parameter. When it is not found, the new KPI value still exists but is not
				// grouped under any user.
				if (StringUtil.isGood(userName)) {
					logger.debug(" userName " + userName);
					addActorContent(userName, resource.getResourceId().getId(),
							resKPIValue.getResourceId().getId());
				} else {
					errors.add("User property not defined for KPI object : "
							+ StringUtil
									.removeExtension(resource.getName()));
				}
			}
		} catch (Exception e) {
			// Any other exception stops the remaining rows. Values already created stay in
			// actorContent, which is still returned.
			logger.error("EXception here: " + e.getMessage());
			errors.add("KPI Value creation stopped: " + e.getMessage());
			e.printStackTrace();
		}
		logger.debug(" actorContent " + actorContent);
		// actorContent belongs to the instance, so a second call on the same action adds to the
		// results of the first.
		return actorContent;
	}

	// Method to create KPIValue objects
	private Resource createKPIValue(String resourceId, String copyFromTo,
			String daysAgo) throws Exception {
		logger.debug(" Entered method createKPIValue: " + resourceId);
		Resource kpiValue = null;
		// Returns null if the KPI lookup or the creation throws. If createObject returns null, the
		// log call below throws and is caught the same way, so null is returned.
		try {
			Resource parentResource = rs.getResource(new ResourceId(new Long(
					resourceId).longValue()));
			// Common method used to create KPI Value objects
			kpiValue = KPIValueCreationUtil.createObject(parentResource,
					"KeyPerfIndicatorValue", copyFromTo, daysAgo,
					openpagesSession);

			logger.debug(" created object : "
					+ kpiValue.getResourceId().getId());
		} catch (Exception e) {
			logger.error("exception " + e.getMessage());
			e.printStackTrace();
		}

		logger.debug(" Exit method createKPIValue: ");

		return kpiValue;
	}

	/**
	 * Each username maps to a list of single-entry maps from KPI id to new KPI value id. A
	 * repeated username appends to its existing list. The put is needed for a username seen for
	 * the first time, whose list was just built.
	 */
	public void addActorContent(String username, Long kpiResourceId,
			Long kpivResourceId) {
		logger.debug("Entered addActorContent username " + username);
		ArrayList<HashMap<Long, Long>> kpiKpivList = actorContent.get(username);
		if (kpiKpivList == null) {
			kpiKpivList = new ArrayList<HashMap<Long, Long>>();
		}

		HashMap<Long, Long> kpiKpivListValues = new HashMap<Long, Long>();
		kpiKpivListValues.put(kpiResourceId, kpivResourceId);
		kpiKpivList.add(kpiKpivListValues);

		logger.debug("username " + username);
		actorContent.put(username, kpiKpivList);
	}

	/**
	 * Finds KPI value objects under the given KPI, within the first set from getSets, whose
	 * expected collection date falls on the calendar day of cal. Only the year, month and day of
	 * cal are used.
	 */
	private List<Resource> searchSameKPIValues(ResourceId currentKPIId,
			Calendar cal) throws OpenpagesSessionException,
			OpenpagesServiceException, AccessDeniedException, CacheException,
			ContentTypeNotFoundException {
		HierFindResourceOptions options = new HierFindResourceOptions();
		options.setScopeResourceId(currentKPIId);

		@SuppressWarnings("rawtypes")
		ResourceSet set = (ResourceSet) rs.getSets().get(0);
		options.setSetId(set.getSetId());

		ContentTypeId contentTypeId = openpagesSession.getMetaDataService()
				.getContentTypeId("KeyPerfIndicatorValue");

		ContentTypeCriteria criteria = new ContentTypeCriteria(contentTypeId);

		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal1.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		// Clearing the milliseconds makes cal1 exactly midnight. cal2 keeps the current
		// millisecond count, so its bound is 23:59:59 plus up to 999 ms.
		cal1.set(Calendar.MILLISECOND, 0);
		cal2.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH), 23, 59, 59);

		// expected collection date between start and end of that day
		SimpleCondition sc1 = new SimpleCondition(
				SolutionsObjectPropertyUtil.getPropertyTypeId(
						KPI_VALUE_EXPECTED_DATE, openpagesSession
								.getMetaDataService()),
				6, cal1.getTime());
		SimpleCondition sc2 = new SimpleCondition(
				SolutionsObjectPropertyUtil.getPropertyTypeId(
						KPI_VALUE_EXPECTED_DATE, openpagesSession
								.getMetaDataService()),
				4, cal2.getTime());

		criteria.addCondition(sc1);
		criteria.addCondition(sc2);
		criteria.setAndOr(1);
		options.addCriteria(criteria);

		@SuppressWarnings("unchecked")
		List<Resource> resources = rs.findResources(options);

		return resources;
	}

	/**
	 * Computes the next date a value is expected for the KPI from its Frequency and Frequency
	 * Offset Days properties, starting from now minus daysAgo days. A missing or unrecognised
	 * frequency returns that shifted date unchanged. The time of day stays at the current time,
	 * which the search ignores.
	 */
	private Calendar caculateKPIValueExceptedDate(ResourceId currentKPIId,
			String daysAgo) throws Exception {
		Resource primaryResource = rs.getResource(currentKPIId);

		Object frequency = ResourceUtils.getPropertyValue(primaryResource,
				KPI_FREQUENCY);
		Object frequencyOffset = ResourceUtils.getPropertyValue(
				primaryResource, KPI_FREQUENCY_OFFSET_DAYS);
		// A missing offset property leaves freqOffset at -1.
		int freqOffset = -1;
		int daysAgoNum = 0;
		if (frequencyOffset != null) {
			// A non-numeric offset throws NumberFormatException, which reaches the outer handler
			// in createKPIValues.
			freqOffset = Integer.parseInt(frequencyOffset.toString());
		}

		if (StringUtil.isGood(daysAgo)) {
			daysAgoNum = Integer.parseInt(daysAgo);
		}

		String frequencyStr = null;
		if (frequency != null) {
			frequencyStr = frequency.toString();
		}

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, -daysAgoNum);
		if ("Weekly".equals(frequencyStr)) {
			// Weekly: freqOffset is used as a Calendar DAY_OF_WEEK value. Example: offset 2
			// (Monday) on a Wednesday (4): since 4 > 2, the date moves one week ahead and then to
			// Monday.
			logger.debug("frequency weekly today's day : "
					+ cal.get(Calendar.DAY_OF_WEEK));
			// day of week is from 1 to 7
			if (freqOffset % weekDays == 0) {
				// An offset that is a multiple of seven, such as 7, is set within the current week
				// without the look-ahead.
				cal.set(Calendar.DAY_OF_WEEK, freqOffset);
			} else if (cal.get(Calendar.DAY_OF_WEEK) > freqOffset % weekDays) {
				cal.add(Calendar.WEEK_OF_YEAR, 1);
				cal.set(Calendar.DAY_OF_WEEK, freqOffset);
			} else {
				cal.set(Calendar.DAY_OF_WEEK, (freqOffset));
			}
		} else if ("Monthly".equals(frequencyStr)) {
			logger.debug("frequency monthly  : ");
			// Monthly: once the day is past the offset, the date moves to that day of the next
			// month. Example: the 20th with offset 15 becomes the 15th of the next month. In
			// December, setting MONTH to 12 rolls into January of the next year under Calendar's
			// default lenient mode.
			if (cal.get(Calendar.DAY_OF_MONTH) > freqOffset) {
				cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
				cal.set(Calendar.DAY_OF_MONTH, freqOffset);
			} else {
				cal.set(Calendar.DAY_OF_MONTH, freqOffset);
			}
		} else if ("Quarterly".equals(frequencyStr)) {

			int month = IndicatorsDateUtil.getQuarterInMonth(cal
					.get(Calendar.MONTH));
			// Quarterly: the day within the quarter is compared with the offset, but the offset is
			// then applied as a day of the month. Values above the month's length therefore roll
			// into later months under lenient Calendar handling.
			if (IndicatorsDateUtil.getCurrentQuarterDate(cal,
					IndicatorsDateUtil.getQuarterInMonth(cal
							.get(Calendar.MONTH))) > freqOffset) {

				cal.set(Calendar.MONTH,
						IndicatorsDateUtil.getQuarterInMonth(cal
								.get(Calendar.MONTH)) + 3);
				cal.set(Calendar.DAY_OF_MONTH, freqOffset);
			} else {
				cal.set(Calendar.MONTH, month);
				cal.set(Calendar.DAY_OF_MONTH, freqOffset);
			}
		} else if ("Annually".equals(frequencyStr)) {
			// Annually: example offset 100 on day 150 moves to day 100 of the next year. On day 80
			// the date stays in the current year at day 100.
			if (cal.get(Calendar.DAY_OF_YEAR) > freqOffset) {
				cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
				cal.set(Calendar.DAY_OF_YEAR, freqOffset);
			} else {
				cal.set(Calendar.DAY_OF_YEAR, freqOffset);
			}
		}

		return cal;
	}

	/**
	 * Maps each actor username to the KPI/KPI value id pairs created for it. It is filled by
	 * addActorContent and returned from createKPIValues.
	 */
	protected HashMap<String, ArrayList<HashMap<Long, Long>>> actorContent = null;

	// Property defined for create KPIValue, main criteria is expected collection date
	private static final String KPI_VALUE_EXPECTED_DATE = "OPSS-KPIVal.Expected Collection Date";
	/**
	 * The Frequency and Frequency Offset Days property names are read by
	 * caculateKPIValueExceptedDate to derive the expected date.
	 */
	private static final String KPI_FREQUENCY = "OPSS-KPI.Frequency";
	private static final String KPI_FREQUENCY_OFFSET_DAYS = "OPSS-KPI.Frequency Offset Days";

	// Number of days in the current month, quarter and year
	private static String p_CurrentMonthMaxDate = "0";
	/**
	 * These fields are static and written by the static offset helpers, so every instance shares
	 * them and sees the latest values.
	 */
	private static String p_CurrentQuarterMaxDate = "0";
	private static String p_CurrentYearMaxDate = "0";

	// Seven days window default values
	private static final int sevenDaysWindows = 7;
	// week days defined for checking KPI objects
	private static final int weekDays = 7;
}
