/*
 * Opens a socket to the server and frames segments both ways. A background thread reads each
 * incoming segment until the stream fails, then closes and clears the link, while sendRequest
 * writes whole segments.
 */
package com.tordetix.core.io;

import com.tordetix.core.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The link to the game server. A reader thread hands each received segment to SegmentManager;
 * connection is null while there is no link.
 */
public class UAConnector {
	public static StreamConnection connection;
	private static DataOutputStream out;

	public static void connect(String address) throws IOException {
		final StreamConnection c = Connector.open("socket://" + address);
		final DataInputStream in = c.openDataInputStream();
		out = c.openDataOutputStream();
		connection = c;
		new Thread() {
			public void run() {
				try {
					while (true) {
						int type = in.readInt();
						byte[] payload = new byte[in.readInt()];
						in.readFully(payload);
						SegmentManager.addSegment(new UASegment(type, payload));
					}
				} catch (IOException e) {
					Log.debug("connection closed: " + e);
				}
				try {
					c.close();
				} catch (IOException e) {
				}
				// Cleared only if no newer connect has replaced it meanwhile.
				if (connection == c)
					connection = null;
			}
		}.start();
	}

	public static void sendRequest(UASegment segment) {
		// With no link the request is dropped silently.
		if (connection == null)
			return;
		byte[] payload = segment.getPayload();
		try {
			// The lock keeps one segment's writes together when several threads send.
			synchronized (out) {
				out.writeInt(segment.type);
				out.writeInt(payload.length);
				out.write(payload);
				out.flush();
			}
		} catch (IOException e) {
			Log.debug("send " + segment.type + ": " + e);
		}
	}
}
