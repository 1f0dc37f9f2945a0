package com.prilaro.aurora.cognos;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's reader of a report's CSV output: comma separated, fields may be quoted
 * with '"' (a doubled '"' inside stands for one); the first line holds the column titles and is
 * not a record; blank lines are skipped.
 */
public class CognosCSVReportOutputReader {

	private final String path;
	private BufferedReader reader;

	public CognosCSVReportOutputReader(String path) {
		this.path = path;
	}

	public void init() throws IOException {
		reader = Files.newBufferedReader(Path.of(path), StandardCharsets.UTF_8);
		reader.readLine();
	}

	/** The next record's fields, or null after the last one. */
	public String[] getNextRecord() throws IOException {
		String line = reader.readLine();
		while (line != null && line.isBlank()) {
			line = reader.readLine();
		}
		if (line == null) {
			return null;
		}
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
				field.append(c);
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString());
		return fields.toArray(new String[0]);
	}

	public void close() throws IOException {
		reader.close();
	}
}
