package com.prilaro.ext.solutions.common;

import com.prilaro.aurora.service.repository.resource.RelationshipExistsException;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.BundleTypeId;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.metadata.PropertyTypeId;
import com.prilaro.sdk.repository.CopyOptions;
import com.prilaro.sdk.repository.CopyResourceNode;
import com.prilaro.sdk.repository.HierFindResourceOptions;
import com.prilaro.sdk.repository.LabelId;
import com.prilaro.sdk.repository.MoveOptions;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.repository.ResourceSet;
import com.prilaro.sdk.repository.ResourceSummary;
import com.prilaro.sdk.repository.SetId;
import com.prilaro.sdk.search.ContentTypeCriteria;
import com.prilaro.sdk.search.SimpleCondition;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class RCSAProcessAlignHelperCreationUtil {

	private static final Logger logger = LoggerUtilExtended.getLogger("helpers");
	
	/**
	 * The child folder mirrors the parent's folder below its own content type root. For a parent
	 * at "/Cardholder/A/B/C/cardholder1.txt", the relative part is "A/B/C", and a child type
	 * rooted at "/Process" gets "/Process/A/B/C".
	 */
	private static String computeChildResourceFolderPath(String childObjectType,
			ResourceSummary parentResource,
			MetaDataService metaDataService) throws Exception{

		// Compute the Actual Folder Path of Parent Resource Relative to
		// Root Folder path

		// Get the Relative Portion of the Full Folder Path of the Participating
		// Resource
		// For example if the Full Folder Path of a Cardholder Resource is
		// "/Cardholder/A/B/C/cardholder1.txt"
		// The Relative Folder Path of this Resource Would be "A/B/C"

		String parentRelativePath = getRelativePath(parentResource, metaDataService);

		// Now compute the Target Folder Path of this specific instance of child
		// Resource
		// This is done by using the RelativeFolderPath of the Parent Resource
		// Derived above to Compute Actual Target Folder Path of the Subordinate.
		// The logic here uses the same Concept of using Relative Portion of
		// Folder Path
		// This makes sure the behaviour is consistent when the Parent and Target
		// Resource Folders are
		// Deeply nested

		String childFolderPath = getTargetObjectFolderPath(parentRelativePath,
				childObjectType, metaDataService);

		return childFolderPath;
	}

	/*
	 * Using the Relative Parent Path derived from inpath root , this method
	 * computes the
	 * Actual Resource Target Path of the path that should be used for the
	 * destinationPath.
	 * The Target Path Folder is computed by appending the
	 * relative parent folder path to
	 * the root folder of the target content type.
	 */
	private static String getTargetObjectFolderPath(String relativePath,
			String targetContentType,
			MetaDataService ms) throws Exception {

		String objectRootPath = ms
				.getContentTypeSummary(targetContentType)
				.getRootFolderPath();
		// When relativePath is empty, the result ends with a trailing "/".
		String targetObjectPath = objectRootPath + "/" + relativePath;

		return targetObjectPath;

	}

	/*
	 * This Method takes a participating Resource as the input and returns the
	 * Relative Folder Path for the Participating Resource.
	 * Let's assume the FullPath of the Resource is
	 * "SOXBusEntity/EBMS Systems (sample)/OP-0003/AGHN/Users/Com-Users/Com-Management/BU-IT/BU-IT-Add-Resource-001.txt"
	 * then the Relative Folder Path would be
	 * "EBMS Systems (sample)/OP-0003/AGHN/Users/Com-Users/Com-Management/BU-IT"
	 */
	private static String getRelativePath(ResourceSummary resource,
			MetaDataService ms)			
			throws Exception {

		// The following code segment get the Full Path of the Folder of Resource.
		// Each Object exists in OpenPages as Text object and the actual folder path
		// includes the object name itself. For Example
		// If a Cardholder object has a Folder Path
		// "/Cardholder/EBMS Systems (sample)/OP-0003/AGHN/Users/4001.txt"
		// The Actual Target Path for this Cardholder would be
		// "EBMS Systems (sample)/OP-0003/AGHN/Users" (and not include the 4001.txt
		// file)
		// Per the above logic, the target folder path needs to ignore the object name
		// as the last part in
		// the Folder Path.

		String resourceFullPath = resource.getFullPath();
		String rootFolderPath = ms
				.getContentTypeSummary(resource.getContentTypeId())
				.getRootFolderPath();
		// The trailing slash keeps the leading separator out of the relative path.
		rootFolderPath = rootFolderPath + "/";

		// remove the root folder Path from resource Full Path
		// to get the Relative Path
		String relativePath = resourceFullPath.replaceAll(rootFolderPath, "");

		// Now, strip the string until the last "/" character as the Relative
		// Folder Path should not include the actual object name itself
		if (relativePath.indexOf(".txt") > -1)
			relativePath = relativePath.indexOf("/") > -1 ? relativePath.substring(0, relativePath.lastIndexOf("/")) : "";

		return relativePath;


	}
	
	  /**
	   * All three ids are decimal strings; a value that is not numeric throws
	   * NumberFormatException before any repository call.
	   */
	  public static void changeAssociations(String resId,
					String objectType,String oldParentId, String newParentId, OpenpagesSession openpagesSession) throws Exception {
		    logger.debug("changeAssociations resId :"+  resId );
	        ResourceId resourceId = new ResourceId(new Long(resId));
		    logger.debug("changeAssociations :"+  resourceId.getId() );
	        ResourceId parentResourceId = new ResourceId(new Long(oldParentId));
	        ResourceId newParentResourceId = new ResourceId(new Long(newParentId));
		    ArrayList<ResourceId> oldParentResourceAssocList = new ArrayList<ResourceId>();
		    oldParentResourceAssocList.add(parentResourceId);
		    logger.debug("PROCESS remove association:"+  parentResourceId.getId() );
		    logger.debug("PROCESS add association:"+  newParentResourceId.getId() );
	    
			RepositoryService rs = openpagesSession.getRepositoryService();
	        // The first set returned by the repository is taken as the working set here and in
	        // every method below.
	        SetId setId = ((ResourceSet)rs.getSets().get(0)).getSetId();
			try
			{
				// The resource is moved under the new parent before the old association is
				// removed, so it stays linked to at least one parent between the two calls.
				rs.moveAssociatedResource(setId,
									 		resourceId,
									 		newParentResourceId,
									 		new MoveOptions());
				 rs.removeAssociationsFromSet(setId,
				 							oldParentResourceAssocList,  // list of resource to remove from set
				 							resourceId);
			}
		    catch (RelationshipExistsException e) {
		    	e.printStackTrace();
		    	logger.debug("resource already exists :"+  resourceId.getId() );
		     
		    }
	}

	public static ResourceId copyLibraryObjectToEntity(String resourceId,
									String parentResourceId, OpenpagesSession openpagesSession)  throws Exception {
		ResourceId copiedId = null;
		try {
			MetaDataService ms = openpagesSession.getMetaDataService();
			RepositoryService rs = openpagesSession.getRepositoryService();
		    logger.debug("in copyLibraryObjectToEntity:"+  parentResourceId );
	        ResourceId resId = new ResourceId(new Long(resourceId));
	       	Resource resourceToCopy = rs.getResource(resId);
		    logger.debug("in copyLibraryObjectToEntity resourceToCopy:"+  resId.getId() );
	
	        ResourceId parentResId = new ResourceId(new Long(parentResourceId));
	    	Resource parentResource = rs.getResource(parentResId);
			
			CopyOptions options = new CopyOptions();
			options.includeContentType(resourceToCopy.getContentTypeId());
			// Conflict resolution 1 is passed through to the copy node in copyObject.
			options.setConflictResolution(1);
			String contentTypeName = ms.getContentTypeNameForId(resourceToCopy.getContentTypeId());

			String childResourceFolderPath = computeChildResourceFolderPath(contentTypeName, parentResource, ms);
		    logger.debug("childResourceFolderPath:"+  childResourceFolderPath );
			ResourceSummary parentFolder = null;	
			// When the lookup throws, the folder is treated as missing and created below.
			try{
				parentFolder = rs.getResource(childResourceFolderPath);
				}catch(Exception ex1)
				{
					parentFolder = null;
				    logger.debug("parentFolder exception:"+  parentFolder );
				}	
			
			if (parentFolder == null){
		        ArrayList<String> list = new ArrayList<String>();
		        list.add(childResourceFolderPath);
		        rs.createFolders(list);
				parentFolder = rs.getResource(childResourceFolderPath);
			    logger.debug("parentFolder null:"+  parentFolder );
			}
			//create the entity
			copiedId = copyObject(resourceToCopy.getResourceId(), resourceToCopy.getName(), parentResId, parentFolder.getResourceId(), options, resourceToCopy.getContentTypeId(), ms, rs);  
			
	     // The two ids are compared as values returned by getId(). Only a process copy that got a
	     // new id is linked to a business entity.
	     if (contentTypeName.equals("SOXProcess") && resId.getId() != copiedId.getId()){
				
	    	 //add the new assoc to SOX bus entity
				Resource busEntity = null;
				try{
					ArrayList<ResourceId> parentResourceAssocList = new ArrayList<ResourceId>();
			        SetId setId = ((ResourceSet)rs.getSets().get(0)).getSetId();
		
					List<ResourceSummary> associations = SolutionsObjectSearchUtil.getAssociations(
															parentResource.getResourceId(),
															parentResource.getContentTypeId(),
															ms.getContentTypeId("SOXBusEntity"),
															false,
															true,
															openpagesSession);
					
					if (associations != null && associations.size() > 0)
					{
						// Only the first business entity found is used.
						busEntity = (Resource) associations.get(0);
						parentResourceAssocList.add(busEntity.getResourceId()); // new association
					}
					    // When no business entity is associated, busEntity is null at this point.
					    // No association is added then, and the copy id is still returned.
					if (busEntity != null) {
					    logger.debug("PROCESS add association:"+  busEntity.getResourceId().getId() );
					//add association to the newly created entity
					 rs.addAssociationsToSet(setId,
					 							parentResourceAssocList,  // list of resources to add to set
					 							copiedId);
					}
				
				}catch (RelationshipExistsException e) {
					e.printStackTrace();
				 
				}
	    	 
	     }
		}catch (Exception e) {
			logger.debug("Exception while creating the entity:"+  e);
			logger.debug("parentResourceId " + parentResourceId + " : " + resourceId);
			throw e;
		 
		} 		
	 
		if (copiedId != null)
		    logger.debug("created entity with id :"+  copiedId );
		return copiedId;
	}
	private static ResourceId copyObject(ResourceId resourceToCopyId,
											String copiedResourceName,
											ResourceId targetParentofCopyId,
											ResourceId targetFolderId,
											CopyOptions options,
											ContentTypeId cTypeId,
											MetaDataService ms,
											RepositoryService rs)

		    throws Exception {
	    logger.debug("copyObject :"+  resourceToCopyId + "targetFolderId:" + targetFolderId );
        SetId setId = ((ResourceSet)rs.getSets().get(0)).getSetId();
	    logger.debug("setId :"+  setId + "targetParentofCopyId:" + targetParentofCopyId );

	    //copy object to the new location
        CopyResourceNode copyNodeSettings = new CopyResourceNode(resourceToCopyId, targetFolderId, copiedResourceName);
        copyNodeSettings.setConflictOperation(options.getConflictResolution());
        rs.copyAssociatedResource(setId, targetParentofCopyId, copyNodeSettings);
		        
		//next we have to find it's id so we can return the newly copied id
		List<ResourceSummary> resources = findResourceInFolderByName(targetFolderId,
																	copiedResourceName,
																	cTypeId,
																	ms, rs);
		ResourceId existingResourceInTargetId = null;
		// When several resources with that name are found, the first one is returned. It may be an
		// earlier object rather than the new copy.
		if (resources != null && resources.size() > 0) {
		    ResourceSummary firstExistingResource = resources.get(0);
		    existingResourceInTargetId = firstExistingResource.getResourceId();
		    logger.debug("Existing version of: " + copiedResourceName + " found. Id: "
		            + existingResourceInTargetId);
		} else {
            logger.debug("No existing version of: " + copiedResourceName);
		}
		    
		return existingResourceInTargetId;
	}
	
	    /**
	     * Finds resources of the given content type directly in the target folder whose Name equals the given name
	     */
	    private static List<ResourceSummary> findResourceInFolderByName(ResourceId targetFolderId,
	            String copyResourceName, ContentTypeId cTypeId, MetaDataService ms, RepositoryService rs) throws Exception {
	        HierFindResourceOptions hierFindResourcesOptions = new HierFindResourceOptions();
	        hierFindResourcesOptions.setScopeFolderId(targetFolderId);
	        hierFindResourcesOptions.setIncludeSubFolders(false);
	        hierFindResourcesOptions.setIncludeCustomProperties(false); //We don't need any metadata
	        hierFindResourcesOptions.setIncludeLocks(false);
	        hierFindResourcesOptions.setIncludeVersion(false); //since we're not really finding previous versions
	        hierFindResourcesOptions.setReturnType(cTypeId);
	        hierFindResourcesOptions.setIsTopDown(true);
	        hierFindResourcesOptions.setHonorPrimaryAssociation(false);
	        // With level 0 and no subfolders, the search covers only the target folder itself.
	        hierFindResourcesOptions.setLevel(0);
	        LabelId _currentReportingPeriodLabelId = null;
	        // A null label searches the current data rather than a labelled reporting period.
	        hierFindResourcesOptions.setLabelId(_currentReportingPeriodLabelId);
	        
	        ResourceSet set = (ResourceSet)rs.getSets().get(0); 
			hierFindResourcesOptions.setSetId(set.getSetId());
	
	        PropertyTypeId systemNameProperty;
	        try {
	            //Retrieve the propertyTypeId of the Name prop
	            BundleTypeId systemBundle = ms.getBundleTypeId("System Fields");
	            systemNameProperty = ms.getPropertyTypeId(systemBundle, "Name");
	        } catch (Exception e) {
	        	throw new IllegalStateException("Could not retrieve System Name property id for findResources condition", e);
	        }
	
	        /**
	         * Pass the top-level artifact name to populate the search condition
	         */
	        SimpleCondition condition = new SimpleCondition(systemNameProperty, 1, copyResourceName);
	        ContentTypeCriteria criteria = new ContentTypeCriteria(cTypeId);
	        criteria.addCondition(condition);
	
	        criteria.setAndOr(1);
	
	        hierFindResourcesOptions.addCriteria(criteria);
	
	        List<ResourceSummary> resources = rs.findResources(hierFindResourcesOptions); 
	         
	        return resources;
	    }
}
