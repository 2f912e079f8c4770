package com.gensee.download;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Stands in for the Gensee SDK's VOD downloader. In place of Gensee's server, a site folder
 * ("site" under the app's files) holds one file a recording, named by its vod id; a download
 * copies it into the download folder. One worker thread takes the queue in order. The list with
 * its statuses is kept in a file of the download folder, so that a new loader finds it.
 */
public class VodDownLoader {
	
	public interface OnDownloadListener {
		void onDLPrepare(String vodId);
		void onDLStart(String vodId);
		void onDLPosition(String vodId, int percent);
		void onDLFinish(String vodId, String localPath);
		void onDLStop(String vodId);
		void onDLError(String vodId, int errorCode);
	}
	
	private static VodDownLoader loader;
	private final File site;
	private final File dir;
	private final File listFile;
	private ArrayList<VodDownLoadEntity> list;
	private final LinkedList<VodDownLoadEntity> queue = new LinkedList<VodDownLoadEntity>();
	private final Thread worker = new Thread(this::work);
	private volatile OnDownloadListener listener;
	private VodDownLoadEntity current;
	private boolean autoNext;
	/** Whether the worker may take the next entry: set by download(), then autoNext after each entry. */
	private boolean next;
	private boolean released;
	
	/**
	 * The process's loader, a new one after release. A null dir means "vod" under the app's files.
	 */
	public static synchronized VodDownLoader instance(Context context, OnDownloadListener listener, String dir) {
		if (loader == null) {
			loader = new VodDownLoader(new File(context.getFilesDir(), "site"),
					dir == null ? new File(context.getFilesDir(), "vod") : new File(dir));
		}
		loader.listener = listener;
		return loader;
	}
	
	@SuppressWarnings("unchecked")
	private VodDownLoader(File site, File dir) {
		this.site = site;
		this.dir = dir;
		dir.mkdirs();
		listFile = new File(dir, ".vodlist");
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(listFile))) {
			list = (ArrayList<VodDownLoadEntity>) in.readObject();
		} catch (Exception e) {
			// No list kept yet.
			list = new ArrayList<VodDownLoadEntity>();
		}
		worker.start();
	}
	
	public synchronized void setAutoDownloadNext(boolean autoNext) {
		this.autoNext = autoNext;
	}
	
	/**
	 * Queues the recording: 0 when queued, 1 when already queued, running or finished, 4 when
	 * the site has no such recording, 5 for an empty id.
	 */
	public synchronized int download(String vodId) {
		if (vodId == null || vodId.isEmpty()) return 5;
		File recording = new File(site, vodId);
		if (!recording.isFile()) return 4;
		VodDownLoadEntity entity = find(vodId);
		if (entity == null) {
			entity = new VodDownLoadEntity();
			entity.downLoadId = vodId;
			list.add(entity);
		} else if (entity == current || queue.contains(entity) || entity.nStatus == VodDownLoadStatus.FINISH.getStatus()) {
			return 1;
		}
		entity.nLength = recording.length();
		entity.nPercent = 0;
		entity.nStatus = VodDownLoadStatus.WAIT.getStatus();
		save();
		queue.add(entity);
		next = true;
		notifyAll();
		return 0;
	}
	
	/**
	 * Ends the download or takes it off the queue.
	 */
	public void stop(String vodId) {
		synchronized (this) {
			VodDownLoadEntity entity = find(vodId);
			if (entity == null || (entity != current && !queue.remove(entity))) return;
			if (entity == current) current = null;
			entity.nStatus = VodDownLoadStatus.STOP.getStatus();
			save();
		}
		listener.onDLStop(vodId);
	}
	
	public synchronized void delete(List<String> vodIds) {
		for (String vodId : vodIds) {
			VodDownLoadEntity entity = find(vodId);
			if (entity == null) continue;
			list.remove(entity);
			queue.remove(entity);
			if (entity == current) current = null;
			new File(dir, vodId).delete();
		}
		save();
	}
	
	public synchronized List<VodDownLoadEntity> getDownloadList() {
		return new ArrayList<VodDownLoadEntity>(list);
	}
	
	/**
	 * Stops the worker and leaves every status as it is. No callback follows.
	 */
	public void release() {
		synchronized (this) {
			loader = null;
			released = true;
			current = null;
			notifyAll();
		}
		try {
			worker.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	private VodDownLoadEntity find(String vodId) {
		for (VodDownLoadEntity entity : list) {
			if (entity.downLoadId.equals(vodId)) return entity;
		}
		return null;
	}
	
	private void save() {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(listFile))) {
			out.writeObject(list);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the status of the running entry; false once it was stopped, deleted or released.
	 */
	private synchronized boolean step(VodDownLoadEntity entity, VodDownLoadStatus status) {
		if (entity != current) return false;
		entity.nStatus = status.getStatus();
		save();
		return true;
	}
	
	private void work() {
		while (true) {
			VodDownLoadEntity entity;
			synchronized (this) {
				while (!released && (queue.isEmpty() || !next)) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (released) return;
				entity = current = queue.poll();
				next = autoNext;
			}
			fetch(entity);
			synchronized (this) {
				current = null;
			}
		}
	}
	
	private void fetch(VodDownLoadEntity entity) {
		String vodId = entity.downLoadId;
		if (!step(entity, VodDownLoadStatus.BEGIN)) return;
		listener.onDLPrepare(vodId);
		if (!step(entity, VodDownLoadStatus.START)) return;
		listener.onDLStart(vodId);
		File local = new File(dir, vodId);
		try (InputStream in = new FileInputStream(new File(site, vodId)); OutputStream out = new FileOutputStream(local)) {
			byte[] buffer = new byte[8192];
			long copied = 0;
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
				copied += n;
				int percent = (int) (copied * 100 / Math.max(entity.nLength, 1));
				synchronized (this) {
					if (entity != current) return;
					if (percent == entity.nPercent) continue;
					entity.nPercent = percent;
				}
				listener.onDLPosition(vodId, percent);
			}
		} catch (IOException e) {
			if (step(entity, VodDownLoadStatus.FAILED)) listener.onDLError(vodId, -1);
			return;
		}
		if (step(entity, VodDownLoadStatus.FINISH)) listener.onDLFinish(vodId, local.getPath());
	}
}
