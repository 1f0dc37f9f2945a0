package com.prilaro.sdk.admin.objectprofile;

/** Stand-in for the host's view of an object profile. */
public interface IProfileView {
}
