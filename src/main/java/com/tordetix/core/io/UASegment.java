/*
 * A segment is either built for sending, with writes collecting in a byte buffer, or wraps a
 * received payload that the read methods consume in order. Every read and write rethrows an
 * IOException, such as reading past the end, as a RuntimeException, so callers need no try blocks.
 */
package com.tordetix.core.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One segment of the game protocol: on the wire an int type, an int payload length and the
 * payload. A received segment is read, one written is sent.
 */
public class UASegment {
	public int type;
	public boolean handled;
	private byte[] payload;
	private DataInputStream in;
	private ByteArrayOutputStream buffer;
	private DataOutputStream out;

	/**
	 * Only the write methods apply to a segment made here, because in stays null.
	 */
	public UASegment(int type) {
		this.type = type;
		buffer = new ByteArrayOutputStream();
		out = new DataOutputStream(buffer);
	}

	public UASegment(int type, byte[] payload) {
		this.type = type;
		this.payload = payload;
		reset();
	}

	/** Reading starts again from the first byte. */
	public void reset() {
		in = new DataInputStream(new ByteArrayInputStream(payload));
	}

	public byte[] getPayload() {
		// A segment built for sending has no payload array, so its bytes are whatever has been
		// written so far.
		return payload != null ? payload : buffer.toByteArray();
	}

	public int readInt() {
		try {
			return in.readInt();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public short readShort() {
		try {
			return in.readShort();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public byte readByte() {
		try {
			return in.readByte();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns 0 to 255, unlike readByte's -128 to 127.
	 */
	public int readUnsignedByte() {
		try {
			return in.readUnsignedByte();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads a two-byte length followed by modified UTF-8, as writeString writes it.
	 */
	public String readString() {
		try {
			return in.readUTF();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public byte[] readBytes(int length) {
		byte[] b = new byte[length];
		try {
			in.readFully(b);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return b;
	}

	public void writeInt(int v) {
		try {
			out.writeInt(v);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only the low 16 bits of v are written, so 70000 goes out as 4464.
	 */
	public void writeShort(int v) {
		try {
			out.writeShort(v);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void writeByte(int v) {
		try {
			out.writeByte(v);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void writeString(String s) {
		try {
			out.writeUTF(s);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
