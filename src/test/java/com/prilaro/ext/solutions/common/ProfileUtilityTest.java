/*
 * Checks how ProfileUtility decides which properties of an object profile are read-only. The test
 * builds a profile in memory with three Policy properties taken from the publishing scenario's
 * metadata. It then attaches views that mark field ids read-only or not, and expects the same map
 * whether the utility starts from property type ids or from the profile fields those ids resolve
 * to.
 */
package com.prilaro.ext.solutions.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prilaro.example.Scenario;
import com.prilaro.sdk.admin.ViewTypeId;
import com.prilaro.sdk.admin.objectprofile.FieldView;
import com.prilaro.sdk.admin.objectprofile.ObjectProfileConstants;
import com.prilaro.sdk.admin.objectprofile.ProfileFieldId;
import com.prilaro.sdk.admin.objectprofile.ProfileFieldOrder;
import com.prilaro.sdk.admin.objectprofile.ProfileObjectType;
import com.prilaro.sdk.admin.objectprofile.PropertyTypeField;
import com.prilaro.sdk.metadata.BundleTypeId;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.metadata.PropertyTypeId;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Read-only fields of an object profile that a host page hands in, over the Policy fields of publishing.json. */
class ProfileUtilityTest {

	@Test
	void aFieldIsReadOnlyWhereADetailOrSubListViewMarksIt() throws Exception {
		// Only the scenario's metadata is used here, so the type and the property names below must
		// exist in publishing.json exactly as written.
		MetaDataService ms = Scenario.load("example/scenarios/publishing.json").getSession().getMetaDataService();
		BundleTypeId policy = ms.getBundleTypeId("OPSS-Policy");
		PropertyTypeId title = ms.getPropertyTypeId(policy, "Title");
		PropertyTypeId ref = ms.getPropertyTypeId(policy, "Policy ID");
		PropertyTypeId rev = ms.getPropertyTypeId(policy, "Version");
		ProfileObjectType profile = new ProfileObjectType();
		// Field ids 11, 12 and 13 tie Title, Policy ID and Version to the views below, which refer
		// to fields by these ids alone.
		profile.getFields().addAll(List.of(new PropertyTypeField(new ProfileFieldId(11), title), new PropertyTypeField(new ProfileFieldId(12), ref),
				new PropertyTypeField(new ProfileFieldId(13), rev)));
		FieldView detail = new FieldView(ObjectProfileConstants.ViewType.DETAIL_TYPE_ID);
		// Detail marks field 11 read-only and field 12 not, so Title maps to true and Policy ID to
		// false.
		detail.getFields().addAll(List.of(new ProfileFieldOrder(new ProfileFieldId(11), true), new ProfileFieldOrder(new ProfileFieldId(12), false)));
		FieldView subList = new FieldView(ObjectProfileConstants.ViewType.SUB_LIST_TYPE_ID);
		// The sub-list view marks field 13 read-only, so Version maps to true.
		subList.getFields().add(new ProfileFieldOrder(new ProfileFieldId(13), true));
		// a view of another kind does not count
		FieldView other = new FieldView(new ViewTypeId(9));
		// Field 12 is marked read-only here, yet Policy ID must still come out false, which shows
		// that a view of type 9 is ignored.
		other.getFields().add(new ProfileFieldOrder(new ProfileFieldId(12), true));
		profile.getViews().addAll(List.of(detail, subList, other));

		// Owner is not in the profile: left out
		List<PropertyTypeId> ids = List.of(title, ref, rev, ms.getPropertyTypeId(policy, "Owner"));
		// Only three entries: a property with no profile field gets no entry at all, rather than
		// false.
		Map<PropertyTypeId, Boolean> expected = Map.of(title, true, ref, false, rev, true);
		assertEquals(expected, ProfileUtility.getReadOnlyMap(ids, profile));
		// The field-based overload, fed by getPropertyTypeFields over the same ids, must give the
		// identical map.
		assertEquals(expected, ProfileUtility.getReadOnlyMap(ProfileUtility.getPropertyTypeFields(ids, profile), profile));
	}
}
