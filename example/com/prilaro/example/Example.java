package com.prilaro.example;

/**
 * Plays the user at the host: loads a scenario into the host stand-in, performs its operations and
 * prints what each changed. Usage: Example scenario.json
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// Every operation runs before anything is printed.
		for (String line : Scenario.load(args[0]).run()) {
			System.out.println(line);
		}
	}
}
