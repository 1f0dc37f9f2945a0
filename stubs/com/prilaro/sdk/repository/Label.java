package com.prilaro.sdk.repository;

/** Stand-in for the host's label; the store keeps one, "Current Reporting Period". */
public class Label {

	public LabelId getLabelId() {
		return new LabelId(1);
	}
}
