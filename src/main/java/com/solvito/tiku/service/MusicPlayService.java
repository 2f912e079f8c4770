/*
 * Plays one audio file or stream in a service that is controlled by broadcasts. InnerReceiver maps
 * the PLAY, PAUSE, STOP, SEEKTO and stop-service actions onto play, pause, stop, seekTo and
 * stopSelf. The MediaPlayer listeners report prepared, completed and buffering states back as
 * broadcasts. A worker thread broadcasts the position every second while audio plays. The
 * receiver, the player callbacks and the worker share currentPath, the pause flag, the buffered
 * percent and the duration. play, a resuming seek and onPrepared each wake the worker through its
 * own monitor.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.solvito.newer.tiku.util.KaoBaPlayManager;

public class MusicPlayService extends Service {
	private MediaPlayer player;
	
	/**
	 * True only after pause() actually paused a playing player; play(false) relies on it to resume
	 * instead of reloading.
	 */
	private boolean isPause;
	/**
	 * needUpdate keeps the worker sending positions, and isLooper keeps it alive; onDestroy clears
	 * both so the worker ends.
	 */
	private boolean needUpdate;
	private boolean isLooper;
	private Thread workThread;
	private InnerReceiver receiver;
	
	/**
	 * Last buffering percent (0 to 100) reported by the player, reset to 0 on each new load;
	 * seekTo uses it to limit seeks within a stream.
	 */
	private int currentPrecent = 0;
	private String currentPath = "";
	private int totalDuration = 0;//播放计划时长
	
	/**
	 * Set from a PLAY intent with fromanaly. Playback then begins at startMills, and totalDuration
	 * is the planned length taken from the intent instead of the file's duration.
	 */
	private boolean isFromAnaly = false;
	private int startMills = 0;
	
	public void play(boolean isNewMedia) {		
		// Resuming keeps the prepared source. Every other case resets the player and loads
		// currentPath from the start.
		if (isPause && !isNewMedia) {
			player.start();
		} else {
			try {
				player.reset();
				// An empty path returns right after the reset, leaving isPause unchanged and the
				// worker not notified.
				if (currentPath.equals("")) return;
				currentPrecent = 0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				
				// A path containing http is treated as a stream and prepared asynchronously, and
				// onPrepared starts it. A local file is prepared and started here on the calling
				// thread.
				if (currentPath.contains("http")) {
					player.prepareAsync();
				} else {
					player.prepare();
					player.start();
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		isPause = false;
		// Wakes the worker to send positions again. If a stream is not playing yet, the worker
		// waits again until onPrepared notifies it.
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
			
	}
	public void pause() {
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}
	
	/**
	 * Clearing isPause makes a later play(false) reload the source through reset instead of
	 * calling start on a stopped player.
	 */
	public void stop() {
		player.stop();
		isPause = false;
	}
	
	public void seekTo(int p) {
		// Only seeks inside the buffered part are accepted. With totalDuration 60000 ms and 50
		// percent buffered, the limit is 30000, so a seek to 40000 is dropped. From analysis the
		// span includes startMills: 10000 + 60000 at 50 percent gives a limit of 35000 within a
		// length of 70000.
		int bufferedLimit = totalDuration * currentPrecent / 100;
		int length = totalDuration;
		if (isFromAnaly) {
			bufferedLimit = (startMills + totalDuration) * currentPrecent / 100;
			length = startMills + totalDuration;
		}
		
		// Local files count as fully buffered, so only the 0 to length range applies.
		if (!currentPath.contains("http")) {
			bufferedLimit = length;
		}
		
		if ((p >= 0) && (p < length) && (p < bufferedLimit)) {
			player.seekTo(p);
			// A seek made while paused also resumes playback and wakes the worker.
			if (isPause) {
				player.start();
				isPause = false;
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		isPause = false;
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				final Intent startIntent = new Intent("com.solvito.xiaofang.tiku.action.PLAY_STATE");
				startIntent.putExtra("playState", 4);
				sendBroadcast(startIntent);
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return false;//如果为真不会回调onCompletion
			}
		});
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				//mp.prepare()调用缓冲完成
				if (isFromAnaly) {
					player.seekTo(startMills);
				} else {
					totalDuration = player.getDuration();//播放文件计划时长
				}
				
				KaoBaPlayManager.pause();
				player.start();
				
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				final Intent startIntent = new Intent("com.solvito.xiaofang.tiku.action.PLAY_STATE");
				startIntent.putExtra("playState", 1);
				if (!isFromAnaly) {
					startIntent.putExtra("playduration", totalDuration);
				}
				sendBroadcast(startIntent);
				
			}
		});
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {//percent为网络数据缓冲百分比
				// Kept for seekTo's buffered limit and forwarded as secondaryProgress.
				currentPrecent = percent;
				final Intent startIntent = new Intent("com.solvito.xiaofang.tiku.action.CURRENT_MUSIC_CHANGED");
				startIntent.putExtra("secondaryProgress", percent);
				sendBroadcast(startIntent);
			}
		});
		
		// Both flags are set before the worker starts, so its first pass runs the loop.
		needUpdate = true;
		isLooper = true;
		// Inside this anonymous Thread, this is the thread object itself. Its wait therefore uses
		// the same monitor that play, seekTo, onPrepared and onDestroy lock as workThread before
		// they notify.
		workThread = new Thread() {
			public void run() {
				while (isLooper) {
					// Position is sent every 1000 ms while needUpdate is set and the player is
					// playing. The worker then blocks until play, a resuming seek, prepare or
					// destroy notifies it; it checks again under the lock that they notify with,
					// so a notify sent before it waits is not lost.
					while (needUpdate && player.isPlaying()) {
						final Intent startIntent = new Intent("com.solvito.xiaofang.tiku.action.PLAY_UPDATE_PROGRESS");
						startIntent.putExtra("currentProgress", player.getCurrentPosition());
						sendBroadcast(startIntent);
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					synchronized(this) {
						try {
							if (isLooper && !(needUpdate && player.isPlaying())) wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		workThread.start();
		
		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.xiaofang.tiku.action.PLAY");
		filter.addAction("com.solvito.xiaofang.tiku.action.PAUSE");
		filter.addAction("com.solvito.xiaofang.tiku.action.STOP");
		filter.addAction("com.solvito.xiaofang.tiku.action.SEEKTO");
		filter.addAction("com.solvito.xiaofang.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.xiaofang.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.xiaofang.tiku.action.ACTIVITY_STOP");
		registerReceiver(receiver, filter, "com.solvito.custom.permission", null);
		
		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void onDestroy() {
		super.onDestroy();
		// The flags are cleared before notify, so the worker, woken or not yet waiting, leaves
		// its loop instead of waiting again. It is interrupted out of its sleep and joined before
		// the player is released, so it never calls a released player.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		workThread.interrupt();
		try {
			workThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		player.release();
		unregisterReceiver(receiver);
	}
	
	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.solvito.xiaofang.tiku.action.PLAY".equals(action)) {
				// newmedia defaults to true, so a PLAY without it loads newmediapath afresh, and
				// false resumes a paused player. Without fromanaly, the earlier totalDuration and
				// startMills stay until onPrepared replaces totalDuration with the file's
				// duration.
				boolean isNewMedia = intent.getBooleanExtra("newmedia", true);
				if (isNewMedia) {
					player.reset();
					currentPath = intent.getStringExtra("newmediapath");
					
					isFromAnaly = intent.getBooleanExtra("fromanaly", false);//是否从解析界面点击播放
					if (isFromAnaly) {
						totalDuration = intent.getIntExtra("playduration", 0);
						startMills = intent.getIntExtra("playstartmills", 0);
					}
				}
				play(isNewMedia);
			} else if ("com.solvito.xiaofang.tiku.action.PAUSE".equals(action)) {
				pause();
			} else if ("com.solvito.xiaofang.tiku.action.STOP".equals(action)) {
				stop();
			} else if ("com.solvito.xiaofang.tiku.action.SEEKTO".equals(action)) {
				// A missing currentProgress seeks to 0. That passes seekTo's checks when the file
				// is local or anything of a stream is buffered.
				seekTo(intent.getIntExtra("currentProgress", 0));
			} else if ("com.solvito.xiaofang.tiku.action.PLAY_STOP_SERVICE".equals(action)) {
				// Clearing needUpdate first ends the worker's progress loop before stopSelf leads
				// to onDestroy.
				needUpdate = false;
				stopSelf();
			}
		}
	}

}
