/*
 * Starts a MonitoringService on the port named by the monitoring.port system property, points the
 * global settings of S247Util at it, and runs each S247Util entry point as the host application
 * does. All tests share the properties file and the agent marker file in the folder of
 * S247Util.site247filename. Before each test, the settings are reset, initialise runs again and
 * both files are deleted, so no setup counts as done. S247Util's logger also writes into an
 * in-memory buffer, which lets the downgrade test look for the API key in the log.
 */
package com.calvodex.s247.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import javax.imageio.ImageIO;

import monitoring.MonitoringService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/**
 * Runs each job of S247Util as the host application calls it, against the monitoring service stand-in
 * and, through PATH, the installer stand-in. Surefire runs this in target/host/bin.
 */
public class S247UtilTest
{

	private static final String RESELLER = "R1";
	/**
	 * This is null when -Dmonitoring.port is not given, and Integer.parseInt then fails in
	 * startService before any test runs.
	 */
	private static final String PORT = System.getProperty("monitoring.port");
	private static final String SERVICE = "http://localhost:" + PORT;

	private static File propFile = new File(S247Util.site247filename);
	/**
	 * The tests treat this file's existence as the installed agent, and its first line as the API
	 * key that the install used.
	 */
	private static File agentFile = new File(propFile.getParentFile(), "Site24x7WindowsAgent.msi.installed");
	private static MonitoringService service;
	private static ByteArrayOutputStream log = new ByteArrayOutputStream();
	/**
	 * The handler buffers its output, so flush must be called before log is read.
	 */
	private static StreamHandler logHandler = new StreamHandler(log, new SimpleFormatter());

	@BeforeClass
	public static void startService() throws Exception
	{
		// One service and its in-memory accounts serve the whole class, so the sign-up tests use
		// different emails to keep "The username is taken" out of the way.
		service = new MonitoringService(Integer.parseInt(PORT), RESELLER);
		propFile.getParentFile().mkdirs();
		// An empty package file is enough for the install to succeed; one test deletes it to make
		// the installer fail.
		new File(propFile.getParentFile(), "Site24x7WindowsAgent.msi").createNewFile();
		logHandler.setLevel(Level.ALL);
		// Without Level.ALL on the logger, messages below INFO would never reach the handler, and
		// the key check would miss them.
		Logger.getLogger(S247Util.class.getName()).setLevel(Level.ALL);
		Logger.getLogger(S247Util.class.getName()).addHandler(logHandler);
	}

	@Before
	public void pointAtService() throws Exception
	{
		System.setProperty("SITE24X7_SERVER", SERVICE);
		System.setProperty("SITE24X7_RESELLERID", RESELLER);
		// Some tests point SITE24X7_SERVER elsewhere, so the settings are set and initialise is
		// run again before the files are deleted.
		new S247Util().initialise();
		propFile.delete();
		agentFile.delete();
	}

	@Test
	public void initialiseReadsTheResellerIdFromTheGlobalSettings()
	{
		assertEquals(RESELLER, S247Util.resellerid);
	}

	@Test
	public void propertiesFileMarksTheSetupAsDone() throws Exception
	{
		assertFalse(S247Util.isS247PropFileExist());
		propFile.createNewFile();
		assertTrue(S247Util.isS247PropFileExist());
	}

	@Test
	public void captchaIsShownUntilTheSetupIsDone() throws Exception
	{
		Hashtable table = S247Util.getCaptchaImage(null, null, null, null);
		assertCaptcha(table);
		// An empty proxyCorrect and a hidden proxyNeeded are what the host shows when the service
		// was reached without a proxy.
		assertEquals("", table.get("proxyCorrect"));
		assertEquals("display:none", table.get("proxyNeeded"));

		propFile.createNewFile();
		assertTrue(S247Util.getCaptchaImage(null, null, null, null).isEmpty());
	}

	@Test
	public void captchaComesThroughTheProxy() throws Exception
	{
		// The server name will not resolve, so the captcha can only arrive through the proxy at
		// localhost:PORT, which MonitoringService answers in proxy form.
		System.setProperty("SITE24X7_SERVER", "http://monitoring.example");
		new S247Util().initialise();
		assertCaptcha(S247Util.getCaptchaImage("localhost", PORT, null, null));
	}

	@Test
	public void signUpWithTheRightWordInstallsTheAgent() throws Exception
	{
		Hashtable table = S247Util.getCaptchaImage(null, null, null, null);
		// The '+' in the email must arrive as '+', not as a space, for the username check below to
		// pass.
		MockHttpSession session = signUp("new+tag@example.com", assertCaptcha(table), (String)table.get("Cookies"));

		assertEquals("true", session.getAttribute("PROCESSFINISHED"));
		assertEquals("s247.msg.agent.installed", session.getAttribute("SUCCESSMSG"));
		String key = Files.readAllLines(agentFile.toPath()).get(0);
		assertEquals("new+tag@example.com", service.account(key).username);
		assertReportLines(Files.readAllLines(propFile.toPath()), key);
	}

