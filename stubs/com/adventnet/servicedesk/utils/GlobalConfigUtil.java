package com.adventnet.servicedesk.utils;

/**
 * A plain stand-in for the host application's class of the same name, with only the members that
 * S247Util calls. The host's global settings are read from Java system properties, so
 * -D<parameter>=<value> sets one.
 */
public class GlobalConfigUtil
{

	private static GlobalConfigUtil instance = new GlobalConfigUtil();

	public static GlobalConfigUtil getInstance()
	{
		return instance;
	}

	/**
	 * this method gives the system property named like the parameter, or null when there is none. The
	 * category is not used.
	 */
	public String getGlobalConfigValue(String parameter, String category)
	{
		return System.getProperty(parameter);
	}

}
