/*
 * Stand-in for the Google Chart API server (https://chart.googleapis.com/chart), for its Graphviz
 * charts only: GET /chart?cht=gv:dot&chl=<dot text>&chof=png|json. Graphviz's dot (Debian's
 * graphviz package) lays out and draws every graph.
 */
package chartapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves a Graphviz chart as a PNG, or as the JSON of the areas of its image map.
 */
public class ChartServer {

	// an <area> of dot's client-side image map, and one of its attributes
	private static final Pattern AREA = Pattern.compile("<area ([^>]*)>");
	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	/**
	 * Starts the server on 127.0.0.1 at the port given on the command line, 8081 by default.
	 */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
		System.out.println("Chart server at http://localhost:" + server.getAddress().getPort() + "/chart");
	}

	/**
	 * Starts the server on 127.0.0.1 at the given port; 0 takes a free one.
	 */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/chart", ChartServer::answer);
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange) throws IOException {
		// read the query parameters; of a repeated one the last counts
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String parameter : (rawQuery == null ? "" : rawQuery).split("&")) {
			String[] nameValue = parameter.split("=", 2);
			query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
		}
		String format = query.get("chof");
		byte[] body = null;
		if ("gv:dot".equals(query.get("cht")) && query.containsKey("chl")) {
			if ("png".equals(format)) {
				body = dot(query.get("chl"), "-Tpng");
			}
			else if ("json".equals(format)) {
				// every node's area is named after its href, the node's name
				byte[] map = dot(query.get("chl"), "-Tcmapx", "-Nhref=\\N", "-Ehref=edge");
				body = map == null ? null : areasJson(new String(map, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			}
		}

		// answer the chart, or 400 for a query or a graph that can't be drawn
		if (body == null) {
			exchange.sendResponseHeaders(400, -1);
		}
		else {
			exchange.getResponseHeaders().set("Content-Type", "png".equals(format) ? "image/png" : "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	// runs dot on the graph text; null when dot rejects it
	private static byte[] dot(String graphDotText, String... options) throws IOException {
		String[] command = new String[options.length + 1];
		command[0] = "dot";
		System.arraycopy(options, 0, command, 1, options.length);
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try (OutputStream in = process.getOutputStream()) {
			in.write(graphDotText.getBytes(StandardCharsets.UTF_8));
		}
		byte[] out = process.getInputStream().readAllBytes();
		try {
			return process.waitFor() == 0 ? out : null;
		}
		catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	// turns dot's image map into {"chartshape":[{"name":..,"type":..,"coords":[..]},..]}
	private static String areasJson(String map) {
		StringBuilder json = new StringBuilder("{\"chartshape\":[");
		Matcher area = AREA.matcher(map);
		for (int index = 0; area.find(); index++) {
			Map<String, String> attributes = new HashMap<>();
			Matcher attribute = ATTRIBUTE.matcher(area.group(1));
			while (attribute.find()) {
				attributes.put(attribute.group(1), attribute.group(2));
			}
			String name = attributes.get("id").startsWith("node") ? attributes.get("href") : "unlabeled" + index;
			json.append(index == 0 ? "" : ",").append("{\"name\":\"").append(name.replace("\\", "\\\\").replace("\"", "\\\""))
					.append("\",\"type\":\"").append(attributes.get("shape").toUpperCase())
					.append("\",\"coords\":[").append(attributes.get("coords")).append("]}");
		}
		return json.append("]}").toString();
	}
}
