/*
 * Watches status-bar notifications from a fixed set of packages and turns their arrival and
 * removal into NEW_NOTIFICATION and DEL_NOTIFICATION broadcasts, with the package name under
 * "event". Each watched package has a MsgInOutTime entry: onNotificationPosted stamps addTime and
 * onNotificationRemoved stamps removTime. A Timer task polling every 500 ms compares the two to
 * decide when a removal has lasted long enough to report. The entries are read and written both by
 * the listener callbacks and by the Timer thread.
 */
package cn.selnorex.pedometer.service;

import android.content.Intent;
import android.os.Handler;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyNotification extends NotificationListenerService {
	private String TAG = getClass().getSimpleName();

	public static final String FACEBOOK_PKG = "com.facebook.katana";
	public static final String FBMSG_PKG = "com.facebook.orca";
	public static final String TWITTER_PKG = "com.twitter.android";

	public static final String SCHEDULE_PKG = "com.android.calendar";
	public static final String SCHEDULE_HTC_PKG = "com.htc.calendar";
	public static final String SCHEDULE_BBK_PKG = "com.bbk.calendar";

	public static final String WHATSAPP_PKG = "com.whatsapp";

	public static final String GMAIL_PKG = "com.google.android.gm";
	public static final String GMAIL_SCHEDULE_PKG = "com.google.android.calendar";
	public static final String OUTLOOK_PKG = "com.outlook.Z7";
	public static final String QQMAIL_PKG = "com.tencent.androidqqmail";
	public static final String MM_PKG = "com.tencent.mm";// wechat
	public static final String MOBILEQQ_PKG = "com.tencent.mobileqq";
	public static final String QQLIST_PKG = "com.tencent.qqlite";

	public static final String LINE_PKG = "jp.naver.line.android";
	public static final String SKYPE_PKG = "com.skype.android.verizon";
	public static final String SKYPE_PKG2 = "com.skype.polaris";
	public static final String SKYPE_PKG3 = "com.skype.rover";

	public static final String INSTAGRAM_PKG = "com.instagram.android";

	private List<MsgInOutTime> msgList;

	private Handler handler = new Handler();

	private Intent intent;

	public static final String DEL_NOTIFICATION = "com.selnorex.del_notification_lewatch.cult_watch";
	public static final String NEW_NOTIFICATION = "com.selnorex.new_notification_lewatch.cult_watch";

	private static String lastPackage = "";

	private Timer timer1;

	@Override
	public void onCreate() {
		super.onCreate();

		// Only packages given an entry here are reported; both callbacks ignore notifications from
		// any other package.
		msgList = new ArrayList<MyNotification.MsgInOutTime>();

		 msgList.add(new MsgInOutTime(GMAIL_PKG, 0, 0));
		 msgList.add(new MsgInOutTime(OUTLOOK_PKG, 0, 0));
		 msgList.add(new MsgInOutTime(QQMAIL_PKG, 0, 0));
		 msgList.add(new MsgInOutTime(SCHEDULE_PKG, 0, 0));
		 msgList.add(new MsgInOutTime(GMAIL_SCHEDULE_PKG, 0, 0));
		 msgList.add(new MsgInOutTime(SCHEDULE_HTC_PKG, 0, 0));
		 msgList.add(new MsgInOutTime(SCHEDULE_BBK_PKG, 0, 0));

		msgList.add(new MsgInOutTime(QQLIST_PKG, 0, 0));
		msgList.add(new MsgInOutTime(MOBILEQQ_PKG, 0, 0));
		msgList.add(new MsgInOutTime(FACEBOOK_PKG, 0, 0));
		msgList.add(new MsgInOutTime(FBMSG_PKG, 0, 0));
		msgList.add(new MsgInOutTime(TWITTER_PKG, 0, 0));
		msgList.add(new MsgInOutTime(WHATSAPP_PKG, 0, 0));
		msgList.add(new MsgInOutTime(MM_PKG, 0, 0));

		msgList.add(new MsgInOutTime(LINE_PKG, 0, 0));
		msgList.add(new MsgInOutTime(SKYPE_PKG3, 0, 0));
		msgList.add(new MsgInOutTime(SKYPE_PKG2, 0, 0));
		msgList.add(new MsgInOutTime(SKYPE_PKG, 0, 0));
		msgList.add(new MsgInOutTime(INSTAGRAM_PKG, 0, 0));

		timer1 = new Timer();
		// The task starts after 1 s and repeats every 500 ms. Each tick raises the count while
		// removTime is later than addTime and resets it otherwise. The deletion is broadcast on
		// the third consecutive tick, about 1 to 1.5 s after the removal, unless a post arrives
		// first. Zeroing removTime then stops the same removal from being reported again.
		timer1.schedule(new TimerTask() {

			@Override
			public void run() {
				for (MsgInOutTime msg : msgList) {
					if (msg.removTime > msg.addTime) {
						Log.d("new-test3", "timeout");
						msg.timeOutCount++;
						if (msg.timeOutCount > 2) {
							Intent delIntent = new Intent(DEL_NOTIFICATION);
							delIntent.putExtra("event", msg.packageName);
							sendBroadcast(delIntent);
							msg.timeOutCount = 0;
							msg.removTime = 0;
						}
					} else {
						msg.timeOutCount = 0;
					}
				}

			}
		}, 1000, 500);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the Timer stops the polling thread once the listener is destroyed.
		timer1.cancel();
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		Log.i(TAG, ">>>>>onNotificationPosted");
		boolean needSendNotif = false;
		try {
			Log.i(TAG, "ID :" + sbn.getId() + "\t" + sbn.getNotification().tickerText + "\t" + sbn.getPackageName());
			Log.e(TAG, "收到通知" + sbn.getId() + "\t" + sbn.getNotification().tickerText + "\t" + sbn.getPackageName());
		} catch (Exception e) {

		}

		String addPackage = sbn.getPackageName();

		// A post within 500 ms of the package's previous post only refreshes addTime and returns
		// without broadcasting. For example, posts at 1000 and 1300 ms yield one broadcast, and
		// the second still moves addTime past any earlier removal.
		for (MsgInOutTime msg : msgList) {

			if (msg.packageName.equals(addPackage)) {
				needSendNotif = true;
				if ((System.currentTimeMillis() - msg.addTime) <= 500) {
					msg.addTime = System.currentTimeMillis();
					return;
				}

				msg.addTime = System.currentTimeMillis();

			}

		}

		if (needSendNotif) {
			Log.d("new-test22","broadcast new notification");
			Intent newIntent = new Intent(NEW_NOTIFICATION);
			newIntent.putExtra("event", sbn.getPackageName());
			sendBroadcast(newIntent);
		}

	}

	/**
	 * 移除通知消息
	 * 
	 * @param sbn
	 */
	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		Log.i(TAG, "********** onNOtificationRemoved");
		try {
			Log.d(TAG, "ID :" + sbn.getId() + "\t" + sbn.getNotification().tickerText + "\t" + sbn.getPackageName());
			Log.d(TAG, "收到通知？2" + sbn.getId() + "\t" + sbn.getNotification().tickerText + "\t" + sbn.getPackageName());
		} catch (Exception e) {
		}
		try {
			String removePkg = sbn.getPackageName();

			// Only the time is recorded here; the Timer task decides whether the removal is
			// broadcast.
			for (MsgInOutTime msg : msgList) {
				if (msg.packageName.equals(removePkg)) {
					msg.removTime = System.currentTimeMillis();
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Per-package timing state: a removTime later than addTime means the latest event was a
	 * removal.
	 */
	class MsgInOutTime {
		public String packageName = "";
		public long addTime = 0;
		public long removTime = 0;
		public int timeOutCount = 0;

		public MsgInOutTime(String packageName, long addTime, long removeTime) {
			this.packageName = packageName;
			this.addTime = addTime;
			this.removTime = removeTime;
		}
	}
}
