/*
 * Stand-in for the push server, which can't be had here: a small HTTP server with the three calls
 * the SDK's push code makes. It registers a device that sends its credentials as an XMPP account on
 * the chat server (in-band registration; the password is the account name, as the device logs in
 * with it), subscribes the device to its app key's pubsub node, which it creates as the admin
 * account when missing, and answers a ping for a device it registered.
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PubSubManager;

public class PushServer implements HttpHandler {
	public static final String ADMIN = "pushadmin";
	private static final Pattern SUBSCRIBE = Pattern.compile("/subscriber/([^/]+)/subscriptions/([^/]+)");
	private static final Pattern PING = Pattern.compile("/subscriber/([^/]+)");

	private final String xmppHost;
	private final String domain;
	private final HttpServer server;
	private final Set<String> devices = ConcurrentHashMap.newKeySet();

	private PushServer(String xmppHost, String domain, int port) throws IOException {
		this.xmppHost = xmppHost;
		this.domain = domain;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static PushServer start(String xmppHost, String domain, int port) throws IOException {
		return new PushServer(xmppHost, domain, port);
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String appkey = exchange.getRequestHeaders().getFirst("appkey");
		Matcher subscribe = SUBSCRIBE.matcher(path);
		Matcher ping = PING.matcher(path);
		int code = 201;
		String body = "";
		try {
			if (path.equals("/subscribers") && exchange.getRequestHeaders().getFirst("Authorization") == null) {
				code = 401;
			} else if (path.equals("/subscribers")) {
				String token = formValue(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next(), "token");
				String account = appkey + "_" + token.toLowerCase().replaceAll("[^a-z0-9]", "");
				register(account, account);
				devices.add(account);
				body = "{\"jid\":\"" + account + "@" + domain + "\"}";
			} else if (subscribe.matches()) {
				subscribe(appkey + "_" + subscribe.group(1) + "@" + domain, subscribe.group(2));
			} else if (!ping.matches() || !(devices.contains(ping.group(1)) || devices.contains(appkey + "_" + ping.group(1)))) {
				code = 404;
			}
		} catch (Exception e) {
			code = 500;
			body = String.valueOf(e);
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}

	private static String formValue(String form, String name) throws IOException {
		for (String pair : form.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
			}
		}
		throw new IOException("no " + name);
	}

	private XMPPConnection connect() throws XMPPException {
		ConnectionConfiguration config = new ConnectionConfiguration(xmppHost, 5222, domain);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setSendPresence(false);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		return connection;
	}

	/** Makes the account unless it exists already. */
	private void register(String account, String password) throws XMPPException {
		XMPPConnection connection = connect();
		try {
			new AccountManager(connection).createAccount(account, password);
		} catch (XMPPException e) {
			if (e.getXMPPError() == null || e.getXMPPError().getCode() != 409 && !"conflict".equals(e.getXMPPError().getCondition())) {
				throw e;
			}
		} finally {
			connection.disconnect();
		}
	}

	private synchronized void subscribe(String jid, String nodeName) throws XMPPException {
		register(ADMIN, ADMIN);
		XMPPConnection connection = connect();
		try {
			connection.login(ADMIN, ADMIN, "pushserver");
			PubSubManager manager = new PubSubManager(connection, "pubsub." + domain);
			LeafNode node;
			try {
				node = (LeafNode) manager.getNode(nodeName);
			} catch (XMPPException e) {
				Form config = new Form(Form.TYPE_SUBMIT);
				addField(config, "FORM_TYPE", FormField.TYPE_HIDDEN, "http://jabber.org/protocol/pubsub#node_config");
				// kept for offline devices: the server stores notifications of type normal
				addField(config, "pubsub#notification_type", FormField.TYPE_TEXT_SINGLE, "normal");
				node = (LeafNode) manager.createNode(nodeName, config);
			}
			node.subscribe(jid);
		} finally {
			connection.disconnect();
		}
	}

	private static void addField(Form form, String variable, String type, String value) {
		FormField field = new FormField(variable);
		field.setType(type);
		field.addValue(value);
		form.addField(field);
	}
}
