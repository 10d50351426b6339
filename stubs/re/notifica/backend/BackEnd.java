/*
 * Stand-in for the SDK's back end, on localhost: serves GET /notifications/{id} from the
 * notifications it holds, and keeps and prints every POST.
 * Run: java -cp target/classes re.notifica.backend.BackEnd PORT [FOLDER of ID.json files]
 */
package re.notifica.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackEnd implements HttpHandler {

	private final Map<String, String> notifications = new ConcurrentHashMap<String, String>();
	private final List<String> posts = new CopyOnWriteArrayList<String>();
	private final HttpServer server;

	/** Port 0 takes a free one. */
	public BackEnd(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void putNotification(String id, String json) {
		notifications.put(id, json);
	}

	public List<String> getPosts() {
		return posts;
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String answer = "{}";
		if (exchange.getRequestMethod().equals("POST")) {
			String post = path + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			posts.add(post);
			System.out.println("back end got POST " + post);
		} else {
			answer = notifications.get(path.replaceFirst("^/notifications/", ""));
		}
		byte[] bytes = answer == null ? new byte[0] : answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		BackEnd backEnd = new BackEnd(Integer.parseInt(args[0]));
		for (File file : args.length > 1 ? new File(args[1]).listFiles() : new File[0]) {
			backEnd.putNotification(file.getName().replace(".json", ""),
					new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		}
		System.out.println(backEnd.getUrl() + " " + backEnd.notifications.keySet());
	}
}
