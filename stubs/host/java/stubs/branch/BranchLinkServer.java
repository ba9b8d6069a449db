// Stand-in for Branch's link server: in-process HTTPS on 127.0.0.1 answering the SDK's v1/install and v1/open with the data of the link that opened the app.
package stubs.branch;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.branch.referral.Branch;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class BranchLinkServer {

	private static final char[] PASSWORD = "branch-stand-in".toCharArray();
	private static BranchLinkServer sInstance;

	private final HttpsServer mServer;
	private final AtomicLong mIds = new AtomicLong(1);

	/**
	 * Starts the one server of this JVM (once) and points Branch's API and CDN base URLs at it.
	 * Branch only takes an https:// API URL, so the server makes its own certificate for 127.0.0.1
	 * and this JVM's HttpsURLConnection (what Branch uses) is made to trust it.
	 */
	public static synchronized BranchLinkServer start() {
		if (sInstance == null) {
			try {
				sInstance = new BranchLinkServer();
			} catch (Exception e) {
				throw new IllegalStateException("Branch link server stand-in failed to start", e);
			}
		}
		String url = "https://127.0.0.1:" + sInstance.mServer.getAddress().getPort() + "/";
		Branch.setAPIUrl(url);
		Branch.setCDNBaseUrl(url);
		return sInstance;
	}

	private BranchLinkServer() throws Exception {
		SSLContext ssl = makeSslContext();
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	private static SSLContext makeSslContext() throws Exception {
		File dir = Files.createTempDirectory("branch-stand-in").toFile();
		File keyStoreFile = new File(dir, "keystore.p12");
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
				"-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
				"-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
				.redirectErrorStream(true).start();
		process.getInputStream().readAllBytes();
		if (process.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, PASSWORD);
		}
		keyStoreFile.delete();
		dir.delete();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		keyManagers.init(keyStore, PASSWORD);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		trustManagers.init(keyStore);
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		return ssl;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int code = 404;
		String answer = "{}";
		if (path.equals("/v1/install") || path.equals("/v1/open")) {
			try {
				JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				answer = initSession(request, path.endsWith("install")).toString();
				code = 200;
			} catch (JSONException e) {
				code = 400;
			}
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * A session answer: new ids (and the user's link) for a first install, the ones the app sent for an
	 * open, and as "data"
	 * the data of the link that opened the app. A long link carries its data as query parameters
	 * (e.g. https://qibi.app.link/a/key?%24deeplink_path=x%2F42), which is how it is resolved here.
	 */
	private JSONObject initSession(JSONObject request, boolean install) throws JSONException {
		String link = request.optString("android_app_link_url", request.optString("external_intent_uri", ""));
		JSONObject data = new JSONObject();
		data.put("+clicked_branch_link", !link.isEmpty());
		data.put("+is_first_session", install);
		if (!link.isEmpty()) {
			Uri uri = Uri.parse(link);
			for (String name : uri.getQueryParameterNames()) {
				data.put(name, uri.getQueryParameter(name));
			}
			data.put("~referring_link", link);
		}
		JSONObject answer = new JSONObject();
		String bundleToken = request.optString("randomized_bundle_token", String.valueOf(mIds.getAndIncrement()));
		answer.put("session_id", String.valueOf(mIds.getAndIncrement()));
		answer.put("randomized_bundle_token", bundleToken);
		answer.put("randomized_device_token", request.optString("randomized_device_token", String.valueOf(mIds.getAndIncrement())));
		// An install also gets the user's own link.
		answer.put("link", "https://127.0.0.1:" + mServer.getAddress().getPort() + "/a/" + request.optString("branch_key")
				+ "?%24randomized_bundle_token=" + bundleToken);
		answer.put("data", data.toString());
		return answer;
	}
}
