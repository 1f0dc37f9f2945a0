package com.prilaro.ext.solutions.common;

import java.util.Calendar;

import org.apache.logging.log4j.Logger;

public class IndicatorsDateUtil {

	private static final Logger logger = LoggerUtilExtended.getLogger("helpers");

	/**
	 * Maps a zero-based Calendar month (0 = January) to the first month of its quarter, for
	 * example 4 gives 3 and 11 gives 9. Any value of 9 or more, or a negative value, falls into
	 * the last branch.
	 */
	public static int getQuarterInMonth(int month) {

		int[] months = { 0, 3, 6, 9 };

		if (month >= 0 && month < 3) {
			return months[0];
		} else if (month >= 3 && month < 6) {
			return months[1];
		} else if (month >= 6 && month < 9) {
			return months[2];
		} else {
			return months[3];
		}
	}

	/**
	 * Sums the day counts of the given month and the two months after it, taking the year from the
	 * current date. For example, month 0 in a non-leap year gives 31 + 28 + 31 = 90.
	 */
	public static int getMaxQuarterDays(int month) {

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DATE, 1); // a day the month may lack (31 May -> April) would roll into the next month
		cal.set(Calendar.MONTH, month);

		int maxDate = 0;
		for (int i = 0; i < 3; i++) {
			maxDate = maxDate + cal.getActualMaximum(Calendar.DATE);
			cal.add(Calendar.MONTH, 1);
		}

		return maxDate;
	}

	/**
	 * Returns the day number within the quarter of the date in cal, where month is the first month
	 * of that quarter. The call moves cal to that first month and then forward, so cal ends on its
	 * original month and day again. An offset outside 0 to 2 returns 0.
	 */
	public static int getCurrentQuarterDate(Calendar cal, int month) {

		int currentMonth = cal.get(Calendar.MONTH);
		int currentDate = cal.get(Calendar.DATE);
		int currentQuarterDate = 0;
		int offset = currentMonth - month;

			cal.set(Calendar.DATE, 1); // a day the first month may lack (31 May -> April) would roll over
			cal.set(Calendar.MONTH, month);

		switch (offset) {
		case 0:
			currentQuarterDate = currentDate;
			break;
		case 1:
			currentQuarterDate = cal.getActualMaximum(Calendar.DATE);
			cal.add(Calendar.MONTH, 1);
			currentQuarterDate = currentQuarterDate + currentDate;
			break;
		case 2:
			currentQuarterDate = cal.getActualMaximum(Calendar.DATE);
			cal.add(Calendar.MONTH, 1);
			currentQuarterDate = currentQuarterDate + cal.getActualMaximum(Calendar.DATE);
			cal.add(Calendar.MONTH, 1);
			currentQuarterDate = currentQuarterDate + currentDate;
			break;
		default:
			logger.debug(" Method getCurrentQuarterDate has error ");
			break;
		}
		cal.set(Calendar.DATE, currentDate);

		return currentQuarterDate;
	}
}
