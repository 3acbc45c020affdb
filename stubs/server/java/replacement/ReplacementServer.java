// Part of the replacement server standing in for the app's real server, which can't be had.
package replacement;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The SOAP endpoint the app talks to (protocol.md §1). Every POST, whatever its path but /files/
 * (a GET there fetches a stored file), is one operation; the reply is always HTTP 200 with
 * "result=...;;" in a .NET-style envelope.
 * Run: java -cp target/test-classes [-Dreplacement.data=stubs/server/data] replacement.ReplacementServer [port]
 */
public class ReplacementServer {

	private final HttpServer http;
	private final State state;
	private final Map<String, Handler> ops = new HashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();

	private ReplacementServer(HttpServer http, State state) {
		this.http = http;
		this.state = state;
		// Each area registers its operations; adding an area is one line here.
		SetupOps.register(ops, state);
		DirectoryOps.register(ops, state);
		MessageOps.register(ops, state);
		ComposeOps.register(ops, state);
		SettingsOps.register(ops, state);
		AttendanceOps.register(ops, state);
	}

	/**
	 * Starts on 127.0.0.1 (port 0 picks a free one), with the state seeded from the folder named by
	 * the system property replacement.data, by default stubs/server/data.
	 */
	public static ReplacementServer start(int port) throws IOException {
		State state = new State(Paths.get(System.getProperty("replacement.data", "stubs/server/data")));
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		state.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		ReplacementServer server = new ReplacementServer(http, state);
		http.createContext("/", server::exchange);
		http.createContext("/files/", server::file);
		http.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("replacement.port", 8765);
		ReplacementServer server = start(port);
		System.out.println("replacement server listening on http://127.0.0.1:" + server.port() + "/");
	}

	public State state() {
		return state;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void exchange(HttpExchange ex) throws IOException {
		Session session = session(ex);
		String op = "unknown";
		String reply;
		try {
			Request req = new Request(ex.getRequestBody().readAllBytes(), ex.getRequestHeaders().getFirst("SOAPAction"));
			op = req.op;
			reply = answer(req, session);
		} catch (Exception e) {
			e.printStackTrace();
			reply = "failure;reason=bad request";
		}
		System.out.println(op + " -> " + (reply.length() > 160 ? reply.substring(0, 160) + "..." : reply));
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<" + op + "Response xmlns=\"http://soap.example/\"><" + op + "Result>"
				+ Xml.esc("result=" + reply + ";;")
				+ "</" + op + "Result></" + op + "Response></soap:Body></soap:Envelope>";
		byte[] bytes = envelope.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** GET of a file kept in state.files (State.putFile gave its URL); 404 when there is none. */
	private void file(HttpExchange ex) throws IOException {
		State.StoredFile f = state.files.get(ex.getRequestURI().getPath().substring("/files/".length()));
		if (f == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", f.type());
		ex.sendResponseHeaders(200, f.bytes().length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(f.bytes());
		}
	}

	/** Checks the security code and version where sent, then runs the operation's handler. */
	private String answer(Request req, Session session) {
		String code = req.get("securityCode");
		if (code != null && !code.equals(state.securityCode))
			return "failure;reason=wrong security code";
		String ver = req.get("ver");
		if (ver != null && Integer.parseInt(ver) < state.minVer)
			return "failure;reason=upgrade required";
		Handler handler = ops.get(req.op);
		if (handler == null)
			return "failure;reason=unknown operation";
		return handler.handle(req, session);
	}

	/** The session of the request's SID cookie; a new one, with Set-Cookie, when there is none. */
	private Session session(HttpExchange ex) {
		String sid = null;
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null)
			for (String header : cookies)
				for (String cookie : header.split(";"))
					if (cookie.trim().startsWith("SID="))
						sid = cookie.trim().substring(4);
		Session session = sid == null ? null : sessions.get(sid);
		if (session == null) {
			session = new Session(UUID.randomUUID().toString());
			sessions.put(session.id, session);
			ex.getResponseHeaders().add("Set-Cookie", "SID=" + session.id + "; Path=/");
		}
		return session;
	}
}
