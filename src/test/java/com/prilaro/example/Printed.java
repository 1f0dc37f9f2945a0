package com.prilaro.example;

import java.util.List;

/** What a scenario's run printed, by operation. */
public class Printed {

	/** The lines that the nth operation whose title starts with the given text printed. */
	public static List<String> after(List<String> out, String title, int nth) {
		int start = -1;
		for (int i = 0, seen = 0; i < out.size() && start < 0; i++) {
			if (out.get(i).startsWith("> " + title) && seen++ == nth) {
				start = i + 1;
			}
		}
		int end = start;
		while (end < out.size() && !out.get(end).startsWith("> ")) {
			end++;
		}
		return out.subList(start, end);
	}
}
