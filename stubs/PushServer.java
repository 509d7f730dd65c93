// Stand-in for the game's push server, on loopback, for the example: java stubs/PushServer.java PORT MESSAGE
// /lib/register.php records and prints the account it is given and answers ok; /lib/getmsg.php answers
// MESSAGE once to each registered account (gameid, server, account), then nothing.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PushServer {
	public static void main(String[] args) throws IOException {
		Set<String> registered = ConcurrentHashMap.newKeySet(), answered = ConcurrentHashMap.newKeySet();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/lib/register.php", exchange -> {
			Map<String, String> form = form(exchange);
			System.out.println("registered " + form);
			registered.add(account(form));
			answer(exchange, "ok");
		});
		server.createContext("/lib/getmsg.php", exchange -> {
			String account = account(form(exchange));
			answer(exchange, registered.contains(account) && answered.add(account) ? args[1] : "");
		});
		server.start();
		System.out.println("push server on " + server.getAddress());
	}

	static String account(Map<String, String> form) {
		return form.get("gameid") + "/" + form.get("server") + "/" + form.get("account");
	}

	static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
		}
		return form;
	}

	static void answer(HttpExchange exchange, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
