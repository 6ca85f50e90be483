/*
 * Creates accounts on a monitoring service through its JSON API, installs or uninstalls the
 * service's Windows agent with msiexec in background threads, and records the customer API key
 * plus two report URLs in a properties file. All requests go through setProxy and then a read loop
 * (urlConn, createUrlCon or createUrlConnection), each building its URL from the static server
 * base that initialise can replace from global configuration. Site24x7AgentTask runs the whole
 * signup sequence and reports progress through HttpSession attributes, while installAgentProgress
 * reports through the shared static s247message. Both install paths write the properties file only
 * when it is absent; appendAvailPerfUrl appends to it and the downgrade path overwrites it with
 * only the key.
 */
package com.calvodex.s247.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import javax.xml.bind.DatatypeConverter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static except initialise and the nested task's own members, so the fields below
 * are one shared state for all callers in the JVM.
 */
public class S247Util
{


	private static Logger logger = Logger.getLogger(S247Util.class.getName());

	/**
	 * Base URL that every request path below is appended to; initialise replaces it.
	 */
	private static String site24x7server = "https://monitoring.example";
	/**
	 * Used only by the changepack URL in downgradeAccountandUninstallAgent; the task reads its own
	 * reseller id from its properties instead.
	 */
	public static String resellerid = "YOUR_RESELLER_ID";
	/**
	 * Anchor for both the agent folder and the properties file, which sit in a sibling folder
	 * reached through "..".
	 */
	private static String currentDir = ResourcesUtil.getUserDir();

	/**
	 * For example, a user dir of /opt/app/bin gives /opt/app/bin/../site24x7/site24x7.properties,
	 * which holds an apikey= line and optionally perf= and avail= lines.
	 */
	public static String site247filename = currentDir + File.separator + ".." + File.separator + "site24x7" + File.separator
			+ "site24x7.properties";
	/**
	 * A bare file name that msiexec resolves against the process working directory, which each
	 * launcher sets to the site24x7 folder.
	 */
	private static String installfile = "Site24x7WindowsAgent.msi";
	/**
	 * Progress value shared by every caller of installAgentProgress: either a message key such as
	 * s247.msg.agent.init or free text built from an error.
	 */
	public static String s247message = "s247.msg.initiate";

	/**
	 * this method reads the site24x7 server and reseller id from the global configuration.
	 */
	public void initialise() throws Exception
	{
		// Both values take whatever the global configuration returns, and every later request and
		// task start reads these fields, so later requests use the configured values only once
		// this has run.
		site24x7server = GlobalConfigUtil.getInstance().getGlobalConfigValue("SITE24X7_SERVER", "S24X7");
		resellerid = GlobalConfigUtil.getInstance().getGlobalConfigValue("SITE24X7_RESELLERID", "S24X7");

		logger.log(Level.INFO, "after S247Util initialize..--->" + site24x7server + resellerid);
	}

	/**
	 * Returns Proxy.NO_PROXY when pserver is null or the literal text "null"; otherwise pport must
	 * parse as an integer, for example ("host", "3128") gives an HTTP proxy at host:3128.
	 * Credentials are installed with Authenticator.setDefault, which is JVM-wide and stays in
	 * place until another call replaces it.
	 */
	public static Proxy setProxy(String pserver, String pport, String puser, String pwd)
	{
		Proxy proxy = Proxy.NO_PROXY;
		if (pserver != null && !"null".equals(pserver))
		{
			// A null or non-numeric port throws NumberFormatException out of this method.
			SocketAddress sockAddress = new InetSocketAddress(pserver, new Integer(pport).intValue());
			proxy = new Proxy(Proxy.Type.HTTP, sockAddress);
			if (puser != null && pwd != null)
			{
				Authenticator.setDefault(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication()
					{
						return new PasswordAuthentication(puser, pwd.toCharArray());
					}
				});
			}
		}

