/*
 * Holds a program name and an installation file path, both set once by the constructor; no method
 * in the class changes them afterwards.
 */
package com.dorsatix.application.models;

public class LoadedProgramModel
{
	private String programName;
	private String installationFileFilePath;

	public LoadedProgramModel(final String programName, final String installationFileFilePath)
	{
		this.programName = programName;
		this.installationFileFilePath = installationFileFilePath;
	}
	
	public String getProgramName()
	{
		return this.programName;
	}

	public String getInstallationFileFilePath()
	{
		return this.installationFileFilePath;
	}
}
