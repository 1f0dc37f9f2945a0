/*
 * Keeps KRI records' breach status, direction and trend in step with their thresholds and values,
 * and pushes results to a parent record. When a child is updated, the inherited update runs first
 * and breach status is then recomputed on the child. When a parent is updated, the inherited
 * parent update runs only if the child's value date is not older than the parent's current value
 * date. Email goes out only when the parent's breach status moves into red. The parent's trend is
 * then derived from the two most recent children. Every field and enum label is named by a trigger
 * attribute, and enum labels are resolved to integer ids through the property's enum type.
 */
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

public class KRIObjectLifeCycleTriggerAction extends
		CopyAssociatedResourceFieldsTriggerAction {

	/**
	 * Each constant is a trigger-attribute key. Field keys are resolved against a resource with
	 * getPropertyByPathAttribute, and enum keys are read with getGoodActionAttribute and mapped to
	 * ids with findEnumValue.
	 */
	private static final String ATTR_CURRENT_VALUE_DATE_FIELD = "current.value.date.field";
	private static final String ATTR_BREACH_STATUS_FIELD = "breach.status.field";
	private static final String ATTR_BREACH_STATUS_GREEN_ENUM = "breach.status.green.enum";
	private static final String ATTR_BREACH_STATUS_YELLOW_ENUM = "breach.status.yellow.enum";
	private static final String ATTR_BREACH_STATUS_RED_ENUM = "breach.status.red.enum";
	private static final String ATTR_BREACH_STATUS_NOT_DETERMINED_ENUM = "breach.status.not.determined.enum";

	/**
	 * Threshold, value and value-date fields are read from child KRI records, and all are read as
	 * Double except the date.
	 */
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

	/**
	 * Settings for the red-transition email: the parent's user field for recipients, the
	 * associated content type, and the message content and subject keys.
	 */
	private static final String ATTR_ASSOCIATED_CONTENT_TYPE = "associated.content.type";
	private static final String ATTR_EMAIL_SUBJECT = "email.subject.key";
	private static final String ATTR_EMAIL_CONTENT_KEY = "email.content.key";
	private static final String ATTR_EMAIL_USER_PROPERTY = "email.to.user.field";

	public KRIObjectLifeCycleTriggerAction(OpenpagesSession session,
			Map<String, Object> triggerAttributes) {
		super(session, triggerAttributes);
	}

	@Override
	/**
	 * Calculates breach status after the inherited update succeeds.
	 */
	protected boolean updateChild(Resource child, Resource parent)
			throws Exception {
		// When the inherited update reports false, breach status is not recomputed and false is
		// passed on.
		if (!super.updateChild(child, parent))
			return false;
		// Runs after the inherited update, so it works on the child's values as they stand after
		// that update.
		calculateBreachStatus(child);
		return true;
	}

	@Override
	/**
	 * Updates parent only if value date of the child is not earlier than the
	 * current value date of the parent. Sends email if breach status became
	 * red. Calculates indicator trend from the two most recent children.
	 */
	protected boolean updateParent(Resource parent, Resource child)
			throws Exception {

		// The red id and the original status are captured before the inherited parent update, so
		// that a change into red can be detected afterwards.
		Property breachStatusProp = getPropertyByPathAttribute(
				ATTR_BREACH_STATUS_FIELD, parent);
		EnumType breachStatusEnumType = breachStatusProp.getPropertyType()
				.getEnumType();
		Integer red = ObjectPropertyUtil.findEnumValue(
				getGoodActionAttribute(ATTR_BREACH_STATUS_RED_ENUM),
				breachStatusEnumType);
		Integer breachStatusOriginal = (Integer) breachStatusProp.getValue();

		Property parentValueDateProp = getPropertyByPathAttribute(
				ATTR_CURRENT_VALUE_DATE_FIELD, parent);
		Property childValueDateProp = getPropertyByPathAttribute(
				ATTR_VALUE_DATE_FIELD, child);
		// A child without a value date never triggers the inherited parent update, but the email
		// check and trend still run below.
		if (childValueDateProp.getValue() != null) {
			Date childValueDate = (Date) childValueDateProp.getValue();
			// Equal dates count as "not earlier", so a child with the same value date as the
			// parent still updates it. A strictly older child leaves the parent's fields
			// untouched.
			if (parentValueDateProp.getValue() == null
					|| childValueDate
							.compareTo((Date) parentValueDateProp.getValue()) >= 0) {
				// The boolean result of the inherited update is not checked, and this method still
				// returns true.
				super.updateParent(parent, child);
			}
		}

		// The same Property object is read again after the inherited update, so the comparison
		// sees whatever that update set.
		Integer breachStatusUpdated = (Integer) breachStatusProp.getValue();
		// Email is sent only on a transition. If the parent was already red before the update, or
		// did not end up red, nothing is sent.
		if (!red.equals(breachStatusOriginal)
				&& red.equals(breachStatusUpdated)) {
			NotificationUtil notificationUtil = new NotificationUtil(
					getOpenpagesSession());
			// Recipients come from the parent's user field together with associated content of the
			// configured type. Messages are built from the content and subject keys and then sent.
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

		// Asks for at most two children of the same content type as the triggering child, ranked
		// by value date. Index 0 is treated as current and index 1 as previous.
		Resource[] recentChildren = findRecentChildValues(parent,
				child.getContentTypeId(), ATTR_VALUE_DATE_FIELD,
				ATTR_VALUE_FIELD, 2);
		// With fewer than two children, the parent's trend is left unchanged rather than cleared.
		if (recentChildren.length > 1)
			calculateIndicatorTrend(parent, recentChildren[0],
					recentChildren[1]);

		return true;
	}

	/**
	 * Calculates breach status according to the KRI logic. If no threshold
	 * or no value is set in the KRI, does not change breach status. If
	 * direction information cannot be determined, does not calculate breach
	 * status. Does not write breach status if it cannot be determined.
	 * 
	 * @param resource The resource on which breach status is calculated.
	 * @throws Exception If property is not defined or has a wrong type.
	 */
	private void calculateBreachStatus(Resource resource) throws Exception {
		Property breachStatusProp = getPropertyByPathAttribute(
				ATTR_BREACH_STATUS_FIELD, resource);
		EnumType breachStatusEnumType = breachStatusProp.getPropertyType()
				.getEnumType();
		Integer green = ObjectPropertyUtil.findEnumValue(
				getGoodActionAttribute(ATTR_BREACH_STATUS_GREEN_ENUM),
				breachStatusEnumType);
		Integer yellow = ObjectPropertyUtil.findEnumValue(
				getGoodActionAttribute(ATTR_BREACH_STATUS_YELLOW_ENUM),
				breachStatusEnumType);
		Integer red = ObjectPropertyUtil.findEnumValue(
				getGoodActionAttribute(ATTR_BREACH_STATUS_RED_ENUM),
				breachStatusEnumType);
		Integer notDetermined = ObjectPropertyUtil
				.findEnumValue(
						getGoodActionAttribute(ATTR_BREACH_STATUS_NOT_DETERMINED_ENUM),
						breachStatusEnumType);

		Property yellowThresholdProp = getPropertyByPathAttribute(
				ATTR_YELLOW_THRESHOLD_FIELD, resource);
		Property redThresholdProp = getPropertyByPathAttribute(
				ATTR_RED_THRESHOLD_FIELD, resource);
		// With both thresholds empty there is nothing to compare against, so breach status keeps
		// its old value.
		if (yellowThresholdProp.getValue() == null
				&& redThresholdProp.getValue() == null)
			return;
		Double yellowThreshold = null;
		if (yellowThresholdProp.getValue() != null)
			yellowThreshold = (Double) yellowThresholdProp.getValue();
		Double redThreshold = null;
		if (redThresholdProp.getValue() != null)
			redThreshold = (Double) redThresholdProp.getValue();

		Property valueProp = getPropertyByPathAttribute(ATTR_VALUE_FIELD,
				resource);
		if (valueProp.getValue() == null)
			return;
		Double value = (Double) valueProp.getValue();

		Property directionInformationProp = getPropertyByPathAttribute(
				ATTR_DIRECTION_INFORMATION_FIELD, resource);
		EnumType directionInformationEnumType = directionInformationProp
				.getPropertyType().getEnumType();
		Integer directionInformationIncreaseEnum = ObjectPropertyUtil
				.findEnumValue(
						getGoodActionAttribute(ATTR_DIRECTION_INFORMATION_INCREASE_ENUM),
						directionInformationEnumType);
		Integer directionInformationDecreaseEnum = ObjectPropertyUtil
				.findEnumValue(
						getGoodActionAttribute(ATTR_DIRECTION_INFORMATION_DECREASE_ENUM),
						directionInformationEnumType);
		// Null here means the direction is unset and one threshold is missing, or the direction is
		// set to an id that is neither increase nor decrease.
		Integer directionInformation = getDirectionInformation(
				directionInformationProp, yellowThreshold, redThreshold);
		if (directionInformation == null)
			return;
		// A direction derived from thresholds is saved only when the field is empty. An explicitly
		// set direction is never overwritten.
		if (directionInformationProp.getValue() == null)
			directionInformationProp.setValue(directionInformation);

		Integer breachStatus = null;
		// With a single threshold, or two equal ones, there is no yellow band. For increase and
		// threshold 10, value 9.9 is green and 10 is red. For decrease and threshold 10, value 10
		// is red and 10.1 is green.
		if (yellowThreshold == null || redThreshold == null
				|| yellowThreshold.compareTo(redThreshold) == 0) {
			Double threshold = (yellowThreshold != null) ? yellowThreshold
					: redThreshold;
			if (directionInformation.equals(directionInformationIncreaseEnum)) {
				if (value.compareTo(threshold) < 0)
					breachStatus = green;
				else if (value.compareTo(threshold) >= 0)
					breachStatus = red;
			} else if (directionInformation.equals(directionInformationDecreaseEnum)) {
				if (value.compareTo(threshold) > 0)
					breachStatus = green;
				else if (value.compareTo(threshold) <= 0)
					breachStatus = red;
			}
		} else {
			// Increase with two thresholds. For yellow 5 and red 8: 4 is green, 5 to just under 8
			// is yellow, and 8 or more is red. A yellow above red is inconsistent with increase
			// and gives not determined.
			if (directionInformation.equals(directionInformationIncreaseEnum)) {
				if (yellowThreshold.compareTo(redThreshold) > 0)
					breachStatus = notDetermined;
				else if (value.compareTo(yellowThreshold) < 0)
					breachStatus = green;
				else if (yellowThreshold.compareTo(value) <= 0
						&& value.compareTo(redThreshold) < 0)
					breachStatus = yellow;
				else if (value.compareTo(redThreshold) >= 0)
					breachStatus = red;
			} else if (directionInformation.equals(directionInformationDecreaseEnum)) {
				// Decrease mirrors increase. For yellow 8 and red 5: 9 is green, 6 is yellow, and
				// 5 or less is red. A yellow below red gives not determined. This can only happen
				// with an explicitly set direction, because a derived one always matches the
				// threshold order.
				if (yellowThreshold.compareTo(redThreshold) < 0)
					breachStatus = notDetermined;
				else if (value.compareTo(yellowThreshold) > 0)
					breachStatus = green;
				else if (redThreshold.compareTo(value) < 0
						&& value.compareTo(yellowThreshold) <= 0)
					breachStatus = yellow;
				else if (value.compareTo(redThreshold) <= 0)
					breachStatus = red;
			}
		}
		// Only a computed status is written, so an unresolved case leaves the stored status as it
		// was.
		if (breachStatus != null)
			breachStatusProp.setValue(breachStatus);
	}

	/**
	 * Adds indicator trend to the parent resource. Clears indicator trend if
	 * it cannot be determined.
	 * 
	 * @param parent The parent resource to which indicator trend is added.
	 * @param currentChild The current KRI.
	 * @param previousChild The KRI that was before current.
	 * @throws Exception If property is not defined or has a wrong type.
	 */
	private void calculateIndicatorTrend(Resource parent,
			Resource currentChild, Resource previousChild) throws Exception {

		Property indicatorTrendProp = getPropertyByPathAttribute(
				ATTR_INDICATOR_TREND_FIELD, parent);
		EnumType indicatorTrendEnumType = indicatorTrendProp.getPropertyType()
				.getEnumType();
		Integer indicatorTrendBetterEnum = ObjectPropertyUtil.findEnumValue(
				getGoodActionAttribute(ATTR_INDICATOR_TREND_BETTER_ENUM),
				indicatorTrendEnumType);
		Integer indicatorTrendWorseEnum = ObjectPropertyUtil.findEnumValue(
				getGoodActionAttribute(ATTR_INDICATOR_TREND_WORSE_ENUM),
				indicatorTrendEnumType);
		Integer indicatorTrendSteadyEnum = ObjectPropertyUtil.findEnumValue(
				getGoodActionAttribute(ATTR_INDICATOR_TREND_STEADY_ENUM),
				indicatorTrendEnumType);

		Property currentYellowThresholdProp = getPropertyByPathAttribute(
				ATTR_YELLOW_THRESHOLD_FIELD, currentChild);
		Property currentRedThresholdProp = getPropertyByPathAttribute(
				ATTR_RED_THRESHOLD_FIELD, currentChild);
		Property previousYellowThresholdProp = getPropertyByPathAttribute(
				ATTR_YELLOW_THRESHOLD_FIELD, previousChild);
		Property previousRedThresholdProp = getPropertyByPathAttribute(
				ATTR_RED_THRESHOLD_FIELD, previousChild);

		// A threshold counts as unchanged when both children leave it empty or both hold equal
		// numbers. One empty and one set counts as a change.
		boolean noChangeYellow = ((currentYellowThresholdProp.getValue() == null && previousYellowThresholdProp
				.getValue() == null) || (currentYellowThresholdProp.getValue() != null
				&& previousYellowThresholdProp.getValue() != null && ((Double) currentYellowThresholdProp
				.getValue()).compareTo((Double) previousYellowThresholdProp
				.getValue()) == 0));
		boolean noChangeRed = ((currentRedThresholdProp.getValue() == null && previousRedThresholdProp
				.getValue() == null) || (currentRedThresholdProp.getValue() != null
				&& previousRedThresholdProp.getValue() != null && ((Double) currentRedThresholdProp
				.getValue()).compareTo((Double) previousRedThresholdProp
				.getValue()) == 0));

		Integer trend = null;
		// With unchanged thresholds the raw values are directly comparable. Direction is taken
		// from the current child only, using its own thresholds when the field is empty.
		if (noChangeYellow && noChangeRed) {
			Property currentDirectionInformationProp = getPropertyByPathAttribute(
					ATTR_DIRECTION_INFORMATION_FIELD, currentChild);
			EnumType directionInformationEnumType = currentDirectionInformationProp
					.getPropertyType().getEnumType();
			Integer directionInformationIncreaseEnum = ObjectPropertyUtil
					.findEnumValue(
							getGoodActionAttribute(ATTR_DIRECTION_INFORMATION_INCREASE_ENUM),
							directionInformationEnumType);
			Integer directionInformationDecreaseEnum = ObjectPropertyUtil
					.findEnumValue(
							getGoodActionAttribute(ATTR_DIRECTION_INFORMATION_DECREASE_ENUM),
							directionInformationEnumType);
			Integer currentDirectionInformation = getDirectionInformation(
					currentDirectionInformationProp,
					(currentYellowThresholdProp.getValue() == null) ? null
							: (Double) currentYellowThresholdProp.getValue(),
					(currentRedThresholdProp.getValue() == null) ? null
							: (Double) currentRedThresholdProp.getValue());
			// If the direction cannot be resolved, or either child has no value, trend stays null
			// and the parent's trend is cleared below.
			if (currentDirectionInformation != null) {
				Property currentValueProp = getPropertyByPathAttribute(
						ATTR_VALUE_FIELD, currentChild);
				Property previousValueProp = getPropertyByPathAttribute(
						ATTR_VALUE_FIELD, previousChild);
				if (currentValueProp.getValue() != null
						&& previousValueProp.getValue() != null) {
					Double currentValue = (Double) currentValueProp.getValue();
					Double previousValue = (Double) previousValueProp.getValue();

					// Equal values are steady. Under increase, a lower value is better: previous 7
					// and current 5 gives better. Under decrease the same move is worse.
					if (currentValue.compareTo(previousValue) == 0)
						trend = indicatorTrendSteadyEnum;
					else if (currentValue.compareTo(previousValue) < 0) {
						if (currentDirectionInformation
								.compareTo(directionInformationIncreaseEnum) == 0)
							trend = indicatorTrendBetterEnum;
						else if (currentDirectionInformation
								.compareTo(directionInformationDecreaseEnum) == 0)
							trend = indicatorTrendWorseEnum;
					} else if (currentValue.compareTo(previousValue) > 0) {
						if (currentDirectionInformation
								.compareTo(directionInformationIncreaseEnum) == 0)
							trend = indicatorTrendWorseEnum;
						else if (currentDirectionInformation
								.compareTo(directionInformationDecreaseEnum) == 0)
							trend = indicatorTrendBetterEnum;
					}
				}
			}
		} else {
			// Once a threshold has changed, the values are not compared. The breach statuses
			// stored on the two children are compared instead.
			Property currentBreachStatusProp = getPropertyByPathAttribute(
					ATTR_BREACH_STATUS_FIELD, currentChild);
			Property previousBreachStatusProp = getPropertyByPathAttribute(
					ATTR_BREACH_STATUS_FIELD, previousChild);
			if (currentBreachStatusProp.getValue() != null
					&& previousBreachStatusProp.getValue() != null) {
				Integer currentBreachStatus = (Integer) currentBreachStatusProp
						.getValue();
				Integer previousBreachStatus = (Integer) previousBreachStatusProp
						.getValue();
				EnumType breachStatusEnumType = currentBreachStatusProp
						.getPropertyType().getEnumType();

				// An unchanged status is steady, except when both are not determined, which leaves
				// the trend null.
				if (currentBreachStatus.compareTo(previousBreachStatus) == 0) {
					Integer notDetermined = ObjectPropertyUtil.findEnumValue(
							getGoodActionAttribute(ATTR_BREACH_STATUS_NOT_DETERMINED_ENUM),
							breachStatusEnumType);
					if (currentBreachStatus.compareTo(notDetermined) != 0)
						trend = indicatorTrendSteadyEnum;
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

					// Moving to a more severe colour (green to yellow, or anything to red from
					// green or yellow) is worse, and moving to a less severe one is better. Any
					// transition involving not determined or an unknown id leaves the trend null.
					if (currentBreachStatus.compareTo(red) == 0) {
						if (previousBreachStatus.compareTo(yellow) == 0
								|| previousBreachStatus.compareTo(green) == 0)
							trend = indicatorTrendWorseEnum;
					} else if (currentBreachStatus.compareTo(yellow) == 0) {
						if (previousBreachStatus.compareTo(green) == 0)
							trend = indicatorTrendWorseEnum;
						else if (previousBreachStatus.compareTo(red) == 0)
							trend = indicatorTrendBetterEnum;
					} else if (currentBreachStatus.compareTo(green) == 0) {
						if (previousBreachStatus.compareTo(yellow) == 0
								|| previousBreachStatus.compareTo(red) == 0)
							trend = indicatorTrendBetterEnum;
					}
				}
			}
		}

		// Written even when null, so an undeterminable trend clears the previous one.
		indicatorTrendProp.setValue(trend);
	}

	/**
	 * Determines currently defined direction information of the KRI. If it
	 * is not set, derives it from the thresholds.
	 * 
	 * @param directionInformationProp Direction information property of the KRI.
	 * @param yellowThreshold Yellow threshold value of the KRI.
	 * @param redThreshold Red threshold value of the KRI.
	 * @return The numeric representation of direction information enum value,
	 *         or null if it cannot be determined.
	 * @throws Exception If the enum values cannot be resolved.
	 */
	private Integer getDirectionInformation(
			Property directionInformationProp, Double yellowThreshold,
			Double redThreshold) throws Exception {

		// The increase and decrease ids are resolved from the trigger attributes on every call,
		// against this property's own enum type.
		EnumType directionInformationEnumType = directionInformationProp
				.getPropertyType().getEnumType();
		Integer directionInformationIncreaseEnum = ObjectPropertyUtil
				.findEnumValue(
						getGoodActionAttribute(ATTR_DIRECTION_INFORMATION_INCREASE_ENUM),
						directionInformationEnumType);
		Integer directionInformationDecreaseEnum = ObjectPropertyUtil
				.findEnumValue(
						getGoodActionAttribute(ATTR_DIRECTION_INFORMATION_DECREASE_ENUM),
						directionInformationEnumType);

		// Derivation needs both thresholds. Red above yellow means increase, otherwise decrease:
		// yellow 5 and red 8 gives increase, yellow 8 and red 5 gives decrease, and equal
		// thresholds give decrease.
		if (directionInformationProp.getValue() == null) {
			if (yellowThreshold == null || redThreshold == null)
				return null;
			if (redThreshold.compareTo(yellowThreshold) > 0)
				return directionInformationIncreaseEnum;
			else
				return directionInformationDecreaseEnum;
		} else {
			// A stored direction is returned only when it matches one of the two configured ids.
			// Any other id falls through to null.
			Integer directionInformation = (Integer) directionInformationProp
					.getValue();
			if (directionInformation.compareTo(directionInformationIncreaseEnum) == 0)
				return directionInformationIncreaseEnum;
			if (directionInformation.compareTo(directionInformationDecreaseEnum) == 0)
				return directionInformationDecreaseEnum;
		}
		return null;
	}
}
