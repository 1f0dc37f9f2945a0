package com.prilaro.aurora.cognos;

import com.cognos.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.cognos.developer.schemas.bibus._3.ParameterValue;
import com.cognos.developer.schemas.bibus._3.ReportService_PortType;
import com.prilaro.aurora.common.AuroraEnv;
import com.prilaro.sdk.HostStore;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/**
 * Stand-in for the host's report runs. The output of a report is a file that the scenario
 * provides: in the folder that the environment property "report.folder" names, the report path
 * (without its leading "/") with the output format as extension, e.g. "Indicators/KPI List.csv".
 * The stand-in does not evaluate reports, so the parameters do not filter that output. A run whose
 * output is saved to a file gets a copy of its own under the home directory's "reports" folder.
 */
public class CognosComputationHelper {

	public static final String FOLDER_SETTING = "report.folder";

	public static ParameterValue[] createCognosParameters(Map<String, String[]> params) {
		return params.entrySet().stream().map(param -> new ParameterValue(param.getKey(), param.getValue())).toArray(ParameterValue[]::new);
	}

	/** The path of the report's output; a report without an output file fails. */
	public static String executeReport(String reportPath, CognosReportExecOptions options, ParameterValue[] params,
			ReportService_PortType reportPort, ContentManagerService_PortType contentPort) throws Exception {
		String folder = AuroraEnv.getProperty(FOLDER_SETTING);
		Path output = Path.of(folder == null ? "" : folder, reportPath.replaceFirst("^/+", "") + "." + options.getOutputFormat().toLowerCase());
		if (folder == null || !Files.isRegularFile(output)) {
			throw new FileNotFoundException("The report server has no output for " + reportPath + " (" + output + ")");
		}
		if (!options.getSaveOutputToFile()) {
			return output.toString();
		}
		Path saved = Path.of(HostStore.get().homeDir, "reports", "report-" + HostStore.get().nextId() + "." + options.getOutputFormat().toLowerCase());
		Files.createDirectories(saved.getParent());
		return Files.copy(output, saved, StandardCopyOption.REPLACE_EXISTING).toString();
	}
}
