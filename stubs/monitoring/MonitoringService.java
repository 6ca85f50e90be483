package monitoring;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A small working stand-in for the online monitoring service's HTTP API, which can't be had here. It
 * serves one reseller id and keeps its accounts in memory: the sign-up captcha, account creation, the
 * list of monitors with their report links, the change of an account's pack, and the registration
 * that an installed agent sends. Requests in proxy form are answered too, so it can serve as the HTTP
 * proxy as well. Start it with: java monitoring.MonitoringService PORT RESELLERID
 */
public class MonitoringService extends HttpServlet
{

	private static Logger logger = Logger.getLogger(MonitoringService.class.getName());

	public static final String CAPTCHA_COOKIE = "captchaid";

	/**
	 * One customer account: its user, its pack and its monitors.
	 */
	public static class Account
	{
		public String username;
		public String pack;
		public JSONArray monitors = new JSONArray();
	}

	private SecureRandom random = new SecureRandom();
	private Map<String, String> captchas = new HashMap<String, String>();
	private Map<String, Account> accounts = new HashMap<String, Account>();
	private String resellerid;
	private String address;
	private int monitorCount = 0;

	/**
	 * this constructor starts serving on the given port of this machine.
	 */
	public MonitoringService(int port, String resellerid) throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		this.resellerid = resellerid;
		this.address = "http://localhost:" + port;

		Server server = new Server(new InetSocketAddress("localhost", port));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(this), "/*");
		server.setHandler(context);
		server.start();
		logger.log(Level.INFO, "Monitoring service stand-in serving reseller " + resellerid + " at " + address);
	}

	public static void main(String[] args) throws Exception
	{
		new MonitoringService(Integer.parseInt(args[0]), args[1]);
	}

	@Override
	protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String path = request.getPathInfo();
		if ("/getImage".equals(path))
		{
			sendCaptcha(response);
			return;
		}

		Object answer;
		if ("/api/json/account/create".equals(path))
		{
			answer = create(request);
		}
		else if ("/api/json/listmonitors".equals(path))
		{
			answer = listMonitors(request.getParameter("apikey"));
		}
		else if ("/api/json/account/changepack".equals(path))
		{
			answer = changePack(request.getParameter("resellerid"), request.getParameter("userapikey"),
					request.getParameter("packname"));
		}
		else if ("/agent/register".equals(path))
		{
			answer = addMonitor(request.getParameter("apikey"), request.getParameter("host"));
		}
		else
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		response.setContentType("text/plain;charset=utf-8");
		response.getWriter().print(answer);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		doGet(request, response);
	}

	/**
	 * this method answers a new random word as a PNG image, kept for one use under the id of the cookie
	 * it sets.
	 */
	private void sendCaptcha(HttpServletResponse response) throws IOException
	{
		String id = randomText("0123456789abcdef", 16);
		String word = randomText("abcdefghjkmnpqrstuvwxyz", 6);
		captchas.put(id, word);
		System.out.println("captcha " + id + " shows the word: " + word);

		BufferedImage image = new BufferedImage(180, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 180, 60);
		g.setColor(Color.GRAY);
		for (int i = 0; i < 6; i++)
		{
			g.drawLine(random.nextInt(180), random.nextInt(60), random.nextInt(180), random.nextInt(60));
		}
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 32));
		g.drawString(word, 20, 42);
		g.dispose();

		response.setHeader("Set-Cookie", CAPTCHA_COOKIE + "=" + id + "; Path=/");
		response.setContentType("image/png");
		ImageIO.write(image, "png", response.getOutputStream());
	}

	/**
	 * this method creates the account once the reseller, the captcha word and the new username are
	 * right, and answers its bare API key.
	 */
	private Object create(HttpServletRequest request)
	{
		String id = null;
		if (request.getCookies() != null)
		{
			for (Cookie cookie : request.getCookies())
			{
				if (CAPTCHA_COOKIE.equals(cookie.getName()))
				{
					id = cookie.getValue();
				}
			}
		}
		String word = id == null ? null : captchas.remove(id);
		String username = request.getParameter("username");

		if (!resellerid.equals(request.getParameter("resellerid")))
		{
			return refuse("Unknown reseller");
		}
		if (word == null || !word.equals(request.getParameter("secureWord")))
		{
			return refuse("The word does not match the image");
		}
		if (username == null || username.isEmpty())
		{
			return refuse("The username is missing");
		}
		for (Account account : accounts.values())
		{
			if (account.username.equals(username))
			{
				return refuse("The username is taken");
			}
		}
		return createAccount(username, request.getParameter("packname"));
	}

	public synchronized String createAccount(String username, String pack)
	{
		Account account = new Account();
		account.username = username;
		account.pack = pack;
		String apikey = randomText("0123456789abcdef", 32);
		accounts.put(apikey, account);
		return apikey;
	}

	public synchronized Account account(String apikey)
	{
		return apikey == null ? null : accounts.get(apikey);
	}

	private Object listMonitors(String apikey)
	{
		Account account = account(apikey);
		if (account == null)
		{
			return refuse("Unknown API key");
		}
		JSONArray answer = new JSONArray();
		answer.put(new JSONObject().put("status", "ok").put("count", account.monitors.length()));
		if (account.monitors.length() > 0)
		{
			answer.put(new JSONObject().put("monitor", account.monitors));
		}
		return answer;
	}

	private Object changePack(String reseller, String apikey, String pack)
	{
		Account account = account(apikey);
		if (account == null || !resellerid.equals(reseller))
		{
			return refuse("Unknown API key or reseller");
		}
		account.pack = pack;
		return new JSONObject().put("response", new JSONObject().put("result", "success").put("packname", pack));
	}

	/**
	 * this method adds a monitor for the host of an agent that reports in, with its report links.
	 */
	public synchronized Object addMonitor(String apikey, String host)
	{
		Account account = account(apikey);
		if (account == null)
		{
			return refuse("Unknown API key");
		}
		int id = ++monitorCount;
		account.monitors.put(new JSONObject().put("monitorid", id).put("name", host)
				.put("responsetimereport", address + "/report/responsetime?monitorid=" + id)
				.put("availabilityreport", address + "/report/availability?monitorid=" + id));
		return new JSONObject().put("response", new JSONObject().put("result", "success").put("monitorid", id));
	}

	public synchronized String captchaWord(String id)
	{
		return captchas.get(id);
	}

	private JSONObject refuse(String why)
	{
		return new JSONObject().put("response", new JSONObject().put("error", new JSONObject().put("message", why)));
	}

	private String randomText(String letters, int length)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
		{
			sb.append(letters.charAt(random.nextInt(letters.length())));
		}
		return sb.toString();
	}

}
