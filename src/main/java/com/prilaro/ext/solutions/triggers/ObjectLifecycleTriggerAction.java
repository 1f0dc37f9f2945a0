/*
 * Extends the inherited field-copying trigger action with threshold rules for numeric indicator
 * values. After the inherited child update succeeds, the child's value is graded against yellow
 * and red thresholds, and the resulting breach status enum is written on the child. On a parent
 * update, the inherited copy runs only when the child's value date is not older than the parent's
 * current value date. The two most recent children of the same content type are then compared, and
 * a better, worse or steady trend is written onto the parent. Field paths and enum value names all
 * come from trigger action attributes. The direction (increase or decrease) is read from a field
 * or, if that field is empty, derived from the thresholds by getDirectionInformation.
 */
package com.prilaro.ext.solutions.triggers;

import com.prilaro.apps.service.util.ObjectPropertyUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.EnumType;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.Resource;

import java.util.Date;
import java.util.Map;

public class ObjectLifecycleTriggerAction extends CopyAssociatedResourceFieldsTriggerAction {

	/**
	 * Keys of trigger action attributes. The *_FIELD keys are property paths passed to
	 * getPropertyByPathAttribute. The *_ENUM keys name enum values that
	 * ObjectPropertyUtil.findEnumValue looks up in the enum type of the matching field.
	 */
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

	public ObjectLifecycleTriggerAction(OpenpagesSession session, Map<String, Object> triggerAttributes) {
		super(session, triggerAttributes);
	}

	/**
	 * Breach status is graded only after the inherited update returns true. A false from it is
	 * passed straight back, and the child is left ungraded.
	 */
	@Override
	protected boolean updateChild(Resource child, Resource parent) throws Exception {
		if (!super.updateChild(child, parent)) {
			return false;
		}
		// Calculate the breach status (green, yellow, red or not determined).
		calculateBreachStatus(child);

		return true;
	}

	/**
	 * Always returns true, whether or not the inherited copy ran. The trend step runs even when
	 * the date check skips the copy.
	 */
	@Override
	protected boolean updateParent(Resource parent, Resource child) throws Exception {
		// If there is a date set and if the date being updated is newer than the date
		// on the parent, update the parent
		Property parentValueDateProp = getPropertyByPathAttribute(ATTR_CURRENT_VALUE_DATE_FIELD, parent);
		Property childValueDateProp = getPropertyByPathAttribute(ATTR_VALUE_DATE_FIELD, child);

		// A child with no value date never triggers the copy. The test uses compareTo >= 0, so a
		// child dated at the same instant as the parent's current value date still runs the copy,
		// as does any child when the parent has no date yet.
		if (childValueDateProp.getValue() != null) {
			Date childValueDate = (Date) childValueDateProp.getValue();
			if (parentValueDateProp.getValue() == null || childValueDate.compareTo((Date) parentValueDateProp.getValue()) >= 0) {
				// The boolean returned by the inherited update is ignored here.
				super.updateParent(parent, child);
			}
		}

		// Get the two latest KRI instances from the object
		Resource[] recentChildren = findRecentChildValues(parent, child.getContentTypeId(), ATTR_VALUE_DATE_FIELD, ATTR_VALUE_FIELD, 2);

		// Calculate the indicator trend if there are at least two sub-objects.
		if (recentChildren.length > 1) {
			// The first element is passed as the current child and the second as the previous one,
			// so the trend depends on that order from findRecentChildValues. With fewer than two
			// children, the parent's trend field is not touched.
			calculateIndicatorTrend(parent, recentChildren[0], recentChildren[1]);
		}

		return true;
	}

