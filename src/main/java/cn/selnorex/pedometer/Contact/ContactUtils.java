package cn.selnorex.pedometer.Contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

/**
 * 未接来电与未读短信的数量
 */
public class ContactUtils {

	/**
	 * @return the number of new missed calls in the call log
	 */
	public static int UpdateUnAnsweredCalls(Context context) {
		return count(context, CallLog.Calls.CONTENT_URI, CallLog.Calls.TYPE + " = ? and " + CallLog.Calls.NEW + " = ?",
				new String[] { String.valueOf(CallLog.Calls.MISSED_TYPE), "1" });
	}

	/**
	 * @return the unread SMS and MMS in their inboxes
	 */
	public static int UpdateUnreadMmsSms(Context context) {
		return count(context, Uri.parse("content://sms/inbox"), "read = ?", new String[] { "0" })
				+ count(context, Uri.parse("content://mms/inbox"), "read = ?", new String[] { "0" });
	}

	private static int count(Context context, Uri uri, String selection, String[] args) {
		Cursor cursor = context.getContentResolver().query(uri, null, selection, args, null);
		if (cursor == null) {
			return 0;
		}
		int n = cursor.getCount();
		cursor.close();
		return n;
	}
}
