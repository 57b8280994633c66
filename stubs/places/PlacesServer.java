// Stand-in for the places nearby search web service that the Place card asks: a small HTTP server
// on 127.0.0.1 (a free port). GET ?location=LAT,LNG&radius=METERS answers with the places given to
// it that lie within the radius of the location (great-circle distance), nearest first, in the JSON
// util.ParserPlaceJSON reads: {"status", "results": [{name, vicinity, geometry.location.lat/lng,
// reference}]}.
package places;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlacesServer {
	private static final double EARTH_RADIUS = 6371008.8;

	private final List<String[]> places = new ArrayList<String[]>();
	private final HttpServer server;

	/** Starts the server on a free port of 127.0.0.1. */
	public PlacesServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/** The search address, for the app's setting. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/nearbysearch/json";
	}

	/** Adds a place "NAME|VICINITY|LAT|LNG|REF"; an empty name or vicinity is left out of the answer. */
	public synchronized void add(String line) {
		String[] f = line.split("\\|", -1);
		for (int i = 0; i < f.length; i++)
			f[i] = f[i].trim();
		if (f.length != 5 || Double.isNaN(Double.parseDouble(f[2]) + Double.parseDouble(f[3])))
			throw new IllegalArgumentException("not NAME|VICINITY|LAT|LNG|REF: " + line);
		places.add(f);
	}

	public void stop() {
		server.stop(0);
	}

	/** Great-circle distance in meters (haversine). */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	private void answer(HttpExchange exchange) throws IOException {
		JSONObject body;
		int code = 200;
		try {
			body = search(exchange);
		} catch (Exception e) {
			code = 400;
			body = new JSONObject();
			try {
				body.put("status", "INVALID_REQUEST").put("results", new JSONArray());
			} catch (Exception never) {
			}
		}
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The places within the asked radius of the asked location, nearest first. */
	private JSONObject search(HttpExchange exchange) throws Exception {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		if (!"GET".equals(exchange.getRequestMethod()))
			throw new IllegalArgumentException("GET only");
		String[] location = query.get("location").split(",");
		final double lat = Double.parseDouble(location[0].trim());
		final double lng = Double.parseDouble(location[1].trim());
		double radius = Double.parseDouble(query.get("radius"));
		List<String[]> near = new ArrayList<String[]>();
		synchronized (this) {
			for (String[] p : places)
				if (distance(lat, lng, Double.parseDouble(p[2]), Double.parseDouble(p[3])) <= radius)
					near.add(p);
		}
		near.sort(Comparator.comparingDouble(p -> distance(lat, lng, Double.parseDouble(p[2]), Double.parseDouble(p[3]))));
		JSONArray results = new JSONArray();
		for (String[] p : near) {
			JSONObject place = new JSONObject();
			if (!p[0].isEmpty())
				place.put("name", p[0]);
			if (!p[1].isEmpty())
				place.put("vicinity", p[1]);
			place.put("geometry", new JSONObject().put("location",
					new JSONObject().put("lat", Double.parseDouble(p[2])).put("lng", Double.parseDouble(p[3]))));
			place.put("reference", p[4]);
			results.put(place);
		}
		return new JSONObject().put("status", near.isEmpty() ? "ZERO_RESULTS" : "OK").put("results", results);
	}
}