	/**
	 * Writes a breach status enum on the resource from its value, thresholds and direction. It
	 * returns early, leaving the stored status unchanged, when both thresholds are empty, the
	 * value is empty or no direction can be found. As a side effect, it fills an empty direction
	 * field with a derived direction.
	 */
	private void calculateBreachStatus(Resource resource) throws Exception {
		Property property;

		// Only calculate the breach status if all the fields are available
		Property breachStatusProp = getPropertyByPathAttribute(ATTR_BREACH_STATUS_FIELD, resource);
		EnumType breachStatusEnumType = breachStatusProp.getPropertyType().getEnumType();
		Integer green = ObjectPropertyUtil.findEnumValue(getGoodActionAttribute(ATTR_BREACH_STATUS_GREEN_ENUM), breachStatusEnumType);
		Integer yellow = ObjectPropertyUtil.findEnumValue(getGoodActionAttribute(ATTR_BREACH_STATUS_YELLOW_ENUM), breachStatusEnumType);
		Integer red = ObjectPropertyUtil.findEnumValue(getGoodActionAttribute(ATTR_BREACH_STATUS_RED_ENUM), breachStatusEnumType);
		Integer notDetermined = ObjectPropertyUtil.findEnumValue(getGoodActionAttribute(ATTR_BREACH_STATUS_NOT_DETERMINED_ENUM), breachStatusEnumType);

		Property yellowThresholdProp = getPropertyByPathAttribute(ATTR_YELLOW_THRESHOLD_FIELD, resource);
		Property redThresholdProp = getPropertyByPathAttribute(ATTR_RED_THRESHOLD_FIELD, resource);

		// With no threshold at all, nothing can be graded, so the existing breach status is kept.
		if (yellowThresholdProp.getValue() == null && redThresholdProp.getValue() == null) {
			return;
		}

		Double yellowThreshold = null;
		if (yellowThresholdProp.getValue() != null) {
			yellowThreshold = (Double) yellowThresholdProp.getValue();
		}

		Double redThreshold = null;
		if (redThresholdProp.getValue() != null) {
			redThreshold = (Double) redThresholdProp.getValue();
		}

		property = getPropertyByPathAttribute(ATTR_VALUE_FIELD, resource);
		if (property.getValue() == null) {
			return;
		}
		Double value = (Double) property.getValue();

		Property directionInformationProp = getPropertyByPathAttribute(ATTR_DIRECTION_INFORMATION_FIELD, resource);
		EnumType directionInformationEnumType = directionInformationProp.getPropertyType().getEnumType();
		Integer directionInformationIncreaseEnum = ObjectPropertyUtil.findEnumValue(getGoodActionAttribute(ATTR_DIRECTION_INFORMATION_INCREASE_ENUM), directionInformationEnumType);
		Integer directionInformationDecreaseEnum = ObjectPropertyUtil.findEnumValue(getGoodActionAttribute(ATTR_DIRECTION_INFORMATION_DECREASE_ENUM), directionInformationEnumType);
		// Yields the stored direction, or one derived from two distinct thresholds. Several cases
		// give null and end the calculation: an empty field with only one threshold, an empty
		// field with equal thresholds, or a stored value matching neither configured enum.
		Integer directionInformation = getDirectionInformation(directionInformationProp, yellowThreshold, redThreshold);
		if (directionInformation == null) {
			return;
		} else {
			if (directionInformationProp.getValue() == null) {
				// Only an empty direction field is filled; a stored direction is never overwritten
				// here.
				directionInformationProp.setValue(directionInformation);
			}
		}

		Integer breachStatus = null;
		// If both are set, and they are equal, take one of them for the further
		// calculation
		if (yellowThreshold != null && redThreshold != null && yellowThreshold.compareTo(redThreshold) != 0) {
			if (directionInformation.equals(directionInformationIncreaseEnum)) {
				if (yellowThreshold.compareTo(redThreshold) > 0) {
					breachStatus = notDetermined;
				} else if (value.compareTo(yellowThreshold) < 0) {
					breachStatus = green;
				} else if (yellowThreshold.compareTo(value) <= 0 && value.compareTo(redThreshold) < 0) {
					breachStatus = yellow;
				} else if (value.compareTo(redThreshold) >= 0) {
					breachStatus = red;
				}
			} else if (directionInformation.equals(directionInformationDecreaseEnum)) {
				if (yellowThreshold.compareTo(redThreshold) < 0) {
					breachStatus = notDetermined;
				} else if (value.compareTo(yellowThreshold) > 0) {
					breachStatus = green;
				} else if (redThreshold.compareTo(value) < 0 && value.compareTo(yellowThreshold) <= 0) {
					breachStatus = yellow;
				} else if (value.compareTo(redThreshold) <= 0) {
					breachStatus = red;
				}
			}
		} else {
			// Reached with one threshold empty or both equal; the yellow threshold is used when
			// set. Only green or red can result. For example, with increase and threshold 50,
			// value 49 gives green and 50 gives red. With decrease and threshold 50, 51 gives
			// green and 50 gives red.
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
		}

		// Null when no branch chose a status; the stored status is then left as it was.
		if (breachStatus != null) {
			breachStatusProp.setValue(breachStatus);
		}

	}

