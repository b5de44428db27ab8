/*
 * Stand-in for the histogram data server that JHistogrammer reads on port 7999; that server is
 * no part of this project. Run: java stubs/DataServer.java FILE [PORT] (port 7999 when none is
 * given). It accepts connections one after another and, for each, writes FILE's contents as they
 * are at that moment, then closes the connection.
 */
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

public class DataServer {

    public static void main(String[] args) throws Exception {
	Path file = Path.of(args[0]);
	int port = args.length > 1 ? Integer.parseInt(args[1]) : 7999;
	try (ServerSocket server = new ServerSocket(port)) {
	    System.out.println("Serving " + file + " on port " + port);
	    while (true) {
		try (Socket client = server.accept(); OutputStream out = client.getOutputStream()) {
		    out.write(Files.readAllBytes(file));
		}
	    }
	}
    }
}
