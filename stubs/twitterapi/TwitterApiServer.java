// Stands in for the Twitter API server that twitter4j talks to (it can't be reached here): a small
// working OAuth 1.0a service on 127.0.0.1 for one registered app and one signed-in account. It
// answers the request token, the authentication page (a form whose buttons send the browser on to
// the app's callback address with a verifier, or with "denied"), the access token and the status
// update, checks each request's HMAC-SHA1 signature, and keeps the statuses it was sent, answering
// each with the status JSON it stored. twitter4j is pointed here by its own settings (system
// properties twitter4j.restBaseURL and twitter4j.oauth.*URL, see README).
package twitterapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TwitterApiServer {
	/** The account signed in to the authentication page. */
	public static final long USER_ID = 4100001;
	public static final String SCREEN_NAME = "assistant_user";

	private final HttpServer http;
	private final String consumerKey, consumerSecret, callback;
	private final SecureRandom random = new SecureRandom();
	/** Token to secret, for request tokens not yet traded and for access tokens. */
	private final Map<String, String> requestTokens = new HashMap<>(), accessTokens = new HashMap<>();
	/** Request token to the verifier the account gave it. */
	private final Map<String, String> verifiers = new HashMap<>();
	private final List<JSONObject> statuses = new ArrayList<>();

	/** Serves the app registered with this consumer key, secret and callback address on 127.0.0.1:port. */
	public TwitterApiServer(int port, String consumerKey, String consumerSecret, String callback) throws IOException {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.callback = callback;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	/** The statuses received, oldest first, as stored. */
	public synchronized List<JSONObject> statuses() {
		return new ArrayList<>(statuses);
	}

	/** The app owner's own access token (token and secret), as the developer settings hand it out. */
	public synchronized String[] ownerToken() {
		String[] token = {USER_ID + "-" + secret(), secret()};
		accessTokens.put(token[0], token[1]);
		return token;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = new HashMap<>();
		decode(exchange.getRequestURI().getRawQuery(), form);
		decode(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8), form);
		try {
			if (path.equals("/oauth/authenticate")) {
				String token = form.get("oauth_token");
				if (!requestTokens.containsKey(token)) {
					answer(exchange, 404, "text/html", "<html><body>This page is no longer valid.</body></html>");
					return;
				}
				answer(exchange, 200, "text/html", "<html><body><p>Authorize the app to use your account @" + SCREEN_NAME + "?</p>"
						+ "<form action=\"/oauth/authorize\" method=\"post\"><input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
						+ "<input type=\"submit\" name=\"allow\" value=\"Authorize app\"><input type=\"submit\" name=\"cancel\" value=\"Cancel\"></form></body></html>");
			} else if (path.equals("/oauth/authorize")) {
				String token = form.get("oauth_token");
				if (!requestTokens.containsKey(token)) {
					answer(exchange, 404, "text/html", "<html><body>This page is no longer valid.</body></html>");
				} else if (form.containsKey("cancel")) {
					requestTokens.remove(token);
					redirect(exchange, callback + "?denied=" + encode(token));
				} else {
					String verifier = secret();
					verifiers.put(token, verifier);
					redirect(exchange, callback + "?oauth_token=" + encode(token) + "&oauth_verifier=" + encode(verifier));
				}
			} else if (path.equals("/oauth/request_token")) {
				Map<String, String> oauth = signed(exchange, form, null);
				if (oauth == null) return;
				String token = secret(), tokenSecret = secret();
				requestTokens.put(token, tokenSecret);
				answer(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + tokenSecret + "&oauth_callback_confirmed=true");
			} else if (path.equals("/oauth/access_token")) {
				Map<String, String> oauth = signed(exchange, form, requestTokens);
				if (oauth == null) return;
				String token = oauth.get("oauth_token");
				String verifier = form.containsKey("oauth_verifier") ? form.get("oauth_verifier") : oauth.get("oauth_verifier");
				if (verifier == null || !verifier.equals(verifiers.get(token))) {
					error(exchange, 401, 89, "Invalid or expired token.");
					return;
				}
				requestTokens.remove(token);
				verifiers.remove(token);
				String[] access = ownerToken();
				answer(exchange, 200, "text/plain", "oauth_token=" + access[0] + "&oauth_token_secret=" + access[1]
						+ "&user_id=" + USER_ID + "&screen_name=" + SCREEN_NAME);
			} else if (path.equals("/1.1/statuses/update.json") && "POST".equals(exchange.getRequestMethod())) {
				if (signed(exchange, form, accessTokens) == null) return;
				String text = form.get("status");
				if (text == null || text.isEmpty()) {
					error(exchange, 400, 170, "Missing required parameter: status.");
					return;
				}
				SimpleDateFormat date = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
				date.setTimeZone(TimeZone.getTimeZone("UTC"));
				long id = 1000000000000000000L + statuses.size() + 1;
				JSONObject user = new JSONObject().put("id", USER_ID).put("id_str", String.valueOf(USER_ID))
						.put("name", SCREEN_NAME).put("screen_name", SCREEN_NAME);
				JSONObject status = new JSONObject().put("id", id).put("id_str", String.valueOf(id))
						.put("created_at", date.format(new Date())).put("text", text).put("user", user);
				statuses.add(status);
				answer(exchange, 200, "application/json", status.toString());
			} else {
				error(exchange, 404, 34, "Sorry, that page does not exist.");
			}
		} catch (JSONException e) {
			error(exchange, 500, 131, "Internal error.");
		}
	}

	/**
	 * Checks the request's OAuth signature: the consumer must be the registered app, and the token,
	 * when tokens is given, one of them. Answers 401 and returns null when it fails.
	 */
	private Map<String, String> signed(HttpExchange exchange, Map<String, String> form, Map<String, String> tokens) throws IOException {
		Map<String, String> oauth = new HashMap<>();
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("OAuth ")) {
			for (String pair : header.substring(6).split(",")) {
				String[] kv = pair.trim().split("=", 2);
				if (kv.length == 2) oauth.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), StandardCharsets.UTF_8));
			}
		}
		String token = oauth.get("oauth_token");
		String tokenSecret = tokens == null ? "" : tokens.get(token);
		if (!consumerKey.equals(oauth.get("oauth_consumer_key")) || tokenSecret == null || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))) {
			error(exchange, 401, 32, "Could not authenticate you.");
			return null;
		}
		List<String> params = new ArrayList<>();
		for (Map<String, String> source : List.of(oauth, form)) {
			for (Map.Entry<String, String> e : source.entrySet()) {
				if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm")) params.add(encode(e.getKey()) + "=" + encode(e.getValue()));
			}
		}
		Collections.sort(params);
		String url = "http://" + exchange.getRequestHeaders().getFirst("Host").toLowerCase(Locale.US) + exchange.getRequestURI().getPath();
		String base = exchange.getRequestMethod() + "&" + encode(url) + "&" + encode(String.join("&", params));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
			if (expected.equals(oauth.get("oauth_signature"))) return oauth;
		} catch (Exception e) {
			// answered below
		}
		error(exchange, 401, 32, "Could not authenticate you.");
		return null;
	}

	private String secret() {
		byte[] bytes = new byte[20];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	/** Percent-encoding of RFC 3986, as OAuth signs. */
	static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static void decode(String query, Map<String, String> into) {
		if (query == null || query.isEmpty()) return;
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		answer(exchange, 302, "text/html", "<html><body><a href=\"" + location + "\">Redirecting</a></body></html>");
	}

	private static void error(HttpExchange exchange, int code, int errorCode, String message) throws IOException {
		answer(exchange, code, "application/json", "{\"errors\":[{\"code\":" + errorCode + ",\"message\":" + JSONObject.quote(message) + "}]}");
	}

	private static void answer(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
