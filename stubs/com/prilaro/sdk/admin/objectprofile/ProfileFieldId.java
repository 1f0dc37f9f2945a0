package com.prilaro.sdk.admin.objectprofile;

/** Stand-in for the host's id of a field of an object profile. The store keeps no object profiles, so none is made. */
public class ProfileFieldId {
}
