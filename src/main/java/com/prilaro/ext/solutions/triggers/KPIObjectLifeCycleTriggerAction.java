package com.prilaro.ext.solutions.triggers;

import com.prilaro.apps.service.util.ObjectPropertyUtil;
import com.prilaro.ext.solutions.common.EmailProperty;
import com.prilaro.ext.solutions.common.NotificationUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.EnumType;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.Resource;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * This trigger is used to update the breach status, direction information, and
 * indicator trend of a KPI object.  The breach status of a KPI Data object is
 * calculated from its thresholds, value and direction information.  The fields
 * of a KPI Data object are copied to its KPI when its value date is not older
 * than the current value date of the KPI.  If the breach status of the KPI turns
 * red, notification emails are sent.  Finally, the indicator trend is calculated
 * from the two most recent KPI Data objects.
 */
public class KPIObjectLifeCycleTriggerAction extends
		CopyAssociatedResourceFieldsTriggerAction {

	private static final String ATTR_CURRENT_VALUE_DATE_FIELD = "current.value.date.field";

	private static final String ATTR_BREACH_STATUS_FIELD = "breach.status.field";
	private static final String ATTR_BREACH_STATUS_GREEN_ENUM = "breach.status.green.enum";
	private static final String ATTR_BREACH_STATUS_YELLOW_ENUM = "breach.status.yellow.enum";
	private static final String ATTR_BREACH_STATUS_RED_ENUM = "breach.status.red.enum";
	private static final String ATTR_BREACH_STATUS_NOT_DETERMINED_ENUM = "breach.status.not.determined.enum";

	private static final String ATTR_YELLOW_THRESHOLD_FIELD = "yellow.threshold.field";
	private static final String ATTR_RED_THRESHOLD_FIELD = "red.threshold.field";
	
	private static final String ATTR_VALUE_FIELD = "value.field";
	private static final String ATTR_VALUE_DATE_FIELD = "value.date.field";

	private static final String ATTR_DIRECTION_INFORMATION_FIELD = "direction.information.field";
	private static final String ATTR_DIRECTION_INFORMATION_INCREASE_ENUM = "direction.information.increase.enum";
	private static final String ATTR_DIRECTION_INFORMATION_DECREASE_ENUM = "direction.information.decrease.enum";
	
	private static final String ATTR_INDICATOR_TREND_FIELD = "indicator.trend.field";
	private static final String ATTR_INDICATOR_TREND_BETTER_ENUM = "indicator.trend.better.enum";
	private static final String ATTR_INDICATOR_TREND_WORSE_ENUM = "indicator.trend.worse.enum";
	private static final String ATTR_INDICATOR_TREND_STEADY_ENUM = "indicator.trend.steady.enum";
	
	private static final String ATTR_ASSOCIATED_CONTENT_TYPE = "associated.content.type";
	
	private static final String ATTR_EMAIL_SUBJECT = "email.subject.key";
	private static final String ATTR_EMAIL_CONTENT_KEY = "email.content.key";
	private static final String ATTR_EMAIL_USER_PROPERTY = "email.to.user.field";

	public KPIObjectLifeCycleTriggerAction(OpenpagesSession session,
			Map<String, Object> triggerAttributes) {
		super(session, triggerAttributes);
	}
	
	// After the child has been updated, recalculate its breach status.
	@Override
	protected boolean updateChild(Resource child, Resource parent)
			throws Exception {

		// The child's fields must be copied before the breach status is computed, because the
		// calculation reads the child's own thresholds, value and direction; when the copy reports
		// no update, the status is left as it was.
		if (!super.updateChild(child, parent)) {
			return false;
		} else {
			calculateBreachStatus(child);
		}
		return true;
	}
	
	// Copy the child's fields to the parent if the child is not older, notify
	// when the breach status turns red, and recalculate the indicator trend.
	@Override
	protected boolean updateParent(Resource parent, Resource child)
			throws Exception {
		
		Property breachStatusProp = getPropertyByPathAttribute(
				ATTR_BREACH_STATUS_FIELD, parent);
		EnumType breachStatusEnumType = breachStatusProp.getPropertyType().getEnumType();
		Integer red = ObjectPropertyUtil.findEnumValue(
				getGoodActionAttribute(ATTR_BREACH_STATUS_RED_ENUM),
				breachStatusEnumType);
		// This is captured before the copy so the red transition can be detected afterwards;
		// breachStatusProp is the same Property object, so re-reading it below sees whatever
		// super.updateParent wrote.
		Integer breachStatusOriginal = (Integer) breachStatusProp.getValue();

		// Get the current value and last value date options.
		Property parentValueDateProp = getPropertyByPathAttribute(
				ATTR_CURRENT_VALUE_DATE_FIELD, parent);
		Property childValueDateProp = getPropertyByPathAttribute(
				ATTR_VALUE_DATE_FIELD, child);

		if (childValueDateProp.getValue() != null) {
			Date childValueDate = (Date) childValueDateProp.getValue();
			// A child whose value date equals the parent's current date still overwrites the
			// parent (>= 0), so re-saving the latest data object refreshes the KPI; a child
			// without a value date never copies.
			if (parentValueDateProp.getValue() == null
					|| childValueDate.compareTo(((Date) parentValueDateProp
							.getValue())) >= 0) {
				super.updateParent(parent, child);
			}
		}
		
		Integer breachStatusUpdated = (Integer) breachStatusProp.getValue();
		// Emails go out only on a transition into red, not while the KPI stays red.
		if (!red.equals(breachStatusOriginal)
				&& red.equals(breachStatusUpdated)) {
			NotificationUtil notificationUtil = new NotificationUtil(
					getOpenpagesSession());
			
			Map<String, ArrayList<Map<String, Resource>>> actorContent = notificationUtil
					.createActorContent(parent,
							getGoodActionAttribute(ATTR_EMAIL_USER_PROPERTY),
							getGoodActionAttribute(ATTR_ASSOCIATED_CONTENT_TYPE));

			ArrayList<EmailProperty> emailProps = notificationUtil
					.createEmailPropsForEmail(actorContent,
							getGoodActionAttribute(ATTR_EMAIL_CONTENT_KEY),
							getGoodActionAttribute(ATTR_EMAIL_SUBJECT));
			notificationUtil.sendEmails(emailProps);			
		}

		// Get the two most recent children of the indicator.
		Resource[] recentChildren = findRecentChildValues(parent,
				child.getContentTypeId(), ATTR_VALUE_DATE_FIELD,
				ATTR_VALUE_FIELD, 2);
		// The trend needs two data objects; with zero or one, the existing trend field is left
		// untouched rather than cleared.
		if (recentChildren.length > 1) {
			calculateIndicatorTrend(parent, recentChildren[0],
					recentChildren[1]);
		}

		return true;
	}

	/**
	 * Calculates the Breach Status from the KPI's yellow and red thresholds,
	 * the direction information of the KPI, and the value of the KPI.  If the 
	 * KPI has no direction information filled in, it will look at the yellow
	 * and red thresholds to fill in that field.  The breach status enum 
	 * will be one of four choices, Green, Yellow, Red, and Not Determined.
	 * Green would signal that the indicator is not breaching any thresholds,
	 * Yellow would say that the indicator is somewhere between the yellow and
	 * the red threshold, Red would say that the indicator is breaching the red
	 * threshold, and Not Determined would say that the breach status could 
	 * not be determined.
	 * 
	 * @param resource
	 * @throws Exception
	 */
	private void calculateBreachStatus(Resource resource) throws Exception {
		
		// Get the breach status options
		Property breachStatusProp = getPropertyByPathAttribute(
				ATTR_BREACH_STATUS_FIELD, resource);
		EnumType breachStatusEnumType = breachStatusProp.getPropertyType().getEnumType();
		Integer green = ObjectPropertyUtil.findEnumValue(
				getGoodActionAttribute(ATTR_BREACH_STATUS_GREEN_ENUM),
				breachStatusEnumType);
		Integer yellow = ObjectPropertyUtil.findEnumValue(
				getGoodActionAttribute(ATTR_BREACH_STATUS_YELLOW_ENUM),
				breachStatusEnumType);
		Integer red = ObjectPropertyUtil.findEnumValue(
				getGoodActionAttribute(ATTR_BREACH_STATUS_RED_ENUM),
				breachStatusEnumType);
		Integer notDetermined = ObjectPropertyUtil.findEnumValue(
				getGoodActionAttribute(ATTR_BREACH_STATUS_NOT_DETERMINED_ENUM),
				breachStatusEnumType);

		// Get the yellow and red thresholds of the indicator.
		Property yellowThresholdProp = getPropertyByPathAttribute(
				ATTR_YELLOW_THRESHOLD_FIELD, resource);
		Property redThresholdProp = getPropertyByPathAttribute(
				ATTR_RED_THRESHOLD_FIELD, resource);
		// With neither threshold set the breach status is left unchanged, not set to Not
		// Determined.
		if (yellowThresholdProp.getValue() == null
				&& redThresholdProp.getValue() == null) {
			return;
		}

		Double yellowThreshold = null;
		if (yellowThresholdProp.getValue() != null) {
			yellowThreshold = (Double) yellowThresholdProp
					.getValue();
		}
		Double redThreshold = null;
		if (redThresholdProp.getValue() != null) {
			redThreshold = (Double) redThresholdProp.getValue();
		}

		// Get the value of the indicator.
		Property valueProp = getPropertyByPathAttribute(
				ATTR_VALUE_FIELD, resource);
		// A missing value likewise leaves the previous breach status in place.
		if (valueProp.getValue() == null) {
			return;
		}
		Double value = (Double) valueProp.getValue();

		// Get the Direction Information of the indicator.
		Property directionInformationProp = getPropertyByPathAttribute(
				ATTR_DIRECTION_INFORMATION_FIELD, resource);
		EnumType directionInformationEnumType = directionInformationProp.getPropertyType().getEnumType();
		Integer directionInformationIncreaseEnum = ObjectPropertyUtil.findEnumValue(
				getGoodActionAttribute(ATTR_DIRECTION_INFORMATION_INCREASE_ENUM),
				directionInformationEnumType);
		Integer directionInformationDecreaseEnum = ObjectPropertyUtil.findEnumValue(
				getGoodActionAttribute(ATTR_DIRECTION_INFORMATION_DECREASE_ENUM),
				directionInformationEnumType);
		// The direction comes from the stored enum when set, otherwise it is inferred from the
		// thresholds, which requires both of them; see getDirectionInformation.
		Integer directionInformation = getDirectionInformation(directionInformationProp, yellowThreshold, redThreshold);

		// If there was no direction information found, then there is nothing
		// more to do.
		if (directionInformation == null) {
			return;
		}
		// If nothing is filled in in the direction information, then we want
		// to make sure that we fill in that value.
		if (directionInformationProp.getValue() == null) {
			// The inferred direction is written back only when the field was empty, so a stored
			// direction is never overwritten here.
			directionInformationProp.setValue(directionInformation);
		}

		Integer breachStatus = null;
		// If only one threshold is filled in, or both thresholds are equal
		if (yellowThreshold == null || redThreshold == null || yellowThreshold.compareTo(redThreshold) == 0) {
			// When both are set and equal, taking yellow is the same as taking red.
			Double threshold = (yellowThreshold == null) ? redThreshold : yellowThreshold;
			if (directionInformation.equals(directionInformationIncreaseEnum)) {
				if (value.compareTo(threshold) < 0) {
					breachStatus = green;
				} else if (value.compareTo(threshold) >= 0) {
					breachStatus = red;
				}
			} else if (directionInformation.equals(directionInformationDecreaseEnum)) {
				if (value.compareTo(threshold) > 0) {
					breachStatus = green;
				} else if (value.compareTo(threshold) <= 0) {
					breachStatus = red;
				}
			}
		// If both the yellow and red threshold are filled in and differ
		} else {
			if (directionInformation.equals(directionInformationIncreaseEnum)) {
				// For an increasing KPI red must lie above yellow; reversed thresholds cannot be
				// ranked and yield Not Determined. Example: yellow 5, red 10 gives value 4 green,
				// 7 yellow, 10 red.
				if (yellowThreshold.compareTo(redThreshold) > 0) {
					breachStatus = notDetermined;
				} else if (value.compareTo(yellowThreshold) < 0) {
					breachStatus = green;
				} else if (yellowThreshold.compareTo(value) <= 0
						&& value.compareTo(redThreshold) < 0) {
					breachStatus = yellow;
				} else if (value.compareTo(redThreshold) >= 0) {
					breachStatus = red;
				}
			} else if (directionInformation.equals(directionInformationDecreaseEnum)) {
				// Mirror of the increasing case: red must lie below yellow. Example: yellow 10,
				// red 5 gives value 11 green, 7 yellow, 5 red.
				if (yellowThreshold.compareTo(redThreshold) < 0) {
					breachStatus = notDetermined;
				} else if (value.compareTo(yellowThreshold) > 0) {
					breachStatus = green;
				} else if (redThreshold.compareTo(value) < 0
						&& value.compareTo(yellowThreshold) <= 0) {
					breachStatus = yellow;
				} else if (value.compareTo(redThreshold) <= 0) {
					breachStatus = red;
				}
			}
		}
		// When no branch matched, the stored status is kept rather than cleared.
		if (breachStatus != null) {
			breachStatusProp.setValue(breachStatus);
		}
	}

	/**
	 * Calculate the Indicator Trend from two KPI Data objects.  If the yellow
	 * and red thresholds have not changed, the values of the two objects are
	 * compared using the direction information of the more recent one: equal
	 * values mean the KPI is steady, otherwise the trend is better or worse
	 * depending on the direction information.  If the thresholds have changed,
	 * the breach statuses of the two objects are compared instead.
	 * 
	 * @param parent	KPI object
	 * @param currentChild	Current (More Recent) KPI Data object
	 * @param previousChild	Previous (Older) KPI Data object
	 * @throws Exception
	 */
	private void calculateIndicatorTrend(Resource parent,
			Resource currentChild, Resource previousChild) throws Exception {

		// Get the options for indicator trends.
		Property indicatorTrendProp = getPropertyByPathAttribute(
				ATTR_INDICATOR_TREND_FIELD, parent);
		EnumType indicatorTrendEnumType = indicatorTrendProp.getPropertyType().getEnumType();
		Integer indicatorTrendBetterEnum = ObjectPropertyUtil.findEnumValue(
				getGoodActionAttribute(ATTR_INDICATOR_TREND_BETTER_ENUM),
				indicatorTrendEnumType);
		Integer indicatorTrendWorseEnum = ObjectPropertyUtil.findEnumValue(
				getGoodActionAttribute(ATTR_INDICATOR_TREND_WORSE_ENUM),
				indicatorTrendEnumType);
		Integer indicatorTrendSteadyEnum = ObjectPropertyUtil.findEnumValue(
				getGoodActionAttribute(ATTR_INDICATOR_TREND_STEADY_ENUM),
				indicatorTrendEnumType);
		
		// Determine if the thresholds have stayed the same or not
		Property currentYellowThresholdProp = getPropertyByPathAttribute(
				ATTR_YELLOW_THRESHOLD_FIELD, currentChild);
		Property currentRedThresholdProp = getPropertyByPathAttribute(
				ATTR_RED_THRESHOLD_FIELD, currentChild);
		Property previousYellowThresholdProp = getPropertyByPathAttribute(
				ATTR_YELLOW_THRESHOLD_FIELD, previousChild);
		Property previousRedThresholdProp = getPropertyByPathAttribute(
				ATTR_RED_THRESHOLD_FIELD, previousChild);
		// Two thresholds count as unchanged when both are empty or both hold equal numbers; one
		// empty and one set counts as a change.
		boolean noChangeYellow = (
				(currentYellowThresholdProp.getValue() == null && previousYellowThresholdProp.getValue() == null) ||
				(currentYellowThresholdProp.getValue() != null && previousYellowThresholdProp.getValue() != null &&
				((Double) currentYellowThresholdProp.getValue()).compareTo((Double) previousYellowThresholdProp.getValue()) == 0));
		boolean noChangeRed = (
				(currentRedThresholdProp.getValue() == null && previousRedThresholdProp.getValue() == null) ||
				(currentRedThresholdProp.getValue() != null && previousRedThresholdProp.getValue() != null &&
				((Double) currentRedThresholdProp.getValue()).compareTo((Double) previousRedThresholdProp.getValue()) == 0));

		Integer trend = null;
		// If the thresholds are the same
		if (noChangeYellow && noChangeRed) {
			Property currentDirectionInformationProp = getPropertyByPathAttribute(
					ATTR_DIRECTION_INFORMATION_FIELD, currentChild);
			EnumType directionInformationEnumType = currentDirectionInformationProp.getPropertyType().getEnumType();
			Integer directionInformationIncreaseEnum = ObjectPropertyUtil.findEnumValue(
					getGoodActionAttribute(ATTR_DIRECTION_INFORMATION_INCREASE_ENUM),
					directionInformationEnumType);
			Integer directionInformationDecreaseEnum = ObjectPropertyUtil.findEnumValue(
					getGoodActionAttribute(ATTR_DIRECTION_INFORMATION_DECREASE_ENUM),
					directionInformationEnumType);
			// Only the current data object's direction is used; the previous object's direction
			// plays no part.
			Integer currentDirectionInformation = getDirectionInformation(
					currentDirectionInformationProp, 
					(currentYellowThresholdProp.getValue() == null) ? null : (Double) currentYellowThresholdProp.getValue(), 
					(currentRedThresholdProp.getValue() == null) ? null : (Double) currentRedThresholdProp.getValue());

			// If there is no change in the threshold, then we need to see if the
			// value has increased or decreased.
			if (currentDirectionInformation != null) {
				Property currentValueProp = getPropertyByPathAttribute(
						ATTR_VALUE_FIELD, currentChild);
				Property previousValueProp = getPropertyByPathAttribute(
						ATTR_VALUE_FIELD, previousChild);
				if (currentValueProp.getValue() != null
						&& previousValueProp.getValue() != null) {
					Double currentValue = (Double) currentValueProp
							.getValue();
					Double previousValue = (Double) previousValueProp
							.getValue();

					// If the previous values are the same, then this value must be steady.
					if (currentValue.compareTo(previousValue) == 0) {
						trend = indicatorTrendSteadyEnum;
					} else {
						// If the current value is lower
						if (currentValue.compareTo(previousValue) < 0) {
							if (currentDirectionInformation.compareTo(directionInformationIncreaseEnum) == 0) {
								trend = indicatorTrendBetterEnum;
							} else if (currentDirectionInformation
									.compareTo(directionInformationDecreaseEnum) == 0) {
								trend = indicatorTrendWorseEnum;
							}
						} else if (currentValue.compareTo(previousValue) > 0) {
							if (currentDirectionInformation.compareTo(directionInformationIncreaseEnum) == 0) {
								trend = indicatorTrendWorseEnum;
							} else if (currentDirectionInformation
									.compareTo(directionInformationDecreaseEnum) == 0) {
								trend = indicatorTrendBetterEnum;
							}
						}
					}
				}
			}
		} else {
			Property currentBreachStatusProp = getPropertyByPathAttribute(
					ATTR_BREACH_STATUS_FIELD, currentChild);
			Property previousBreachStatusProp = getPropertyByPathAttribute(
					ATTR_BREACH_STATUS_FIELD, previousChild);
			// If either status is missing, trend stays null and the field is cleared below.
			if (currentBreachStatusProp.getValue() != null && previousBreachStatusProp.getValue() != null) {
				Integer currentBreachStatus = ((Integer)currentBreachStatusProp.getValue());
				Integer previousBreachStatus = ((Integer)previousBreachStatusProp.getValue());
				EnumType breachStatusEnumType = currentBreachStatusProp.getPropertyType().getEnumType();
				
				// If the current breach status equals the previous breach status, then there must be no
				// change, but it could also be a Not Determined.
				if (currentBreachStatus.compareTo(previousBreachStatus) == 0) {
					Integer notDetermined = ObjectPropertyUtil.findEnumValue(
							getGoodActionAttribute(ATTR_BREACH_STATUS_NOT_DETERMINED_ENUM),
							breachStatusEnumType);
					// Two Not Determined statuses give no trend rather than steady.
					if (currentBreachStatus.compareTo(notDetermined) != 0) {
						trend = indicatorTrendSteadyEnum;
					}
				} else {					
					Integer green = ObjectPropertyUtil.findEnumValue(
							getGoodActionAttribute(ATTR_BREACH_STATUS_GREEN_ENUM),
							breachStatusEnumType);
					Integer yellow = ObjectPropertyUtil.findEnumValue(
							getGoodActionAttribute(ATTR_BREACH_STATUS_YELLOW_ENUM),
							breachStatusEnumType);
					Integer red = ObjectPropertyUtil.findEnumValue(
							getGoodActionAttribute(ATTR_BREACH_STATUS_RED_ENUM),
							breachStatusEnumType);
					// If the current breach status is red, then the situation must have gotten worse.
					if (currentBreachStatus.compareTo(red) == 0) {
						if (previousBreachStatus.compareTo(yellow) == 0 ||
								previousBreachStatus.compareTo(green) == 0) {
							trend = indicatorTrendWorseEnum;
						}
					// If the current breach status is yellow, then if the previous is green, the situation
					// has gotten worse, but if the previous is red, the situation has gotten better.
					} else if (currentBreachStatus.compareTo(yellow) == 0) {
						if (previousBreachStatus.compareTo(green) == 0) {
							trend = indicatorTrendWorseEnum;
						} else if (previousBreachStatus.compareTo(red) == 0) {
							trend = indicatorTrendBetterEnum;
						}
					// If the current breach status in green, then it has gotten better unless if the previous
					// is not determined. 
					} else if (currentBreachStatus.compareTo(green) == 0) {
						if (previousBreachStatus.compareTo(yellow) == 0 ||
								previousBreachStatus.compareTo(red) == 0) {
							trend = indicatorTrendBetterEnum;
						}
					}
				}
			}
		}
		// This always writes, so a null trend clears any earlier value on the KPI.
		indicatorTrendProp.setValue(trend);
	}
	
	/**
	 * Returns the increase or decrease enum value, or null when the stored direction is neither,
	 * or when it is empty and either threshold is missing.
	 */
	private Integer getDirectionInformation(Property directionInformationProp, Double yellowThreshold, Double redThreshold) throws Exception {
		EnumType directionInformationEnumType = directionInformationProp.getPropertyType().getEnumType();
		Integer directionInformationIncreaseEnum = ObjectPropertyUtil.findEnumValue(
				getGoodActionAttribute(ATTR_DIRECTION_INFORMATION_INCREASE_ENUM),
				directionInformationEnumType);
		Integer directionInformationDecreaseEnum = ObjectPropertyUtil.findEnumValue(
				getGoodActionAttribute(ATTR_DIRECTION_INFORMATION_DECREASE_ENUM),
				directionInformationEnumType);
		
		if (directionInformationProp.getValue() == null) {
			if (yellowThreshold == null || redThreshold == null) {
				return null;
			} else if (redThreshold.compareTo(yellowThreshold) > 0) {
				return directionInformationIncreaseEnum;
			} else {
				return directionInformationDecreaseEnum;
			}
		} else {
			Integer directionInformation = (Integer) directionInformationProp.getValue();
			if (directionInformation.compareTo(directionInformationIncreaseEnum) == 0) {
				return directionInformationIncreaseEnum;
			} else if (directionInformation.compareTo(directionInformationDecreaseEnum) == 0) {
				return directionInformationDecreaseEnum;
			} 
		}
		return null;
	}
}
