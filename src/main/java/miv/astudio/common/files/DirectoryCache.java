/*
 * Caches the image list of the last requested folder and reuses it for the same folder for 600
 * seconds, which is 600000000000 ns.
 */
package miv.astudio.common.files;

import java.util.LinkedList;

import miv.astudio.common.Utils;

public class DirectoryCache {
	private LinkedList<FileItem> lastList;
	private String lastItem;
	private long lastLoadTick;

	public synchronized LinkedList<FileItem> getList(String dir) {
		if ((System.nanoTime() - lastLoadTick) < 600000000000L && Utils.equals(lastItem, dir))
			return lastList;
		lastItem = dir;
		lastLoadTick = System.nanoTime();
		return lastList = PathUtil.getFolderImageFiles(dir);
	}
}
