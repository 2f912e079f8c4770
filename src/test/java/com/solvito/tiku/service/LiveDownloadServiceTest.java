package com.solvito.tiku.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
	private static final String ACTION = "com.solvito.xiaofang.tiku.live.vod.";
	/** Large enough that its copy outlasts the few steps a test takes while it runs. */
	private static final int BIG = 32 << 20;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ServiceController<LiveDownloadService>> running = new ArrayList<ServiceController<LiveDownloadService>>();
	
	@After
	public void tearDown() {
		for (ServiceController<LiveDownloadService> controller : running) controller.destroy();
	}
	
	private ServiceController<LiveDownloadService> start() {
		ServiceController<LiveDownloadService> controller = Robolectric.buildService(LiveDownloadService.class).create();
		running.add(controller);
		return controller;
	}
	
	private void destroy(ServiceController<LiveDownloadService> controller) {
		running.remove(controller);
		controller.destroy();
	}
	
	private byte[] recording(String vodId, int size) throws Exception {
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		File site = new File(app.getFilesDir(), "site");
		site.mkdirs();
		Files.write(new File(site, vodId).toPath(), bytes);
		return bytes;
	}
	
	private void post(String action, String vodId) {
		app.sendBroadcast(new Intent(ACTION + action).putExtra("vodId", vodId), "com.solvito.custom.permission");
	}
	
	private void send(String action, String vodId) {
		post(action, vodId);
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private LiveVod stored(String vodId) {
		DatabaseUtil db = new DatabaseUtil(app);
		LiveVod vod = db.queryByVodId(vodId);
		db.close();
		return vod;
	}
	
	private List<Intent> lists() {
		List<Intent> intents = shadowOf(app).getBroadcastIntents();
		List<Intent> found = new ArrayList<Intent>();
		synchronized (intents) {
			for (Intent intent : intents) {
				if ((ACTION + "notifyWTKlist").equals(intent.getAction())) found.add(intent);
			}
		}
		return found;
	}
	
	@SuppressWarnings("unchecked")
	private List<VodDownEntity> lastList() {
		List<Intent> found = lists();
		return found.isEmpty() ? new ArrayList<VodDownEntity>() : (List<VodDownEntity>) found.get(found.size() - 1).getSerializableExtra("vodentity");
	}
	
	private VodDownEntity entry(String vodId) {
		for (VodDownEntity vod : lastList()) {
			if (vod.getDownloadId.equals(vodId)) return vod;
		}
		return null;
	}
	
	/** Waits until the last list sent shows the download in that status. */
	private VodDownEntity await(String vodId, VodDownLoadStatus status) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		VodDownEntity vod = entry(vodId);
		while ((vod == null || vod.getnStatus != status.getStatus()) && System.currentTimeMillis() < end) {
			Thread.sleep(1);
			vod = entry(vodId);
		}
		assertEquals(status.getStatus(), vod.getnStatus);
		return vod;
	}
	
	@Test
	public void addDownloadsAndStoresEachStatus() throws Exception {
		byte[] bytes = recording("a", 100000);
		start();
		send("add", "a");
		await("a", VodDownLoadStatus.FINISH);
		List<Integer> statuses = new ArrayList<Integer>();
		for (Intent list : lists()) {
			int status = ((VodDownEntity) ((List<?>) list.getSerializableExtra("vodentity")).get(0)).getnStatus;
			if (!statuses.contains(status)) statuses.add(status);
		}
		assertEquals(Arrays.asList(VodDownLoadStatus.BEGIN.getStatus(), VodDownLoadStatus.START.getStatus(), VodDownLoadStatus.FINISH.getStatus()), statuses);
		assertEquals("" + VodDownLoadStatus.FINISH.getStatus(), stored("a").status);
		assertArrayEquals(bytes, Files.readAllBytes(new File(stored("a").localPath).toPath()));
	}
	
	@Test
	public void addShowsTheDownloaderMessages() throws Exception {
		recording("a", BIG);
		start();
		send("add", "");
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
		send("add", "none");
		assertEquals("目标不存在", ShadowToast.getTextOfLatestToast());
		send("add", "a");
		send("add", "a");
		assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void stopStoresStopButLeavesAnEmptyRecordAlone() throws Exception {
		recording("a", BIG);
		recording("b", 10);
		start();
		post("add", "a");
		send("add", "b");
		await("a", VodDownLoadStatus.START);
		post("stop", "b");
		send("stop", "a");
		assertEquals("" + VodDownLoadStatus.STOP.getStatus(), stored("a").status);
		assertEquals("", stored("b").status);
		assertEquals(VodDownLoadStatus.STOP.getStatus(), entry("a").getnStatus);
		assertEquals(VodDownLoadStatus.STOP.getStatus(), entry("b").getnStatus);
	}
	
	@Test
	public void beginRunsAStoppedDownloadAgain() throws Exception {
		recording("a", BIG);
		start();
		post("add", "a");
		send("stop", "a");
		assertEquals(VodDownLoadStatus.STOP.getStatus(), entry("a").getnStatus);
		send("begin", "a");
		assertEquals(100, await("a", VodDownLoadStatus.FINISH).getnPercent);
	}
	
	@Test
	public void deleteTakesDownloadsOffTheList() throws Exception {
		recording("a", 10);
		start();
		send("add", "a");
		await("a", VodDownLoadStatus.FINISH);
		app.sendBroadcast(new Intent(ACTION + "delete").putStringArrayListExtra("vodlist", new ArrayList<String>(Arrays.asList("a"))), "com.solvito.custom.permission");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lastList().isEmpty());
	}
	
	@Test
	public void notifyListSendsEveryEntry() throws Exception {
		recording("a", 1000);
		start();
		send("add", "a");
		await("a", VodDownLoadStatus.FINISH);
		int index = lists().get(lists().size() - 1).getIntExtra("index", -1);
		send("notifylist.service", null);
		Intent list = lists().get(lists().size() - 1);
		assertEquals(0, list.getIntExtra("flag", -1));
		assertEquals(index + 1, list.getIntExtra("index", -1));
		VodDownEntity vod = entry("a");
		assertEquals(VodDownLoadStatus.FINISH.getStatus(), vod.getnStatus);
		assertEquals("a", vod.getVodSubject);
		assertEquals(100, vod.getnPercent);
		assertEquals(1000, vod.getnLength);
	}
	
	@Test
	public void aNewStartResumesUnfinishedDownloads() throws Exception {
		recording("a", BIG);
		ServiceController<LiveDownloadService> first = start();
		send("add", "a");
		destroy(first);
		assertNotEquals("" + VodDownLoadStatus.FINISH.getStatus(), stored("a").status);
		start();
		await("a", VodDownLoadStatus.FINISH);
	}
	
	@Test
	public void aFailedDownloadStoresFailed() throws Exception {
		recording("a", 10);
		new File(app.getFilesDir(), "vod/a").mkdirs();
		start();
		send("add", "a");
		await("a", VodDownLoadStatus.FAILED);
		assertEquals("" + VodDownLoadStatus.FAILED.getStatus(), stored("a").status);
	}
	
	@Test
	public void destroyUnregistersAndReleasesTheDownloader() {
		ServiceController<LiveDownloadService> controller = start();
		destroy(controller);
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ACTION + "add")).isEmpty());
		assertNull(ReflectionHelpers.getField(controller.get(), "mVodDownLoader"));
	}
}
