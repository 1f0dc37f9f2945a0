package com.prilaro.ext.solutions.common;

import com.prilaro.aurora.util.ArgUtil;
import com.prilaro.sdk.OpenpagesServiceException;
import com.prilaro.sdk.OpenpagesSessionException;
import com.prilaro.sdk.admin.ViewTypeId;
import com.prilaro.sdk.admin.objectprofile.FieldView;
import com.prilaro.sdk.admin.objectprofile.IProfileView;
import com.prilaro.sdk.admin.objectprofile.ObjectProfileConstants;
import com.prilaro.sdk.admin.objectprofile.ProfileFieldId;
import com.prilaro.sdk.admin.objectprofile.ProfileFieldOrder;
import com.prilaro.sdk.admin.objectprofile.ProfileObjectType;
import com.prilaro.sdk.admin.objectprofile.PropertyTypeField;
import com.prilaro.sdk.metadata.PropertyTypeId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ProfileUtility is a convenience class for retrieving information about ProfileObjectType.
 */
public class ProfileUtility
{

    // constants
    protected static final String PARAM_NAME_TYPE_IDS = "propertyTypeIds";

    protected static final String PARAM_NAME_PROFILE_OBJECT_TYPE = "profileObjectType";

    protected static final String PARAM_NAME_PROPERTY_TYPE_FIELD = "propTypeField";

    protected static final String PARAM_NAME_FIELD_MAP = "fieldMap";


    /**
     * Get the PropertyTypeFields for the list of PropertyTypeIds from a ProfileObjectType
     * @param propertyTypeIds
     * @param profileObjectType
     * @return Map of PropertyTypeField keyed on the propertyTypeId
     * @throws OpenpagesSessionException
     * @throws OpenpagesServiceException
     */
    public static Map<PropertyTypeId, PropertyTypeField> getPropertyTypeFields( List<PropertyTypeId> propertyTypeIds,
            ProfileObjectType profileObjectType ) throws OpenpagesSessionException, OpenpagesServiceException
    {
        // Null arguments are rejected before any work; an empty list gives an empty map.
        ArgUtil.checkForNull( propertyTypeIds, PARAM_NAME_TYPE_IDS );
        ArgUtil.checkForNull( profileObjectType, PARAM_NAME_PROFILE_OBJECT_TYPE );

        Map<PropertyTypeId, PropertyTypeField> propertyTypeFieldsMap = new HashMap<PropertyTypeId, PropertyTypeField>();

        // Ids with no matching field are left out of the map, so callers must expect fewer entries
        // than ids. A duplicate id is looked up again and overwrites its entry with the same
        // field.
        for ( PropertyTypeId propertyTypeId : propertyTypeIds )
        {
            // The field list is read again for each id, so the cost grows with ids times fields.
            List<PropertyTypeField> fields = profileObjectType.getFields();
            for ( PropertyTypeField field : fields )
            {
                if ( field.getPropertyTypeId().equals( propertyTypeId ) )
                {
                    //Is this our field?
                    propertyTypeFieldsMap.put( propertyTypeId, field );
                    // The first field with a matching property type id wins; later matches are
                    // ignored.
                    break;
                }
            }
        }
        return propertyTypeFieldsMap;
    }

    /**
     * Returns a Map corresponding to the PropertyTypeId to a ReadOnly value(True/False)
     * @param propertyTypeIds
     * @param profileObjectType
     * @return Map of PropertyTypeIds and its ReadOnly value(True/False)
     * @throws OpenpagesSessionException
     * @throws OpenpagesServiceException
     * @throws Exception
     */
    public static Map<PropertyTypeId, Boolean> getReadOnlyMap( List<PropertyTypeId> propertyTypeIds,
            ProfileObjectType profileObjectType ) throws OpenpagesSessionException, OpenpagesServiceException, Exception
    {
        ArgUtil.checkForNull( propertyTypeIds, PARAM_NAME_TYPE_IDS );
        ArgUtil.checkForNull( profileObjectType, PARAM_NAME_PROFILE_OBJECT_TYPE );

        Map<PropertyTypeId, Boolean> readOnlyMap = new HashMap<PropertyTypeId, Boolean>();

        // As in getPropertyTypeFields, an id with no matching field gets no entry, which is not
        // the same as a false entry.
        for ( PropertyTypeId propertyTypeId : propertyTypeIds )
        {
            List<PropertyTypeField> fields = profileObjectType.getFields();
            for ( PropertyTypeField field : fields )
            {
                if ( field.getPropertyTypeId().equals( propertyTypeId ) )
                {
                    //Is this our field?
                    boolean isReadOnly = isReadOnly( field, profileObjectType );
                    readOnlyMap.put( propertyTypeId, new Boolean( isReadOnly ) );
                    break;
                }
            }
        }
        return readOnlyMap;
    }

