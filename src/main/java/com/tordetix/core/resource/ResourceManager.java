package com.tordetix.core.resource;

import com.tordetix.android.GameActivity;
import com.tordetix.core.animate.AnimateCache;
import com.tordetix.core.image.EquipmentSet;
import com.tordetix.core.image.ImageSet;
import com.tordetix.core.image.PipAnimateSet;
import com.tordetix.core.io.UAConnector;
import com.tordetix.core.io.UASegment;
import com.tordetix.core.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The game's files, stored in the folder res of the app's files. Files missing there are asked
 * of the server (segment 101) and handed on when they arrive.
 */
public class ResourceManager {
	private File folder;
	/** Stored file names and sizes, from loadResourceInfo. */
	public Hashtable resourceInfo = new Hashtable();

	public ResourceManager() {
		folder = new File(GameActivity.instance.getFilesDir(), "res");
		folder.mkdirs();
	}

	public static int resourceType(String name) {
		if (name.endsWith(".ani"))
			return 1;
		if (name.endsWith(".png"))
			return 2;
		if (name.endsWith(".pip"))
			return 4;
		if (name.endsWith(".jpg"))
			return 8;
		if (name.endsWith(".equ"))
			return 5;
		if (name.endsWith(".bdy"))
			return 6;
		if (name.endsWith(".ptc"))
			return 7;
		return 0;
	}

	public void loadResourceInfo() {
		Hashtable info = new Hashtable();
		String[] names = folder.list();
		for (int i = 0; names != null && i < names.length; i++)
			info.put(names[i], new Long(new File(folder, names[i]).length()));
		resourceInfo = info;
	}

	public byte[] findResource(String name) {
		File file = new File(folder, name);
		if (!file.isFile())
			return null;
		byte[] data = new byte[(int) file.length()];
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				int n = 0;
				while (n < data.length)
					n += in.read(data, n, data.length - n);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
		return data;
	}

	public void saveResource(String name, byte[] data) {
		try {
			FileOutputStream out = new FileOutputStream(new File(folder, name));
			try {
				out.write(data);
			} finally {
				out.close();
			}
			resourceInfo.put(name, new Long(data.length));
		} catch (IOException e) {
			Log.debug("store " + name + ": " + e);
		}
	}

	/**
	 * A stored file is handed on at once; any other is asked of the server.
	 */
	public void requestResource(String name) {
		byte[] data = findResource(name);
		if (data != null) {
			handOn(name, data);
		} else {
			UASegment segment = new UASegment(101);
			segment.writeString(name);
			UAConnector.sendRequest(segment);
		}
	}

	/**
	 * A file from the server: stored, then reloaded in the cache when cached, else handed on.
	 */
	public void recvResource(String name, byte[] data) {
		saveResource(name, data);
		if (AnimateCache.isResourceCached(name))
			AnimateCache.updateCache(name, data);
		else
			handOn(name, data);
	}

	private void handOn(String name, byte[] data) {
		try {
			switch (resourceType(name)) {
			case 1:
				AnimateCache.recvAnimate(name, data);
				break;
			case 2:
			case 4:
			case 8:
				AnimateCache.recvImage(name, new ImageSet(data));
				break;
			case 5: {
				EquipmentSet es = new EquipmentSet();
				es.load(name, data);
				AnimateCache.recvEquip(name, es);
				break;
			}
			case 6:
				AnimateCache.recvBody(name, PipAnimateSet.loadBodyFile(name, data));
				break;
			}
		} catch (Exception e) {
			Log.debug("resource " + name + ": " + e);
		}
	}
}
