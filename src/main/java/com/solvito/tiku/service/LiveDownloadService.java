/*
 * Runs the Gensee VodDownLoader inside a service and relays its download events to the rest of the
 * app through broadcasts. On creation it restarts unfinished downloads and registers a receiver
 * for add, delete, begin, stop and list-refresh actions. Each downloader callback writes the new
 * status (and, on finish, the local path) into the LiveVod record through DatabaseUtil. notifyData
 * then broadcasts a snapshot of the whole download list on the notifyWTKlist action.
 * mVodDownLoader is shared by the receiver and the callbacks: it is set up first in onCreate, and
 * onDestroy releases it only after unregistering the receiver.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener {
	
	private static final String TAG = "DownloadService";
	private static final int DURTIME = 2000;
	private String currentVodId;
	private VodDownLoader mVodDownLoader;
	private IntentFilter filter;
	private LiveReceiver receiver;
	private DatabaseUtil baseUtil;
	/**
	 * Static, so this sequence number keeps counting across service restarts within the same
	 * process; the first broadcast carries 0.
	 */
	private static int index;
	@Override
	public void onCreate() {
		super.onCreate();

		baseUtil = new DatabaseUtil(this);
		ChatResource.initChatResource(this);
		// Passing this as the listener routes every download event to the onDL methods below.
		mVodDownLoader = VodDownLoader.instance(this, this, null);
		mVodDownLoader.setAutoDownloadNext(true);//自动下载

		// 继续下载其他课程
		List<VodDownLoadEntity> libList = mVodDownLoader.getDownloadList();
		// Entries in START, BEGIN, WAIT or DENY status are handed back to the downloader so
		// unfinished work continues when the service is created again; entries in any other
		// status, such as FINISH or STOP, are left as they are.
		for (int i = 0; i < libList.size(); i ++) {
			if(libList.get(i).getnStatus()==VodDownLoadStatus.START.getStatus()
					||libList.get(i).getnStatus()==VodDownLoadStatus.BEGIN.getStatus()
					||libList.get(i).getnStatus()==VodDownLoadStatus.WAIT.getStatus()
					||libList.get(i).getnStatus()==VodDownLoadStatus.DENY.getStatus()){
				mVodDownLoader.download(libList.get(i).getDownLoadId());
			}
		}
		receiver = new LiveReceiver();
		filter = new IntentFilter();
		filter.addAction("com.solvito.xiaofang.tiku.live.vod.add");
		filter.addAction("com.solvito.xiaofang.tiku.live.vod.delete");
		filter.addAction("com.solvito.xiaofang.tiku.live.vod.begin");
		filter.addAction("com.solvito.xiaofang.tiku.live.vod.stop");
		filter.addAction("com.solvito.xiaofang.tiku.live.vod.notifylist.service");
		// Because a broadcast permission is given, only senders holding
		// com.solvito.custom.permission get their intents delivered to this receiver.
		registerReceiver(receiver, filter, "com.solvito.custom.permission", null);
	}

	/**
	 * Binding yields no interface; other components drive this service only through the broadcasts
	 * registered in onCreate.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDLFinish(String downLoadId, String localPath) {
		// The downloader's id doubles as the vod id key in the database, and status is stored as
		// the decimal string of the Gensee status code.
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status=""+ VodDownLoadStatus.FINISH.getStatus();
		vodBean.localPath=localPath;
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(5);
		Log.v("LiveLoad", "vodBean.status"+" -- "+vodBean.status+", localPath= " + localPath);
	}

	@Override
	public void onDLPosition(String downLoadId, int pos) {
			notifyData(6);
	}

	@Override
	public void onDLPrepare(String downLoadId) {
		GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
		currentVodId = downLoadId;
		LiveVod vodBean = baseUtil.queryByVodId(currentVodId);
		// Prepare stores the literal status "100" rather than one of the VodDownLoadStatus codes.
		vodBean.status="100";
		baseUtil.UpdateVodId(vodBean, currentVodId);
		notifyData(7);
	}

	@Override
	public void onDLStart(String downLoadId) {
		
		GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status=""+ VodDownLoadStatus.START.getStatus();
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(8);
	}

	@Override
	public void onDLStop(String downLoadId) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// A record whose stored status is the empty string gets neither the update nor the
		// broadcast.
		if(!("").equals(vodBean.status)){
			vodBean.status=""+ VodDownLoadStatus.STOP.getStatus();
			baseUtil.UpdateVodId(vodBean, downLoadId);
			notifyData(9);
		}
		
	}

	@Override
	public void onDLError(String downLoadId, int errorCode) {

		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status=""+ VodDownLoadStatus.FAILED.getStatus();
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(10);
	}

	public void onDestroy() {
		// Unregistering first stops add, begin and stop broadcasts from reaching mVodDownLoader
		// after it is released and cleared.
		unregisterReceiver(receiver);
		mVodDownLoader.release();
		mVodDownLoader = null;
		super.onDestroy();
	}

	/**
	 * Serves the add action. Unlike begin, it turns on auto-next again and shows a toast for the
	 * downloader's return code: 1 already queued, 5 empty argument, 6 empty download address, 4
	 * target not found, 3 SD card error. Any other code shows nothing.
	 */
	private void download(String vodId) {
		mVodDownLoader.setAutoDownloadNext(true);
		synchronized (this) {
			switch (mVodDownLoader.download(vodId)) {
			case 1:
				Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
				break;
			case 5:
				Toast.makeText(this, "传入参数为空", DURTIME).show();
				break;
			case 6:
				Toast.makeText(this, "下载地址为空", DURTIME).show();
				break;
			case 4:
				Toast.makeText(this, "目标不存在", DURTIME).show();
				break;
			case 3:
				Toast.makeText(this, "SD卡异常", DURTIME).show();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Copies status, subject, percent, id and length from each downloader entry into a new
	 * VodDownEntity and broadcasts the list. The flag argument only adds extra logging when it is
	 * 5. The broadcast's own flag extra is always 0. With three entries, the intent carries a
	 * three-element list and the next index value.
	 */
	private void notifyData(int flag) {
		
		List<VodDownLoadEntity> downloadList = mVodDownLoader
				.getDownloadList();
		List<VodDownEntity> get_vodList = new ArrayList<VodDownEntity>();
		if (flag == 5){
			Log.v("LiveLoad", "downloadList : " + downloadList.size());
			for (int i = 0; i < downloadList.size(); i++) {
				Log.e("LiveLoadDownload", "downloadList : "+downloadList.get(i).getNickName());
			}
		}
		for (int i = 0; i < downloadList.size(); i++) {
					VodDownEntity vod = new VodDownEntity();
					Log.e("LiveLoadDownload", "downloadList : "+downloadList.get(i).getNickName());
					vod.getnStatus = downloadList.get(i).getnStatus();
					vod.getVodSubject = downloadList.get(i).getVodSubject();
					vod.getnPercent = downloadList.get(i).getnPercent();
					vod.getDownloadId = downloadList.get(i).getDownLoadId();
					vod.getnLength = downloadList.get(i).getnLength();
					get_vodList.add(vod);
		} 
		Intent post = new Intent("com.solvito.xiaofang.tiku.live.vod.notifyWTKlist");
		post.putExtra("vodentity", (Serializable) get_vodList);
		post.putExtra("flag", 0);
		post.putExtra("index", index++);
		sendBroadcast(post);

	}

	protected class LiveReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v("LiveLoad", "action: "+action);
			if ("com.solvito.xiaofang.tiku.live.vod.add".equals(action)) {
				String vodId = intent.getStringExtra("vodId");
				download(vodId);
			} else if ("com.solvito.xiaofang.tiku.live.vod.delete".equals(action)) {
				// The ids to remove arrive as a string list under vodlist. The list is broadcast
				// again right after, so listeners see the entries gone.
				ArrayList<String> delteList = intent.getStringArrayListExtra("vodlist");
				mVodDownLoader.delete(delteList);
				notifyData(1);

			} else if ("com.solvito.xiaofang.tiku.live.vod.begin".equals(action)) {
				String vodid = intent.getStringExtra("vodId");
				// Begin calls the downloader directly, so unlike add it gives no toast for the
				// return code.
				mVodDownLoader.download(vodid);
				notifyData(2);

			} else if ("com.solvito.xiaofang.tiku.live.vod.stop".equals(action)) {
				String vodid = intent.getStringExtra("vodId");
				mVodDownLoader.stop(vodid);
				notifyData(3);

			} else if ("com.solvito.xiaofang.tiku.live.vod.notifylist.service".equals(action)) {
				notifyData(4);
			}
		}

	}

}