    /**
     * Returns a Map corresponding to the PropertyTypeId to a ReadOnly value(True/False)
     * @param fieldMap fieldvalues as a map
     * @param profileObjectType
     * @return Map of PropertyTypeIds and its ReadOnly value(True/False)
     * @throws OpenpagesSessionException
     * @throws OpenpagesServiceException
     * @throws Exception
     */
    public static Map<PropertyTypeId, Boolean> getReadOnlyMap( Map<PropertyTypeId, PropertyTypeField> fieldMap,
            ProfileObjectType profileObjectType ) throws OpenpagesSessionException, OpenpagesServiceException, Exception
    {
        ArgUtil.checkForNull( fieldMap, PARAM_NAME_FIELD_MAP );
        ArgUtil.checkForNull( profileObjectType, PARAM_NAME_PROFILE_OBJECT_TYPE );

        Map<PropertyTypeId, Boolean> readOnlyMap = new HashMap<PropertyTypeId, Boolean>();

        // Each entry is checked on its own, so the result has exactly the keys of fieldMap.
        for ( Map.Entry<PropertyTypeId, PropertyTypeField> entry : fieldMap.entrySet() )
        {
            PropertyTypeId propertyTypeId = entry.getKey();
            PropertyTypeField field = entry.getValue();
            boolean isReadOnly = isReadOnly( field, profileObjectType );
            readOnlyMap.put( propertyTypeId, new Boolean( isReadOnly ) );
        }
        return readOnlyMap;
    }

    /**
     * Returns true or false according to readOnly status of the PropertyTypeField in context of the Map corresponding to the PropertyTypeId to a ReadOnly value(True/False)
     * @param propTypeField
     * @param profileObjectType
     * @return Returns true or false according to readOnly status of the PropertyTypeField in context of the Map corresponding to the PropertyTypeId to a ReadOnly value(True/False)
     * @throws Exception
     */
    public static boolean isReadOnly( PropertyTypeField propTypeField, ProfileObjectType profileObjectType ) throws Exception
    {
        ArgUtil.checkForNull( propTypeField, PARAM_NAME_PROPERTY_TYPE_FIELD );
        ArgUtil.checkForNull( profileObjectType, PARAM_NAME_PROFILE_OBJECT_TYPE );

        ProfileFieldId profileFieldId = propTypeField.getFieldId();

        List<IProfileView> viewsList = profileObjectType.getViews();

        // A field counts as read only when any detail, sub-list or sub-hierarchy view marks it so;
        // a read-only flag in any other view type is not checked.
        for ( IProfileView profileView : viewsList )
        {
            if ( profileView instanceof FieldView )
            {
                FieldView fieldView = (FieldView)profileView;

                ViewTypeId viewTypeId = fieldView.getViewTypeId();

                //Only interested in the any types of sub-views
                boolean isSubView = ObjectProfileConstants.ViewType.DETAIL_TYPE_ID.equals( viewTypeId )
                        || ObjectProfileConstants.ViewType.SUB_LIST_TYPE_ID.equals( viewTypeId )
                        || ObjectProfileConstants.ViewType.SUB_HIERARCHY_TYPE_ID.equals( viewTypeId );
                if ( isSubView )
                {
                    List<ProfileFieldOrder> fields = fieldView.getFields();
                    for ( ProfileFieldOrder fieldOrder : fields )
                    {
                        // The field is matched by its profile field id, not by its property type
                        // id.
                        if ( fieldOrder.getFieldId().equals( profileFieldId ) && fieldOrder.getIsReadOnly() )
                        {
                            return true;
                        }
                    }
                }
            }
        }
        // False is also returned when the field appears in no sub-view at all.
        return false;
    }
}
