/*
 * Drives LiveDownloadService under Robolectric with permission-guarded broadcasts and checks the
 * download lists it broadcasts, the toasts it shows and its DatabaseUtil records. Recordings are
 * files in the site folder, which the loader copies on its own worker thread, so await() polls
 * Robolectric's broadcast record for up to 30 seconds. send() idles the main looper so a command
 * is handled at once, while post() only queues one, so that two commands can be delivered
 * together.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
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
import java.util.Collections;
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
	/**
	 * Services not yet destroyed; tearDown destroys them so that no receiver or loader thread
	 * carries over into the next test.
	 */
	private final List<ServiceController<LiveDownloadService>> running = new ArrayList<ServiceController<LiveDownloadService>>();
	
	@After
	public void tearDown() {
		for (ServiceController<LiveDownloadService> controller : running) controller.destroy();
	}
	
	private ServiceController<LiveDownloadService> start() {
		// Only onCreate runs and no start command is sent, so everything the tests check must
		// follow from creation and the broadcasts.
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
		// The file name is the vod id, so recording("a", n) makes site/a, which is the file an add
		// of "a" finds.
		Files.write(new File(site, vodId).toPath(), bytes);
		return bytes;
	}
	
	private void post(String action, String vodId) {
		app.sendBroadcast(new Intent(ACTION + action).putExtra("vodId", vodId), "com.solvito.custom.permission");
	}
	
	private void send(String action, String vodId) {
		post(action, vodId);
		// Idling the main looper delivers the queued broadcasts and runs whatever they post;
		// post() leaves this step out so that several broadcasts can be delivered in one idle.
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
		// The loader's worker thread can send broadcasts while this loop runs, so the list is read
		// under its own lock.
		synchronized (intents) {
			for (Intent intent : intents) {
				if ((ACTION + "notifyWTKlist").equals(intent.getAction())) found.add(intent);
			}
		}
		return found;
	}
	
	@SuppressWarnings("unchecked")
	private List<VodDownEntity> list(Intent intent) {
		return (List<VodDownEntity>) intent.getSerializableExtra("vodentity");
	}
	
	/** The download as a list sent shows it in that status, or null where none does. */
	private VodDownEntity sent(String vodId, VodDownLoadStatus status) {
		// Every list ever sent is searched, so a status still counts after a later list shows a
		// different one.
		for (Intent intent : lists()) {
			for (VodDownEntity vod : list(intent)) {
				if (vod.getDownloadId.equals(vodId) && vod.getnStatus == status.getStatus()) return vod;
			}
		}
		return null;
	}
	
	private VodDownEntity await(String vodId, VodDownLoadStatus status) throws Exception {
		// Polled every millisecond for up to 30 s; a timeout fails at the assert below instead of
		// hanging.
		long end = System.currentTimeMillis() + 30000;
		while (sent(vodId, status) == null && System.currentTimeMillis() < end) Thread.sleep(1);
		assertNotNull(sent(vodId, status));
		return sent(vodId, status);
	}
	
	@Test
	public void addDownloadsAndStoresEachStatus() throws Exception {
		byte[] bytes = recording("a", 100000);
		start();
		send("add", "a");
		await("a", VodDownLoadStatus.FINISH);
		assertNotNull(sent("a", VodDownLoadStatus.BEGIN));
		assertNotNull(sent("a", VodDownLoadStatus.START));
		// The status is stored as its number in text, so FINISH is stored as "3".
		assertEquals("" + VodDownLoadStatus.FINISH.getStatus(), stored("a").status);
		assertArrayEquals(bytes, Files.readAllBytes(new File(stored("a").localPath).toPath()));
	}
	
	@Test
	public void addShowsTheDownloaderMessages() throws Exception {
		recording("a", BIG);
		start();
		// An empty id, an id with no site file and an id already queued or running each get their
		// own toast; the loader returns 5, 4 and 1 for these cases.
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
		// b never began, so it has no row; its stop must leave queryByVodId's default status "" in
		// place, while a's row becomes STOP.
		assertEquals("", stored("b").status);
		assertNotNull(sent("a", VodDownLoadStatus.STOP));
		assertNotNull(sent("b", VodDownLoadStatus.STOP));
	}
	
	@Test
	public void beginRunsAStoppedDownloadAgain() throws Exception {
		recording("a", BIG);
		start();
		// Added and stopped in the same idle, so the stop comes before much of the BIG copy is
		// done.
		post("add", "a");
		send("stop", "a");
		assertNotNull(sent("a", VodDownLoadStatus.STOP));
		// The loader accepts a stopped entry again and resets its percent, so the copy climbs from
		// 0 to 100 by FINISH.
		send("begin", "a");
		assertEquals(100, await("a", VodDownLoadStatus.FINISH).getnPercent);
	}
	
	@Test
	public void deleteTakesDownloadsOffTheList() throws Exception {
		recording("a", 10);
		start();
		send("add", "a");
		await("a", VodDownLoadStatus.FINISH);
		app.sendBroadcast(new Intent(ACTION + "delete").putStringArrayListExtra("vodlist", new ArrayList<String>(Collections.singletonList("a"))), "com.solvito.custom.permission");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list(lists().get(lists().size() - 1)).isEmpty());
	}
	
	@Test
	public void notifyListSendsEveryEntry() throws Exception {
		recording("a", 1000);
		start();
		send("add", "a");
		await("a", VodDownLoadStatus.FINISH);
		int index = lists().get(lists().size() - 1).getIntExtra("index", -1);
		send("notifylist.service", null);
		Intent intent = lists().get(lists().size() - 1);
		assertEquals(0, intent.getIntExtra("flag", -1));
		assertEquals(index + 1, intent.getIntExtra("index", -1));
		VodDownEntity vod = list(intent).get(0);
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
		// The new service's loader reads the list saved in the vod folder and must finish "a"
		// without a new add.
		start();
		await("a", VodDownLoadStatus.FINISH);
	}
	
	@Test
	public void aFailedDownloadStoresFailed() throws Exception {
		recording("a", 10);
		// A folder where the copy's output file belongs makes opening that file fail, so the
		// loader reports FAILED.
		new File(app.getFilesDir(), "vod/a").mkdirs();
		start();
		send("add", "a");
		await("a", VodDownLoadStatus.FAILED);
		assertEquals("" + VodDownLoadStatus.FAILED.getStatus(), stored("a").status);
		new File(app.getFilesDir(), "vod/a").delete();
		send("add", "a");
		await("a", VodDownLoadStatus.FINISH);
	}
	
	@Test
	public void destroyUnregistersAndReleasesTheDownloader() {
		ServiceController<LiveDownloadService> controller = start();
		destroy(controller);
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ACTION + "add")).isEmpty());
		assertNull(ReflectionHelpers.getField(controller.get(), "mVodDownLoader"));
	}
}
