/*
 * Stand-in for the app's update site, http://www.routerpasswords.example/routerpasswords/, which can't be had here.
 * A small working replacement on 127.0.0.1 port 80 (stubs/hosts points the site's name here) with a database of
 * its own, first a copy of the bundled src/main/assets/routers.dat:
 *   insert.php?brand=..&model=..&username=..&password=..&protocol=..&extra=..&submitter=..  (each value Base64,
 *       then URL-encoded as in any query string)
 *       adds the router and raises the config version by one;
 *   checkversion.php  answers the config version, bare text;
 *   routers.dat       answers the bytes of the database file.
 */
package updatesite;

import biz.source_code.base64Coder.Base64Coder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class UpdateSite
{
	private final File database;
	private final HttpServer server;

	public UpdateSite(File database) throws IOException
	{
		this.database = database;
		Files.copy(Paths.get("src/main/assets/routers.dat"), database.toPath(), StandardCopyOption.REPLACE_EXISTING);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/routerpasswords/insert.php", this::insert);
		server.createContext("/routerpasswords/checkversion.php", ex -> reply(ex, version().getBytes(StandardCharsets.UTF_8)));
		server.createContext("/routerpasswords/routers.dat", ex -> reply(ex, Files.readAllBytes(database.toPath())));
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	/** Stops serving one of its files, as a site does while the file is being replaced. */
	public void withdraw(String file)
	{
		server.removeContext("/routerpasswords/" + file);
	}

	public Connection connect() throws SQLException
	{
		return DriverManager.getConnection("jdbc:sqlite:" + database);
	}

	private String version() throws IOException
	{
		try (Connection db = connect(); PreparedStatement find = db.prepareStatement("SELECT value FROM config WHERE name = ?"))
		{
			find.setString(1, "version");
			return find.executeQuery().getString(1);
		}
		catch (SQLException e)
		{
			throw new IOException(e);
		}
	}

	private void insert(HttpExchange ex) throws IOException
	{
		Map<String, String> fields = new HashMap<>();
		for (String pair : ex.getRequestURI().getRawQuery().split("&"))
		{
			int eq = pair.indexOf('=');
			fields.put(pair.substring(0, eq), Base64Coder.decodeString(URLDecoder.decode(pair.substring(eq + 1), "UTF-8")));
		}
		add(fields.get("brand"), fields.get("model"), fields.get("username"), fields.get("password"), fields.get("protocol"), fields.get("extra"));
		reply(ex, "OK".getBytes(StandardCharsets.UTF_8));
	}

	/** Adds a router (brand, model, username, password, protocol, extra) and raises the config version by one. */
	public void add(String... router) throws IOException
	{
		try (Connection db = connect(); PreparedStatement add = db.prepareStatement(
				"INSERT INTO routers(brand, model, username, password, protocol, extra) VALUES(?, ?, ?, ?, ?, ?)"))
		{
			for (int i = 0; i < router.length; i++)
				add.setString(i + 1, router[i]);
			add.executeUpdate();
			PreparedStatement raise = db.prepareStatement("UPDATE config SET value = value + 1 WHERE name = ?");
			raise.setString(1, "version");
			raise.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new IOException(e);
		}
	}

	private static void reply(HttpExchange ex, byte[] body) throws IOException
	{
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}
}