	/**
	 * Compares the current and previous child and writes the result to the parent's trend field.
	 * When both children carry the same yellow and red thresholds, their raw values are compared
	 * using the current child's direction. Otherwise the breach statuses already stored on the two
	 * children are compared.
	 */
	private void calculateIndicatorTrend(Resource parent, Resource currentChild, Resource previousChild) throws Exception {
		Property indicatorTrendProp = getPropertyByPathAttribute(ATTR_INDICATOR_TREND_FIELD, parent);
		EnumType indicatorTrendEnumType = indicatorTrendProp.getPropertyType().getEnumType();
		Integer indicatorTrendBetterEnum = ObjectPropertyUtil.findEnumValue(getGoodActionAttribute(ATTR_INDICATOR_TREND_BETTER_ENUM), indicatorTrendEnumType);
		Integer indicatorTrendWorseEnum = ObjectPropertyUtil.findEnumValue(getGoodActionAttribute(ATTR_INDICATOR_TREND_WORSE_ENUM), indicatorTrendEnumType);
		Integer indicatorTrendSteadyEnum = ObjectPropertyUtil.findEnumValue(getGoodActionAttribute(ATTR_INDICATOR_TREND_STEADY_ENUM), indicatorTrendEnumType);

		// If the thresholds of both children have not changed, the trend is based on the values.
		// Otherwise the trend is based on the change of the breach status.
		Integer trend = null;
		Boolean noChangeInThreshold = null;

		Property currentYellowThresholdProp = getPropertyByPathAttribute(ATTR_YELLOW_THRESHOLD_FIELD, currentChild);
		Property currentRedThresholdProp = getPropertyByPathAttribute(ATTR_RED_THRESHOLD_FIELD, currentChild);
		Property previousYellowThresholdProp = getPropertyByPathAttribute(ATTR_YELLOW_THRESHOLD_FIELD, previousChild);
		Property previousRedThresholdProp = getPropertyByPathAttribute(ATTR_RED_THRESHOLD_FIELD, previousChild);

		// A threshold counts as unchanged when it is empty on both children, or set on both with
		// values where compareTo gives 0. Empty on one side only counts as a change.
		boolean noChangeYellow = ((currentYellowThresholdProp.getValue() == null && previousYellowThresholdProp.getValue() == null) || (currentYellowThresholdProp
				.getValue() != null && previousYellowThresholdProp.getValue() != null && ((Double) currentYellowThresholdProp.getValue()).compareTo((Double) previousYellowThresholdProp.getValue()) == 0));

		boolean noChangeRed = ((currentRedThresholdProp.getValue() == null && previousRedThresholdProp.getValue() == null) || (currentRedThresholdProp.getValue() != null
				&& previousRedThresholdProp.getValue() != null && ((Double) currentRedThresholdProp.getValue()).compareTo((Double) previousRedThresholdProp.getValue()) == 0));

		if (noChangeYellow && noChangeRed) {
			noChangeInThreshold = true;
		} else {
			noChangeInThreshold = false;
		}

		if (noChangeInThreshold) {
			Property currentDirectionInformationProp = getPropertyByPathAttribute(ATTR_DIRECTION_INFORMATION_FIELD, currentChild);
			EnumType directionInformationEnumType = currentDirectionInformationProp.getPropertyType().getEnumType();
			Integer directionInformationIncreaseEnum = ObjectPropertyUtil.findEnumValue(getGoodActionAttribute(ATTR_DIRECTION_INFORMATION_INCREASE_ENUM), directionInformationEnumType);
			Integer directionInformationDecreaseEnum = ObjectPropertyUtil.findEnumValue(getGoodActionAttribute(ATTR_DIRECTION_INFORMATION_DECREASE_ENUM), directionInformationEnumType);
			// Direction comes from the current child only. Unlike calculateBreachStatus, a
			// direction derived here is not written back to the field.
			Integer currentDirectionInformation = getDirectionInformation(currentDirectionInformationProp, (currentYellowThresholdProp.getValue() == null) ? null
					: (Double) currentYellowThresholdProp.getValue(), (currentRedThresholdProp.getValue() == null) ? null : (Double) currentRedThresholdProp.getValue());
			if (currentDirectionInformation != null) {
				Property currentValueProp = getPropertyByPathAttribute(ATTR_VALUE_FIELD, currentChild);
				Property previousValueProp = getPropertyByPathAttribute(ATTR_VALUE_FIELD, previousChild);
				if (currentValueProp.getValue() != null && previousValueProp.getValue() != null) {
					Double currentValue = (Double) currentValueProp.getValue();
					Double previousValue = (Double) previousValueProp.getValue();
					// For increase, a lower value is better; for decrease, a higher value is
					// better. Example with increase: previous 12 and current 8 gives better,
					// previous 8 and current 12 gives worse, and 8 and 8 gives steady whatever the
					// direction. Either value being empty, or no direction, leaves the trend null.
					if (currentValue.compareTo(previousValue) == 0) {
						trend = indicatorTrendSteadyEnum;
					} else if (currentValue.compareTo(previousValue) < 0) {
						if (currentDirectionInformation.compareTo(directionInformationIncreaseEnum) == 0) {
							trend = indicatorTrendBetterEnum;
						} else if (currentDirectionInformation.compareTo(directionInformationDecreaseEnum) == 0) {
							trend = indicatorTrendWorseEnum;
						}
					} else if (currentValue.compareTo(previousValue) > 0) {
						if (currentDirectionInformation.compareTo(directionInformationIncreaseEnum) == 0) {
							trend = indicatorTrendWorseEnum;
						} else if (currentDirectionInformation.compareTo(directionInformationDecreaseEnum) == 0) {
							trend = indicatorTrendBetterEnum;
						}
					}
				}
			}
		} else {
			Property currentBreachStatusProp;
			currentBreachStatusProp = getPropertyByPathAttribute(ATTR_BREACH_STATUS_FIELD, currentChild);
			Property previousBreachStatusProp = getPropertyByPathAttribute(ATTR_BREACH_STATUS_FIELD, previousChild);
			// Statuses are read as stored and not recalculated here. An empty status on either
			// child leaves the trend null.
			if (currentBreachStatusProp.getValue() != null && previousBreachStatusProp.getValue() != null) {
				Integer currentBreachStatus = (Integer) currentBreachStatusProp.getValue();
				Integer previousBreachStatus = (Integer) previousBreachStatusProp.getValue();

				EnumType breachStatusEnumType = currentBreachStatusProp.getPropertyType().getEnumType();
				if (currentBreachStatus.compareTo(previousBreachStatus) == 0) {
					Integer notDetermined = ObjectPropertyUtil.findEnumValue(getGoodActionAttribute(ATTR_BREACH_STATUS_NOT_DETERMINED_ENUM), breachStatusEnumType);
					// Two matching not determined statuses give no trend rather than steady.
					if (currentBreachStatus.compareTo(notDetermined) != 0) {
						trend = indicatorTrendSteadyEnum;
					}
				} else {
					Integer green = ObjectPropertyUtil.findEnumValue(getGoodActionAttribute(ATTR_BREACH_STATUS_GREEN_ENUM), breachStatusEnumType);
					Integer yellow = ObjectPropertyUtil.findEnumValue(getGoodActionAttribute(ATTR_BREACH_STATUS_YELLOW_ENUM), breachStatusEnumType);
					Integer red = ObjectPropertyUtil.findEnumValue(getGoodActionAttribute(ATTR_BREACH_STATUS_RED_ENUM), breachStatusEnumType);

					// Green, yellow and red are ranked in that order: moving toward red is worse,
					// and moving toward green is better. For example, previous yellow and current
					// red gives worse, and previous red and current yellow gives better. Any
					// change to or from not determined leaves the trend null.
					if (currentBreachStatus.compareTo(red) == 0) {
						if (previousBreachStatus.compareTo(yellow) == 0 || previousBreachStatus.compareTo(green) == 0) {
							trend = indicatorTrendWorseEnum;
						}
					} else if (currentBreachStatus.compareTo(yellow) == 0) {
						if (previousBreachStatus.compareTo(green) == 0) {
							trend = indicatorTrendWorseEnum;
						} else if (previousBreachStatus.compareTo(red) == 0) {
							trend = indicatorTrendBetterEnum;
						}
					} else if (currentBreachStatus.compareTo(green) == 0) {
						if (previousBreachStatus.compareTo(yellow) == 0 || previousBreachStatus.compareTo(red) == 0) {
							trend = indicatorTrendBetterEnum;
						}
					}
				}
			}

		}

		// Passed to setValue even when null, so every run with two recent children writes the
		// parent's trend field.
		indicatorTrendProp.setValue(trend);
	}

