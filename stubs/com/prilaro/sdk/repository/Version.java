package com.prilaro.sdk.repository;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host's version of an object: its comment and bundles of field values. */
public class Version {

	private String comment;
	private ArrayList<Bundle> bundles;
	VersionId versionId;
	Resource owner;

	public Version(String comment, long size, List<Bundle> bundles) {
		this.comment = comment;
		this.bundles = new ArrayList<Bundle>(bundles);
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/** The bundles' values go to the object the version is of. */
	public void setBundles(ArrayList<Bundle> bundles) {
		this.bundles = bundles;
		if (owner != null) {
			owner.setVersions(List.of(this));
		}
	}

	public VersionId getVersionId() {
		return versionId;
	}

	/** The bundle of this type, or null. */
	public Bundle getBundle(com.prilaro.sdk.metadata.BundleTypeId id) {
		for (Bundle bundle : bundles) {
			if (bundle.getBundleType().getBundleTypeId().equals(id)) {
				return bundle;
			}
		}
		return null;
	}

	public ArrayList<Bundle> getBundles() {
		return bundles;
	}
}
