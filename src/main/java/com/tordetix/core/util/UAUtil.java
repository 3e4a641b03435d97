package com.tordetix.core.util;

import com.tordetix.core.entry.GameMain;
import com.tordetix.core.io.UAConnector;
import com.tordetix.core.io.UASegment;

import java.util.Hashtable;

/**
 * Receives the server's files and sends the quest variable updates.
 */
public class UAUtil {
	/** Segment type of a quest variable update: int quest id, int variable index, int value. */
	public static final int QUEST_VARIABLE_UPDATE = 1700;

	/** Files arriving in parts: name to {byte[] data, int[] { bytes received }}. */
	private static Hashtable partFiles = new Hashtable();

	/** 101: UTF name, int length, bytes. */
	public static void recvGetFile(UASegment segment) {
		String name = segment.readString();
		byte[] data = segment.readBytes(segment.readInt());
		GameMain.resourceManager.recvResource(name, data);
	}

	/** 99: UTF name, int total, int offset, int length, bytes; stored once the file is whole. */
	public static void recvGetSegFile(UASegment segment) {
		String name = segment.readString();
		int total = segment.readInt();
		int offset = segment.readInt();
		byte[] part = segment.readBytes(segment.readInt());
		Object[] file = (Object[]) partFiles.get(name);
		if (file == null) {
			file = new Object[] { new byte[total], new int[1] };
			partFiles.put(name, file);
		}
		System.arraycopy(part, 0, (byte[]) file[0], offset, part.length);
		int[] received = (int[]) file[1];
		received[0] += part.length;
		if (received[0] >= total) {
			partFiles.remove(name);
			GameMain.resourceManager.recvResource(name, (byte[]) file[0]);
		}
	}

	/** 610: UTF name, UTF name of a stored file with the same bytes. */
	public static void recvGetFileRef(UASegment segment) {
		String name = segment.readString();
		byte[] data = GameMain.resourceManager.findResource(segment.readString());
		if (data != null)
			GameMain.resourceManager.recvResource(name, data);
	}

	public static void updateQuestVariable(int questId, int index, int value) {
		UASegment segment = new UASegment(QUEST_VARIABLE_UPDATE);
		segment.writeInt(questId);
		segment.writeInt(index);
		segment.writeInt(value);
		UAConnector.sendRequest(segment);
	}
}
