/*
 * Parses a socket url into host and port and opens the TCP socket at once. It returns a
 * StreamConnection whose streams and close all act on that one socket.
 */
package javax.microedition.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Opens "socket://host:port" as a StreamConnection over a TCP socket.
 */
public class Connector {
	public static StreamConnection open(String url) throws IOException {
		String address = url.substring(url.indexOf("://") + 3);
		int colon = address.lastIndexOf(':');
		final Socket socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
		return new StreamConnection() {
			public DataInputStream openDataInputStream() throws IOException {
				return new DataInputStream(socket.getInputStream());
			}

			public DataOutputStream openDataOutputStream() throws IOException {
				return new DataOutputStream(socket.getOutputStream());
			}

			public void close() throws IOException {
				socket.close();
			}
		};
	}
}
