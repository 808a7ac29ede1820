/*
 * Stand-in for the ICM server, which is outside code that this project can't have. It is not part
 * of ICMMenu. Run with Java 11 or newer: java stubs/IcmServer.java [NUMBER...]
 *
 * Listens on TCP port 30000 and serves one phone connection at a time. It prints each line the
 * phone sends (the first is the MSISDN greeting), answers KEEPALIVE with KEEPALIVE-RESP, answers
 * ICM12 with ICM12 and the NUMBER arguments joined by commas, and sends each line typed on its
 * standard input (ICM1, ICM2, DISCONNECT...) to the phone. Every line it sends ends with \r\n.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class IcmServer {
	private static volatile OutputStream phone;

	public static void main(String[] args) throws Exception {
		String numbers = String.join(",", args);
		Thread console = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				for (String line; (line = in.readLine()) != null;) {
					send(line.trim());
				}
			} catch (Exception e) {
				System.out.println("stdin: " + e);
			}
		});
		console.setDaemon(true);
		console.start();
		try (ServerSocket server = new ServerSocket(30000)) {
			System.out.println("ICM server stand-in listening on port 30000");
			while (true) {
				try (Socket socket = server.accept()) {
					System.out.println("Phone connected from " + socket.getRemoteSocketAddress());
					phone = socket.getOutputStream();
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
					for (String line; (line = in.readLine()) != null;) {
						System.out.println("< " + line);
						if (line.equals("KEEPALIVE")) {
							send("KEEPALIVE-RESP");
						} else if (line.equals("ICM12")) {
							send("ICM12" + numbers);
						}
					}
				} catch (Exception e) {
					System.out.println("Connection error: " + e);
				}
				phone = null;
				System.out.println("Phone disconnected");
			}
		}
	}

	private static synchronized void send(String line) throws Exception {
		OutputStream out = phone;
		if (out == null) {
			System.out.println("No phone connected; not sent: " + line);
			return;
		}
		out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		System.out.println("> " + line);
	}
}
