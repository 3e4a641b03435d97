package com.tordetix.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * Stand-in for the game's server, on this machine's loopback. It answers file requests (segment
 * 101: UTF name) with the file from its folder (101: UTF name, int length, bytes), records every
 * segment it gets as {Integer type, byte[] payload} (keep-alives are 102, quest variable updates 1700:
 * int quest id, int index, int value), and sends the segments its caller gives it.
 * Run: GameServer PORT FOLDER.
 */
public class GameServer implements Runnable {
	private ServerSocket serverSocket;
	private File folder;
	private Vector clients = new Vector();
	public final Vector received = new Vector();

	public GameServer(int port, File folder) throws IOException {
		this.folder = folder;
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
		new Thread(this).start();
	}

	public static void main(String[] args) throws IOException {
		new GameServer(Integer.parseInt(args[0]), new File(args[1]));
	}

	public void run() {
		try {
			while (true) {
				final Socket socket = serverSocket.accept();
				final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				clients.addElement(out);
				new Thread() {
					public void run() {
						serve(socket, out);
					}
				}.start();
			}
		} catch (IOException e) {
		}
	}

	private void serve(Socket socket, DataOutputStream out) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				int type = in.readInt();
				byte[] payload = new byte[in.readInt()];
				in.readFully(payload);
				synchronized (received) {
					received.addElement(new Object[] { new Integer(type), payload });
					received.notifyAll();
				}
				if (type == 101) {
					String name = new DataInputStream(new java.io.ByteArrayInputStream(payload)).readUTF();
					File file = new File(folder, name);
					if (file.isFile()) {
						byte[] data = new byte[(int) file.length()];
						DataInputStream fin = new DataInputStream(new FileInputStream(file));
						fin.readFully(data);
						fin.close();
						java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
						DataOutputStream d = new DataOutputStream(b);
						d.writeUTF(name);
						d.writeInt(data.length);
						d.write(data);
						send(out, 101, b.toByteArray());
					}
				}
			}
		} catch (IOException e) {
		}
		clients.removeElement(out);
	}

	private static void send(DataOutputStream out, int type, byte[] payload) throws IOException {
		synchronized (out) {
			out.writeInt(type);
			out.writeInt(payload.length);
			out.write(payload);
			out.flush();
		}
	}

	/** Sends a segment to every connected game. */
	public void send(int type, byte[] payload) throws IOException {
		for (int i = 0; i < clients.size(); i++)
			send((DataOutputStream) clients.elementAt(i), type, payload);
	}

	/** Segments of this type received so far, as payloads. */
	public Vector received(int type) {
		Vector result = new Vector();
		synchronized (received) {
			for (int i = 0; i < received.size(); i++) {
				Object[] r = (Object[]) received.elementAt(i);
				if (((Integer) r[0]).intValue() == type)
					result.addElement(r[1]);
			}
		}
		return result;
	}

	public boolean hasClient() {
		return !clients.isEmpty();
	}

	/** Stops listening and drops every game's link. */
	public void close() throws IOException {
		serverSocket.close();
		for (int i = 0; i < clients.size(); i++)
			((DataOutputStream) clients.elementAt(i)).close();
	}
}
