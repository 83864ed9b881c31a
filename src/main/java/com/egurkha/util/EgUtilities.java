package com.egurkha.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Runs commands for the tests.
 */
public class EgUtilities {

	public static EgUtilities createInstance()
	{
		return new EgUtilities();
	}

	/**
	 * Runs the command, found on PATH, and returns [its standard output lines, its standard error
	 * lines]; null when it cannot be started.
	 */
	public ArrayList getExecOutputLines(String command)
	{
		// The command is split on whitespace with no shell, so quotes, pipes and arguments
		// containing spaces are not understood.
		StringTokenizer st = new StringTokenizer(command);
		ArrayList cmdArgs = new ArrayList();
		while (st.hasMoreTokens())
		{
			cmdArgs.add(st.nextToken());
		}
		try
		{
			Process process = new ProcessBuilder(cmdArgs).start();
			ArrayList result = new ArrayList();
			// Standard output is read to its end before standard error. The exit code is never
			// looked at.
			result.add(readLines(process.getInputStream()));
			result.add(readLines(process.getErrorStream()));
			process.waitFor();
			return result;
		}
		catch (Exception e)
		{
			// Null when the program cannot be started, for instance when it is not on PATH, or
			// when reading fails.
			e.printStackTrace();
			return null;
		}
	}

	private ArrayList readLines(InputStream in) throws Exception
	{
		ArrayList lines = new ArrayList();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line = null;
		while ((line = reader.readLine()) != null)
		{
			lines.add(line);
		}
		reader.close();
		return lines;
	}
}