		return proxy;
	}

	/**
	 * this method takes care of making basic url connection to site24x7.com api.
	 */
	private static String urlConn(String url, String pserver, String pport, String puser, String pwd) throws Exception
	{
		// Returns the response body as one string, or null after any failure, which is logged
		// rather than thrown.
		BufferedReader bis = null;
		String content = null;

		try
		{

			Proxy proxy = setProxy(pserver, pport, puser, pwd);

			URLConnection con = new URL(url).openConnection(proxy);

			con.setDoOutput(true);
			con.setDoInput(true);
			con.setUseCaches(false);

			// Only the connect phase is bounded, at 180000 ms (three minutes); reading uses the
			// connection's default read timeout.
			con.setConnectTimeout(180000);

			bis = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String line = null;
			StringBuilder sb = new StringBuilder();
			// Lines are joined without separators, so line breaks in the body are lost; a JSON
			// body still parses the same.
			while ((line = bis.readLine()) != null)
			{
				sb.append(line);
			}

			content = sb.toString();

		}
		catch (Throwable t)
		{
			// Only the part before '?' is logged, so the query string carrying apikey or
			// userapikey stays out of the log.
			logger.log(Level.SEVERE, "Exception occured while creating connection for :: " + url.split("\\?")[0]
					+ ":: Error message::" + t.getMessage());
			t.printStackTrace();
			// content is still null here because it is only assigned after the read loop
			// completes, so callers must handle a null result.
			return content;
		}
		finally
		{
			if (bis != null)
			{
				bis.close();
			}
		}

		return content;

	}

	/**
	 * this method checks site24x7 property file exists or not.
	 */
	public static boolean isS247PropFileExist()
	{
		// Only existence is checked; callers use it to skip the captcha fetch and to avoid
		// rewriting an existing properties file.
		File site247file = new File(site247filename);

		return site247file.exists();

	}

	/**
	 * this method appends the perf and avail report urls to the site24x7 property file.
	 */
	public static void appendAvailPerfUrl(String customerAPIKey, String pserver, String pport, String puser, String ppwd)
			throws Exception
	{

		BufferedWriter bw = null;
		try
		{
			File site247file = new File(site247filename);

			// listmonitors is queried with the customer's key; the reply must be a JSON array, and
			// anything else fails parsing and ends in the catch.
			String url = site24x7server + "/api/json/listmonitors" + "?apikey=" + customerAPIKey;
			String listofmonitors = urlConn(url, pserver, pport, puser, ppwd);

			// Opened in append mode before parsing, so a parse failure leaves the file unchanged,
			// and a success adds lines after the existing content.
			bw = new BufferedWriter(new FileWriter(site247file.getAbsoluteFile(), true));

			JSONArray json = new JSONArray(listofmonitors);

			// isNull(1) is also true when the array has fewer than two elements, in which case
			// nothing is appended. For example [x,
			// {"monitor":[{"responsetimereport":"R","availabilityreport":"A"}]}] appends perf=R
			// and avail=A from the first monitor.
			if (json != null && !json.isNull(1))
			{
				// The install paths write the apikey line without a trailing newline, so this
				// break keeps perf= on its own line.
				bw.newLine();

				JSONObject jobj = json.getJSONObject(1);

				JSONArray jarr = (JSONArray)jobj.get("monitor");

				JSONObject item = jarr.getJSONObject(0);

				String resurl = "perf=" + item.getString("responsetimereport");
				String availurl = "avail=" + item.getString("availabilityreport");

				bw.write(resurl);
				bw.newLine();
				bw.write(availurl);
				bw.newLine();

			}
		}
		catch (Throwable t)
		{
			logger.log(Level.SEVERE, "Exception occured while writing site24x7 property file :: " + t.getMessage());
			t.printStackTrace();
			// The failure reaches the caller after logging, while the finally block still closes
			// the writer.
			throw t;
		}
		finally
		{
			if (bw != null)
			{
				bw.close();
			}
		}
	}

	/**
	 * this method takes care of downgrade site24x7.com account to free version and unistall site24x7 window agent.
	 */
	public static void downgradeAccountandUninstallAgent(String customerAPIKey, String pserver, String pport, String puser, String ppwd)
			throws Exception
	{

		BufferedWriter bw = null;
		try
		{
			File site247file = new File(site247filename);
			// The customer is moved to the FREE_RESELLER pack under the static reseller id; the
			// key travels as userapikey.
			String url = site24x7server + "/api/json/account/changepack?resellerid=" + resellerid
					+ "&packname=FREE_RESELLER&userapikey=" + customerAPIKey;
			String result = urlConn(url, pserver, pport, puser, ppwd);

			// Logged at FINE with the server's reply, but the query string is cut off as in
			// urlConn.
			logger.log(Level.FINE, "Inside method downgrade site24x7.com account and uninstall of Site24x7WindowsAgent ::"
					+ url.split("\\?")[0] + " :: result ::" + result);

			// Success is a case-insensitive "success" substring anywhere in the response. Any other
			// response, or a null one, ends in the catch, which passes the failure on to the caller.
			if (result.toLowerCase().contains("success"))
			{ 
				logger.log(Level.INFO, "Inside success");
				// SIMPLE TEXT FILE
				bw = new BufferedWriter(new FileWriter(site247file.getAbsoluteFile(), false));

				// The writer above was opened with append false, so this line replaces the whole
				// file and the perf and avail lines are dropped.
				String content = "apikey=" + customerAPIKey;
				bw.write(content);

				// The uninstall runs on its own thread and this method does not wait for it, so
				// the caller cannot learn the exit status, which is only logged.
				Thread uninstallAgent = new Thread()
				{
					@Override
					public void run()
					{
						try
						{

							logger.log(Level.INFO, "Inside thread");
							String workingDir = currentDir + File.separator + ".." + File.separator + "site24x7";

							List<String> cmdargs = new LinkedList<String>();

							// msiexec /uninstall with /qn removes the agent without any user
							// interface.
							cmdargs.add("msiexec.exe");
							cmdargs.add("/uninstall");
							cmdargs.add(installfile);
							cmdargs.add("/qn");

							String[] command = cmdargs.toArray(new String[cmdargs.size()]);
							ProcessBuilder pb = new ProcessBuilder(command);

							pb.directory(new File(workingDir));
							Process p = pb.start();
							// Standard error is read only after the process exits, and its text
							// goes only to the FINE log.
							int exitstatus = p.waitFor();

							BufferedReader br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
							String line = null;
							StringBuilder sb = new StringBuilder();

							while ((line = br.readLine()) != null)
							{
								sb.append(line);
							}
							br.close();

							logger.log(Level.FINE, "Uninstallation of Site24x7WindowsAgent :: Exit status :: " + exitstatus
									+ " result :: " + sb);

							p.destroy();
						}
						catch (Throwable t)
						{
							logger.log(Level.SEVERE, "Exception occured while uninstalling Site24x7WindowsAgent :: " + t.getMessage());
							t.printStackTrace();
						}
					}

				};

				uninstallAgent.start();

			}
			else
			{
				// The server's reply becomes the exception message, which the catch below logs and
				// passes on.
				throw new Exception(result);
			}
		}
		catch (Throwable t)
		{
			logger.log(Level.SEVERE, "Exception occured while downgrade account in site24x7.com :: " + t.getMessage());
			t.printStackTrace();
			throw t;
		}
		finally
		{
			if (bw != null)
			{
				bw.close();
			}
		}
	}

	/**
	 * this method get the captcha text image from site24x7.com server
	 * 
	 * @param pserver
	 * @param pport
	 * @param puser
	 * @param ppwd
	 * @return
	 * @throws IOException
	 */
	public static Hashtable getCaptchaImage(String pserver, String pport, String puser, String ppwd) throws IOException
	{

		InputStream is = null;
		ByteArrayOutputStream baos = null;
		HttpURLConnection icon = null;

		Hashtable<String, Object> props = new Hashtable<String, Object>();

		try
		{
			// When the properties file already exists, nothing is fetched and the returned table
			// is empty.
			if (!S247Util.isS247PropFileExist())
			{

				// ct carries the current time, so each request URL differs and no cached image is
				// returned.
				String imageurl = site24x7server + "/getImage?r=AN&ct=" + System.currentTimeMillis();

				// site24x7.com server proxy settings for making url connection
				Proxy proxy = S247Util.setProxy(pserver, pport, puser, ppwd);

				icon = (HttpURLConnection)(new URL(imageurl).openConnection(proxy));
				icon.setDoOutput(true);
				icon.setDoInput(true);
				icon.setUseCaches(false);
				icon.setConnectTimeout(180000);
				// Calling getResponseCode sends the request so the headers below can be read; the
				// status value itself is not checked.
				icon.getResponseCode();

				Map<String, List<String>> headerField = icon.getHeaderFields();
				// A reply without Set-Cookie yields an empty list, so Cookies becomes the empty
				// JSON object {}.
				List<String> cookies = headerField.getOrDefault("Set-Cookie", new LinkedList<String>());

				JSONObject cjson = new JSONObject();

				for (String c : cookies)
				{
					// The name runs up to the first '=', and the value from there to the first ';'.
					// For example, "sid=abc; Path=/; HttpOnly" gives sid -> abc. A header without ';'
					// throws, which ends in the catch.
					String cookieName = c.substring(0, c.indexOf("="));
					String cookieValue = c.substring(c.indexOf('=') + 1, c.indexOf(';'));
					cjson.put(cookieName, cookieValue);
				}

				// Stored as a JSON object string, the same shape that createUrlCon and
				// createUrlConnection turn back into a Cookie header.
				props.put("Cookies", cjson.toString());

				is = icon.getInputStream();
				baos = new ByteArrayOutputStream();
				// The body is copied in chunks of up to 16384 bytes until read returns -1.
				byte[] data = new byte[16384];
				int nRead;
				while ((nRead = is.read(data, 0, data.length)) != -1)
				{
					baos.write(data, 0, nRead);
				}

				// The bytes are base64 encoded into a data URI labelled image/png, whatever format
				// the server sent.
				props.put("imageString", "data:image/png;base64,"
						+ DatatypeConverter.printBase64Binary(baos.toByteArray()));
				// These are inline style values: an empty string leaves an element shown and
				// display:none hides it, so a successful fetch hides the proxy-needed element.
				props.put("proxyCorrect", "");
				props.put("proxyNeeded", "display:none");

			}
		}
		catch (Throwable e)
		{
			String errorMessage = e.getMessage();
			logger.log(Level.SEVERE, "Exception while getting captcha image from Site24x7.com ::" + errorMessage);
			if (errorMessage != null)
			{
				// Only a "Connection timed out" message flips the two styles to show the
				// proxy-needed element; any other error sets neither key.
				if (errorMessage.contains("Connection timed out"))
				{
					props.put("proxyNeeded", "");
					props.put("proxyCorrect", "display:none");
				}
			}
			props.put("showEmailTextbox", "false");
			e.printStackTrace();
			// Whatever keys were set before the failure are returned along with
			// showEmailTextbox=false; the finally block still closes both streams.
			return props;
		}
		finally
		{
			if (is != null)
			{
				is.close();
			}
			if (baos != null)
			{
				baos.close();
			}
		}
		return props;
	}

	/**
	 * A thread that creates the account, installs the agent with the returned key, then writes the
	 * properties file. Progress is published as SUCCESSMSG, a message key or text, and
	 * PROCESSFINISHED="true" on the session taken from its properties.
	 */
	public static class Site24x7AgentTask extends Thread
	{
		Properties prop = new Properties();
		HttpSession session = null;
		/**
		 * Written both by this thread and by the inner install thread, and copied to SUCCESSMSG
		 * after each change.
		 */
		String successMessage = "s247.msg.start";

		/**
		 * The properties must carry the HttpSession under the key "session", since every progress
		 * update goes through it.
		 */
		public Site24x7AgentTask(Properties prop)
		{
			this.prop = prop;
			this.session = (HttpSession)prop.get("session");
		}

		/**
		 * Works like urlConn but can send cookies, and on failure it also publishes the failure
		 * text to SUCCESSMSG before returning null.
		 */
		private String createUrlCon(String url, String pserver, String pport, String puser, String pwd, String cookies)
				throws Exception
		{
			BufferedReader bis = null;
			String content = null;

			try
			{

				Proxy proxy = S247Util.setProxy(pserver, pport, puser, pwd);

				URLConnection con = new URL(url).openConnection(proxy);
				if (cookies != null)
				{
					// Each pair of the cookie JSON becomes key=value; in the keys' iteration
					// order, for example {"a":"1","b":"2"} gives "a=1;b=2;".
					JSONObject cookiesjson = new JSONObject(cookies);
					Iterator<String> itr = cookiesjson.keys();
					String setcookie = "";
					while (itr.hasNext())
					{
						String key = itr.next();
						setcookie = setcookie + key + "=" + cookiesjson.get(key) + ";";
					}
					con.setRequestProperty("Cookie", setcookie);
				}

				con.setDoOutput(true);
				con.setDoInput(true);
				con.setUseCaches(false);

				con.setConnectTimeout(180000);
				con.connect();
				bis = new BufferedReader(new InputStreamReader(con.getInputStream()));

				String line = null;
				StringBuilder sb = new StringBuilder();

				while ((line = bis.readLine()) != null)
				{
					sb.append(line);
				}

				content = sb.toString();

			}
			catch (Throwable t)
			{
				logger.log(Level.SEVERE, "Exception occured while creating connection for :: " + url.split("\\?")[0]
						+ ":: Error message::" + t.getMessage());
				successMessage = "Account creation initiated failed due to ::" + t.getMessage();
				session.setAttribute("SUCCESSMSG", successMessage);
				t.printStackTrace();
				return content;
			}
			finally
			{
				if (bis != null)
				{
					bis.close();
				}
			}

			return content;

		}

		/**
		 * Runs three stages, each in its own try: account creation, agent install, and property
		 * writing. A failure in one stage is published to the session rather than aborting the
		 * thread, and PROCESSFINISHED is set to "true" at the end in every case.
		 */
		@Override
		public void run()
		{

			try
			{
				logger.log(Level.FINE, "Input properties for making connection with site24x7::" + prop.keySet());
				session.setAttribute("SUCCESSMSG", successMessage);

				String reseller_apikey = (String)prop.get("RESELLER_APIKEY");
				// This local shadows the static resellerid, so account creation uses the value
				// from the properties.
				String resellerid = (String)prop.get("RESELLERID");
				String username = (String)prop.get("EMAILID");
				String pserver = (String)prop.get("PROXYSERVER");
				String pport = (String)prop.get("PROXYPORT");
				String pusername = (String)prop.get("PROXYUSERNAME");
				String ppwd = (String)prop.get("PROXYPASSWORD");
				String captcha_key_name = (String)prop.get("captcha_key_name");
				String secureWord = (String)prop.get("secureWord");
				String cookies = (String)prop.get("cookies");

				String apiuri = "/api/json/account/create";
				// Only username and secureWord are URL-encoded; encoding runs before the inner
				// try, so a failure here lands in the outermost catch.
				String url = site24x7server + apiuri + "?resellerid=" + resellerid + "&username="
						+ URLEncoder.encode(username, "UTF-8") + "&packname=FREE_RESELLER&tz=GMT+5.30&cc=en&secureWord="
						+ URLEncoder.encode(secureWord, "UTF-8");

				String customerAPIKey = null;

				String proxyString = "";

				List<String> cmdargs = new LinkedList<String>();

				cmdargs.add("msiexec.exe");
				cmdargs.add("/i");
				cmdargs.add(installfile);

				try
				{

					// With a proxy, the installer receives ENABLEPROXY plus host:port and
					// credentials, for example server h and port 3128 gives
					// ProxyServerName=h:3128.
					if (pserver != null)
					{
						cmdargs.add("ENABLEPROXY=yes");
						cmdargs.add("ProxyServerName=" + pserver + ":" + pport);
						cmdargs.add("ProxyUserName=" + pusername);
						cmdargs.add("ProxyPassword=" + ppwd);
					}

					successMessage = "s247.msg.initiate";
					session.setAttribute("SUCCESSMSG", successMessage);
					// The raw response body is taken as the customer API key when it holds no
					// error.
					customerAPIKey = createUrlCon(url, pserver, pport, pusername, ppwd, cookies);
					logger.log(Level.FINE, "Username :: " + username);

					// A null reply from a failed connection throws here and lands in the catch
					// below, which overwrites the message that createUrlCon published.
					if (customerAPIKey.toLowerCase().contains("error"))
					{
						// The message is cut from after message": up to the last }}} and its
						// quotes are removed. For example {"response":{"error":{"message":"Bad
						// word"}}} gives Bad word; a reply without }}} makes substring throw into
						// the catch below.
						successMessage = customerAPIKey.substring(customerAPIKey.indexOf("message\":") + 9,
								customerAPIKey.lastIndexOf("}}}"));
						successMessage = successMessage.replaceAll("\"", "");
						session.setAttribute("PROCESSFINISHED", "true");

					}
					else
					{
						// An empty body counts as failure and ends the process early.
						if (customerAPIKey.length() <= 0)
						{
							session.setAttribute("PROCESSFINISHED", "true");
							successMessage = "Account created failed for user :: " + username;
						}
						else
						{
							// PROCESSFINISHED is left unset on success because the install stage
							// still follows.
							successMessage = "Account created successfully for E-mail :: " + username;
						}
					}
					session.setAttribute("SUCCESSMSG", successMessage);
				}
				catch (Throwable t)
				{
					logger.log(Level.SEVERE, "Exception occured while creating account for :: " + username + ":: Error message::"
							+ t.getMessage());
					successMessage = "Account creation initiated failed due to ::" + t.getMessage();
					session.setAttribute("SUCCESSMSG", successMessage);
					t.printStackTrace();
				}

				try
				{

					// Install proceeds only for a non-empty reply that holds neither "response"
					// nor any case of "error", so any JSON envelope reply skips the install.
					if ((customerAPIKey != null) && (customerAPIKey.length() > 0) && !customerAPIKey.contains("response")
							&& !customerAPIKey.toLowerCase().contains("error"))
					{
						final String workingDir = currentDir + File.separator + ".." + File.separator + "site24x7";

						// The key is passed as the EDITA1 installer property, then /qn for a
						// silent install.
						cmdargs.add("EDITA1=" + customerAPIKey);
						cmdargs.add("/qn");

						final String[] command = cmdargs.toArray(new String[cmdargs.size()]);
						successMessage = "s247.msg.agent.init";
						session.setAttribute("SUCCESSMSG", successMessage);
						// The install thread shares successMessage and the session with this task,
						// so it can still update them after the join below times out.
						Thread installAgent = new Thread()
						{
							public void run()
							{
								try
								{

									ProcessBuilder pb = new ProcessBuilder(command);

									pb.directory(new File(workingDir));
									Process p = pb.start();
									int exitstatus = p.waitFor();

									BufferedReader br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
									String line = null;
									StringBuilder content = new StringBuilder();
									while ((line = br.readLine()) != null)
									{
										content.append(line);
									}
									br.close();

									logger.log(Level.FINE, "Installation of Site24x7WindowsAgent :: Exit status :: " + exitstatus
											+ " result :: " + content);

									p.destroy();

									// Empty standard error counts as a successful install; any
									// error text is shown to the user.
									if (content.toString().length() == 0)
									{
										successMessage = "s247.msg.agent.installed";
									}
									else
									{
										successMessage = "Agent Installation message ::" + content;
									}
									session.setAttribute("SUCCESSMSG", successMessage);
								}
								catch (Throwable t)
								{
									logger.log(Level.SEVERE, "Exception occured while installing Site24x7WindowsAgent :: "
											+ t.getMessage());
									t.printStackTrace();
									successMessage = "Monitoring Agent installation failed due to ::" + t.getMessage();
									session.setAttribute("SUCCESSMSG", successMessage);
								}
							}

						};

						installAgent.start();

						// If the installer is still running after the wait, the task moves on
						// anyway.
						installAgent.join(300000); // 5 minutes to finish

						// The monitor listing is requested only after this extra one-minute pause,
						// whether or not the install finished.
						Thread.sleep(60000);
						BufferedWriter bw = null;
						try
						{

							// An existing properties file is kept as it is and no monitors are
							// queried.
							if (!isS247PropFileExist())
							{

								File site247file = new File(site247filename);

								apiuri = "/api/json/listmonitors";
								url = site24x7server + apiuri + "?apikey=" + customerAPIKey;
								// Sent without cookies; on failure this returns null and also
								// replaces SUCCESSMSG with the failure text.
								String listofmonitors = createUrlCon(url, pserver, pport, pusername, ppwd, null);

								String content = "apikey=" + customerAPIKey;

								// The site24x7 folder is created if it is missing, and
								// FileOutputStream then truncates the new file.
								site247file.getParentFile().mkdirs();

								site247file.createNewFile();

								// SIMPLE TEXT WRITING IN FILE WITH UTF8 CHARSET
								bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(site247file.getAbsoluteFile()),
										"utf8"));

								bw.write(content);

								JSONArray json = new JSONArray(listofmonitors);

								if (json != null && !json.isNull(1))
								{
									bw.newLine();

									JSONObject jobj = json.getJSONObject(1);

									JSONArray jarr = (JSONArray)jobj.get("monitor");

									JSONObject item = jarr.getJSONObject(0);

									String resurl = "perf=" + item.getString("responsetimereport");
									String availurl = "avail=" + item.getString("availabilityreport");

									bw.write(resurl);
									bw.newLine();
									bw.write(availurl);
									bw.newLine();

								}

							}
						}
						catch (Throwable t)
						{
							// A failure while writing the file is only logged; the user still sees
							// the last install message.
							logger.log(Level.SEVERE, "Exception occured while writing site24x7 property file :: " + t.getMessage());
							t.printStackTrace();
						}
						finally
						{
							if (bw != null)
							{
								bw.close();
							}
						}
					}

				}
				catch (Throwable t)
				{
					// Interruption of the join or sleep above ends here and closes the process
					// early.
					session.setAttribute("PROCESSFINISHED", "true");
					logger.log(Level.SEVERE, "Problem in thread execution for installing Site24x7WindowsAgent :: "
							+ t.getMessage());
					successMessage = "Monitoring Agent installation failed due to ::" + t.getMessage();
					session.setAttribute("SUCCESSMSG", successMessage);
					t.printStackTrace();

				}
			}
			catch (Throwable e)
			{
				session.setAttribute("PROCESSFINISHED", "true");
				successMessage = "Sorry the total process failed due to ::" + e.getMessage();
				session.setAttribute("SUCCESSMSG", successMessage);
				e.printStackTrace();
			}
			logger.log(Level.INFO, "Entire site24x7 process finished...");
			// Set again after every path, so the process only reads as finished once all stages
			// and the pause are over.
			session.setAttribute("PROCESSFINISHED", "true");
		}
	}

	/**
	 * this method takes care monitoring agent installation in windows machine and also writing site24x7.properties file
	 * 
	 * @param customerAPIKey
	 * @throws Exception
	 */
	public static void installAgentProgress(String customerAPIKey) throws Exception
	{

		// Same site24x7 folder used by the task, so the MSI must sit there.
		final String workingDir = currentDir + File.separator + ".." + File.separator + "site24x7";

		try
		{

			// Unlike the task, no proxy arguments are passed to the installer.
			List<String> cmdargs = new LinkedList<String>();

			cmdargs.add("msiexec.exe");
			cmdargs.add("/i");
			cmdargs.add(installfile);

			cmdargs.add("EDITA1=" + customerAPIKey);
			cmdargs.add("/qn");

			final String[] command = cmdargs.toArray(new String[cmdargs.size()]);

			// Reports only through the static s247message, which every caller of this method
			// shares.
			Thread installAgent = new Thread()
			{
				public void run()
				{
					try
					{

						ProcessBuilder pb = new ProcessBuilder(command);

						pb.directory(new File(workingDir));
						Process p = pb.start();
						int exitstatus = p.waitFor();

						BufferedReader br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
						String line = null;
						StringBuilder content = new StringBuilder();
						while ((line = br.readLine()) != null)
						{
							content.append(line);
						}
						br.close();

						logger.log(Level.FINE, "Installation of Site24x7WindowsAgent :: Exit status :: " + exitstatus
								+ " result :: " + content);

						p.destroy();

						// As in the task, success is judged by empty stderr output.
						if (content.toString().length() == 0)
						{
							s247message = "s247.msg.agent.installed";
						}
						else
						{
							s247message = "Agent Installation message ::" + content;
						}
					}
					catch (Throwable t)
					{
						logger.log(Level.SEVERE, "Exception occured while installing Site24x7WindowsAgent :: " + t.getMessage());
						t.printStackTrace();
						s247message = "Monitoring Agent installation failed due to ::" + t.getMessage();
					}
				}

			};

			// Set before start so a reader sees the init key until the install thread replaces it.
			s247message = "s247.msg.agent.init";

			installAgent.start();

			installAgent.join(900000); // 15 minutes to finish
		}
		catch (Throwable t)
		{
			// Only a failure to start or join the thread lands here; the property file step still
			// runs.
			logger.log(Level.SEVERE, "InstallAgentProgress failed -> :: " + t.getMessage());
			t.printStackTrace();
		}

		// An interruption during this one-minute pause propagates to the caller.
		Thread.sleep(60000);
		BufferedWriter bw = null;
		try
		{
			// The key and report URLs are written only when no properties file exists yet.
			if (!isS247PropFileExist())
			{

				File site247file = new File(site247filename);

				String apiuri = "/api/json/listmonitors";
				String url = site24x7server + apiuri + "?apikey=" + customerAPIKey;
				// Queried with no proxy and no cookies, so this goes out over a direct connection.
				String listofmonitors = createUrlConnection(url, null, null, null, null, null);

				String content = "apikey=" + customerAPIKey;

				site247file.getParentFile().mkdirs();

				site247file.createNewFile();

				// SIMPLE TEXT WRITING IN FILE WITH UTF8 CHARSET
				bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(site247file.getAbsoluteFile()), "utf8"));

				bw.write(content);

				JSONArray json = new JSONArray(listofmonitors);

				if (json != null && !json.isNull(1))
				{
					bw.newLine();

					JSONObject jobj = json.getJSONObject(1);

					JSONArray jarr = (JSONArray)jobj.get("monitor");

					JSONObject item = jarr.getJSONObject(0);

					String resurl = "perf=" + item.getString("responsetimereport");
					String availurl = "avail=" + item.getString("availabilityreport");

					bw.write(resurl);
					bw.newLine();
					bw.write(availurl);
					bw.newLine();

				}

			}
		}
		catch (Throwable t)
		{
			logger.log(Level.SEVERE, "Exception occured while writing site24x7 property file :: " + t.getMessage());
			t.printStackTrace();
			// Unlike the task, a write failure is passed on to the caller after logging.
			throw t;
		}
		finally
		{
			if (bw != null)
			{
				bw.close();
			}
		}

	}

	/**
	 * Same as createUrlCon but static and without any session update; returns null after a logged
	 * failure.
	 */
	private static String createUrlConnection(String url, String pserver, String pport, String puser, String pwd, String cookies)
			throws Exception
	{
		BufferedReader bis = null;
		String content = null;

		try
		{

			Proxy proxy = S247Util.setProxy(pserver, pport, puser, pwd);

			URLConnection con = new URL(url).openConnection(proxy);
			if (cookies != null)
			{
				JSONObject cookiesjson = new JSONObject(cookies);
				Iterator<String> itr = cookiesjson.keys();
				String setcookie = "";
				while (itr.hasNext())
				{
					String key = itr.next();
					setcookie = setcookie + key + "=" + cookiesjson.get(key) + ";";
				}
				con.setRequestProperty("Cookie", setcookie);
			}

			con.setDoOutput(true);
			con.setDoInput(true);
			con.setUseCaches(false);

			con.setConnectTimeout(180000);
			con.connect();
			bis = new BufferedReader(new InputStreamReader(con.getInputStream()));

			String line = null;
			StringBuilder sb = new StringBuilder();

			while ((line = bis.readLine()) != null)
			{
				sb.append(line);
			}

			content = sb.toString();

		}
		catch (Throwable t)
		{
			logger.log(Level.SEVERE, "Exception occured while creating connection for :: " + url.split("\\?")[0]
					+ ":: Error message::" + t.getMessage());
			t.printStackTrace();
			return content;
		}
		finally
		{
			if (bis != null)
			{
				bis.close();
			}
		}

		return content;

	}

}
