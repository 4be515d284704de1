// Stand-in for the app's server, on this machine only. It answers every URL the app calls from its
// own state and the data file stubs/app.properties (the app json, the promo message, the users who
// can log in), and prints what it receives. Run from the project's root:
//   java stubs/server/com/fendenex/server/AppServer.java [port, 8642 by default]
package com.fendenex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.UUID;

public class AppServer {

	public final Properties data = new Properties();
	public final List<String> emails = new ArrayList<String>();
	public final List<String> facebookTokens = new ArrayList<String>();
	private final HttpServer server;

	public AppServer(int port) throws IOException {
		data.load(new InputStreamReader(new FileInputStream("stubs/app.properties"), "UTF-8"));
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		new AppServer(port);
		System.out.println("App server stand-in listening on http://localhost:" + port + "/");
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private synchronized void answer(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("&");
		while (scanner.hasNext()) {
			String[] pair = scanner.next().split("=", 2);
			form.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
		}
		String[] path = exchange.getRequestURI().getPath().split("/");
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + form);
		String route = path.length > 1 ? path[1] : "";
		boolean thisApp = path.length > 2 && path[2].equals(data.getProperty("app_id"));
		String email = form.get("email");
		String text = null;
		byte[] body = null;
		switch (route) {
		case "json":
			text = thisApp ? data.getProperty("json") : null;
			break;
		case "promo_popup":
			text = thisApp ? "{\"message\":" + quote(data.getProperty("promo")) + "}" : null;
			break;
		case "register_device":
			text = form.containsKey("device") ? UUID.nameUUIDFromBytes(form.get("device").getBytes("UTF-8")).toString() : null;
			break;
		case "mailing_list_register":
			emails.add(email);
			text = "{}";
			break;
		case "login":
			String password = data.getProperty("user." + email);
			text = password != null && password.equals(form.get("password")) ? "{\"user_profile\":" + data.getProperty("profile." + email) + "}" : null;
			break;
		case "logout":
			text = "{}";
			break;
		case "facebook_register":
			if (thisApp && form.containsKey("token")) {
				facebookTokens.add(form.get("token"));
				text = "{\"user_profile\":{\"facebook_token\":" + quote(form.get("token")) + "}}";
			}
			break;
		case "images":
			Path image = Paths.get("stubs", path.length > 2 ? path[2] : "");
			body = Files.isRegularFile(image) ? Files.readAllBytes(image) : null;
		}
		if (text != null)
			body = text.getBytes("UTF-8");
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null)
			exchange.getResponseBody().write(body);
		exchange.close();
	}
}
