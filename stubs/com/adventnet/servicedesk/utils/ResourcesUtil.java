package com.adventnet.servicedesk.utils;

/**
 * A plain stand-in for the host application's class of the same name, with only the member that
 * S247Util calls.
 */
public class ResourcesUtil
{

	/**
	 * this method gives the host's working folder, here the process's working folder.
	 */
	public static String getUserDir()
	{
		return System.getProperty("user.dir");
	}

}