	/**
	 * Returns the configured increase or decrease enum value, or null, and never writes the field.
	 * A set field is returned only if it equals one of the two configured values. An empty field
	 * is derived only when both thresholds are set: red above yellow (yellow 10, red 20) gives
	 * increase, red below yellow (yellow 20, red 10) gives decrease, and equal thresholds give
	 * null.
	 */
	private Integer getDirectionInformation(Property directionInformationProp, Double yellowThreshold, Double redThreshold) throws Exception {
		EnumType directionInformationEnumType = directionInformationProp.getPropertyType().getEnumType();
		Integer directionInformationIncreaseEnum = ObjectPropertyUtil.findEnumValue(getGoodActionAttribute(ATTR_DIRECTION_INFORMATION_INCREASE_ENUM), directionInformationEnumType);
		Integer directionInformationDecreaseEnum = ObjectPropertyUtil.findEnumValue(getGoodActionAttribute(ATTR_DIRECTION_INFORMATION_DECREASE_ENUM), directionInformationEnumType);

		if (directionInformationProp.getValue() == null) { // If no direction
															// information is
															// set, see if it
															// can be determined
			if (yellowThreshold != null && redThreshold != null) {
				if (redThreshold.compareTo(yellowThreshold) == 0) {
					return null;
				} else if (redThreshold.compareTo(yellowThreshold) > 0) {
					return directionInformationIncreaseEnum;
				} else {
					return directionInformationDecreaseEnum;
				}
			}
		} else { // If it is determined, return it
			Integer directionInformation = (Integer) directionInformationProp.getValue();
			if (directionInformation.compareTo(directionInformationIncreaseEnum) == 0) {
				return directionInformationIncreaseEnum;
			} else if (directionInformation.compareTo(directionInformationDecreaseEnum) == 0) {
				return directionInformationDecreaseEnum;
			}
		}

		// None of them is set, so no direction information can be determined.
		return null;
	}

}
