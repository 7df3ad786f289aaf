// Stand-in for the controller device that the example driver talks to: a small TCP server of the
// line protocol, not a real device. Run it with: java stubs/LineDevice.java PORT
//
// Each request is one line. PING is answered "PING PONG"; STATUS is answered "STATUS" and the
// count of lines received on that connection; any other line is only printed. Every few seconds
// the device pushes an unsolicited "EVENT ..." line.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

public class LineDevice {

	private static final long PUSH_INTERVAL_MILLIS = 7000;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 4000;
		try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) {
			System.out.println("Line device stand-in listening on " + server.getLocalSocketAddress());
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
		}
	}

	private static void serve(Socket socket) {
		System.out.println("Driver connected from " + socket.getRemoteSocketAddress());
		Timer pusher = new Timer(true);
		try (socket) {
			OutputStream out = socket.getOutputStream();
			pusher.schedule(new TimerTask() {
				private int count;

				@Override
				public void run() {
					send(out, "EVENT input " + (++count % 2 == 1 ? "on" : "off"));
				}
			}, PUSH_INTERVAL_MILLIS, PUSH_INTERVAL_MILLIS);

			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			int received = 0;
			for (String line = in.readLine(); null != line; line = in.readLine()) {
				received++;
				System.out.println("Received: " + line);
				if ("PING".equals(line)) {
					send(out, "PING PONG");
				} else if ("STATUS".equals(line)) {
					send(out, "STATUS ready, " + received + " lines received");
				}
			}
		} catch (IOException ioe) {
			System.out.println("Connection error: " + ioe.getMessage());
		} finally {
			pusher.cancel();
			System.out.println("Driver disconnected");
		}
	}

	private static void send(OutputStream out, String line) {
		synchronized (out) {
			try {
				out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException ioe) {
				System.out.println("Send error: " + ioe.getMessage());
			}
		}
	}
}
