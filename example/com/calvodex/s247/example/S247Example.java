package com.calvodex.s247.example;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.bind.DatatypeConverter;

import org.springframework.mock.web.MockHttpSession;

import com.calvodex.s247.util.S247Util;

/**
 * A short example that plays the host application's part and calls S247Util as the host does. The
 * global settings come from -D system properties (SITE24X7_SERVER, SITE24X7_RESELLERID), and so does
 * the optional proxy: -Dproxy.server, -Dproxy.port, -Dproxy.user and -Dproxy.password.
 * 
 * signup EMAIL: shows the captcha in captcha.png, asks for its word and runs the sign-up task.
 * install KEY, reports KEY, downgrade KEY: installs the agent, adds the report links, or downgrades
 * the account and uninstalls the agent. Each command ends by printing the properties file.
 */
public class S247Example
{

	public static void main(String[] args) throws Exception
	{
		if (args.length != 2)
		{
			System.out.println("usage: S247Example signup EMAIL | install KEY | reports KEY | downgrade KEY");
			System.exit(2);
		}
		new S247Util().initialise();

		String pserver = System.getProperty("proxy.server");
		String pport = System.getProperty("proxy.port");
		String puser = System.getProperty("proxy.user");
		String ppwd = System.getProperty("proxy.password");

		if ("signup".equals(args[0]))
		{
			signUp(args[1], pserver, pport, puser, ppwd);
		}
		else if ("install".equals(args[0]))
		{
			S247Util.installAgentProgress(args[1]);
		}
		else if ("reports".equals(args[0]))
		{
			S247Util.appendAvailPerfUrl(args[1], pserver, pport, puser, ppwd);
		}
		else if ("downgrade".equals(args[0]))
		{
			S247Util.downgradeAccountandUninstallAgent(args[1], pserver, pport, puser, ppwd);
		}

		File site247file = new File(S247Util.site247filename);
		System.out.println(site247file.getCanonicalPath() + ":");
		System.out.println(site247file.exists() ? new String(Files.readAllBytes(site247file.toPath()), "utf8") : "(none)");
	}

	/**
	 * this method does what the host's sign-up page does: captcha, word, then the task, whose messages it
	 * prints until the task has ended.
	 */
	private static void signUp(String email, String pserver, String pport, String puser, String ppwd) throws Exception
	{
		if (S247Util.isS247PropFileExist())
		{
			System.out.println("The setup is done already.");
			return;
		}
		Hashtable table = S247Util.getCaptchaImage(pserver, pport, puser, ppwd);
		String image = (String)table.get("imageString");
		if (image == null)
		{
			System.out.println("No captcha came from the monitoring service.");
			return;
		}
		Files.write(Paths.get("captcha.png"), DatatypeConverter.parseBase64Binary(image.substring(image.indexOf(',') + 1)));
		System.out.print("Type the word that captcha.png shows: ");
		String word = new BufferedReader(new InputStreamReader(System.in)).readLine();

		// The host's page polls the session; this one prints each new message as the task sets it.
		MockHttpSession session = new MockHttpSession()
		{
			@Override
			public void setAttribute(String name, Object value)
			{
				if ("SUCCESSMSG".equals(name) && !value.equals(getAttribute(name)))
				{
					System.out.println(value);
				}
				super.setAttribute(name, value);
			}
		};
		Properties prop = new Properties();
		prop.put("session", session);
		prop.put("RESELLERID", S247Util.resellerid);
		prop.put("EMAILID", email);
		prop.put("secureWord", word);
		prop.put("cookies", table.get("Cookies"));
		String[][] proxy = { { "PROXYSERVER", pserver }, { "PROXYPORT", pport }, { "PROXYUSERNAME", puser },
				{ "PROXYPASSWORD", ppwd } };
		for (String[] setting : proxy)
		{
			if (setting[1] != null)
			{
				prop.put(setting[0], setting[1]);
			}
		}

		S247Util.Site24x7AgentTask task = new S247Util.Site24x7AgentTask(prop);
		task.start();
		task.join();
	}

}
