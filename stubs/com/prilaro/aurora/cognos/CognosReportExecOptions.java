package com.prilaro.aurora.cognos;

/** Stand-in for the host's options of a report run: the output format and whether the output is saved to a file. */
public class CognosReportExecOptions {

	private String outputFormat;
	private boolean saveOutputToFile;

	public void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}

	public String getOutputFormat() {
		return outputFormat;
	}

	public void setSaveOutputToFile(boolean saveOutputToFile) {
		this.saveOutputToFile = saveOutputToFile;
	}

	public boolean getSaveOutputToFile() {
		return saveOutputToFile;
	}
}
