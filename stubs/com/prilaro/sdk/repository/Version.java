package com.prilaro.sdk.repository;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host's version of an object: its comment and bundles of field values. */
public class Version {

	private final String comment;
	private final ArrayList<Bundle> bundles;

	public Version(String comment, long size, List<Bundle> bundles) {
		this.comment = comment;
		this.bundles = new ArrayList<Bundle>(bundles);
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