	@Test
	public void signUpWithAWrongWordEndsWithTheServiceMessage() throws Exception
	{
		Hashtable table = S247Util.getCaptchaImage(null, null, null, null);
		// The service removes the captcha on its first use, so a wrong word also uses up that
		// captcha.
		MockHttpSession session = signUp("wrong@example.com", "wrong", (String)table.get("Cookies"));

		assertEquals("true", session.getAttribute("PROCESSFINISHED"));
		assertEquals("The word does not match the image", session.getAttribute("SUCCESSMSG"));
		assertFalse(agentFile.exists());
		assertFalse(propFile.exists());
	}

	@Test
	public void installAgentProgressWritesTheKeyAndReportLinks() throws Exception
	{
		String key = service.createAccount("install@example.com", "FREE_RESELLER");
		S247Util.installAgentProgress(key);

		assertEquals("s247.msg.agent.installed", S247Util.s247message);
		assertTrue(agentFile.exists());
		assertReportLines(Files.readAllLines(propFile.toPath()), key);

		// Without the package the installer fails, and the message says so.
		File agentPackage = new File(propFile.getParentFile(), "Site24x7WindowsAgent.msi");
		propFile.delete();
		agentFile.delete();
		// The finally block puts the package back, so later tests can still install even if this
		// call throws.
		agentPackage.delete();
		try
		{
			S247Util.installAgentProgress(key);
		}
		finally
		{
			agentPackage.createNewFile();
		}
		assertTrue(S247Util.s247message.startsWith("Agent Installation message ::"));
		assertFalse(agentFile.exists());
	}

	@Test
	public void appendAvailPerfUrlAddsTheReportLinks() throws Exception
	{
		String key = service.createAccount("append@example.com", "FREE_RESELLER");
		service.addMonitor(key, "server1");
		Files.write(propFile.toPath(), ("apikey=" + key).getBytes("utf8"));

		S247Util.appendAvailPerfUrl(key, null, null, null, null);
		assertReportLines(Files.readAllLines(propFile.toPath()), key);
	}

	@Test
	public void downgradeSetsTheFreePackAndUninstallsTheAgent() throws Exception
	{
		String key = service.createAccount("paid@example.com", "PAID_RESELLER");
		List<String> lines = Arrays.asList("apikey=" + key, "perf=p", "avail=a");
		Files.write(propFile.toPath(), lines);
		agentFile.createNewFile();

		// A refusal and an unreachable service are both passed on, and the key stays out of the log.
		assertThrows(Exception.class, () -> S247Util.downgradeAccountandUninstallAgent("unknown", null, null, null, null));
		System.setProperty("SITE24X7_SERVER", "http://localhost:1");
		new S247Util().initialise();
		assertThrows(Exception.class, () -> S247Util.downgradeAccountandUninstallAgent(key, null, null, null, null));
		assertEquals(lines, Files.readAllLines(propFile.toPath()));
		assertEquals("PAID_RESELLER", service.account(key).pack);

		System.setProperty("SITE24X7_SERVER", SERVICE);
		new S247Util().initialise();
		// A successful downgrade leaves only the apikey line, removing the perf and avail lines.
		S247Util.downgradeAccountandUninstallAgent(key, null, null, null, null);
		assertEquals("FREE_RESELLER", service.account(key).pack);
		assertEquals(Arrays.asList("apikey=" + key), Files.readAllLines(propFile.toPath()));
		// The uninstall can finish after the call returns, so this loop waits up to 100 × 100 ms =
		// 10 s for the marker file to go.
		for (int i = 0; i < 100 && agentFile.exists(); i++)
		{
			Thread.sleep(100);
		}
		assertFalse(agentFile.exists());
		logHandler.flush();
		assertFalse(log.toString().contains(key));
	}

	/**
	 * Checks that the table holds a PNG captcha and its cookie, and gives the word that it shows.
	 */
	private static String assertCaptcha(Hashtable table) throws Exception
	{
		String image = (String)table.get("imageString");
		assertTrue(image.startsWith("data:image/png;base64,"));
		byte[] png = Base64.getDecoder().decode(image.substring("data:image/png;base64,".length()));
		assertNotNull(ImageIO.read(new ByteArrayInputStream(png)));
		// captchaWord only reads the entry and does not remove it, so the create call that follows
		// can still use the captcha.
		String word = service.captchaWord(new JSONObject((String)table.get("Cookies")).getString(MonitoringService.CAPTCHA_COOKIE));
		assertNotNull(word);
		return word;
	}

	private static MockHttpSession signUp(String email, String word, String cookies) throws Exception
	{
		MockHttpSession session = new MockHttpSession();
		Properties prop = new Properties();
		prop.put("session", session);
		prop.put("RESELLERID", S247Util.resellerid);
		prop.put("EMAILID", email);
		prop.put("secureWord", word);
		prop.put("cookies", cookies);
		S247Util.Site24x7AgentTask task = new S247Util.Site24x7AgentTask(prop);
		task.start();
		task.join();
		return session;
	}

	private static void assertReportLines(List<String> lines, String key)
	{
		assertEquals(3, lines.size());
		assertEquals("apikey=" + key, lines.get(0));
		// Only the prefix is checked, because monitor ids come from one counter shared by all
		// accounts and so depend on the order the tests run in.
		assertTrue(lines.get(1).startsWith("perf=" + SERVICE + "/report/responsetime?monitorid="));
		assertTrue(lines.get(2).startsWith("avail=" + SERVICE + "/report/availability?monitorid="));
	}

}
