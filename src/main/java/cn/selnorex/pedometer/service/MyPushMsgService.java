/*
 * Runs as a started background service that forwards phone events to a paired wearable over
 * Bluetooth LE: incoming calls, calls going idle, missed calls, new SMS, and notification counts
 * grouped as mail, calendar and social. A phone-state listener, an SMS content observer and a
 * broadcast receiver each record what to send by setting the shared sendOrderIndex through
 * setSendIndex. Each then calls sendOrderToDevice at once when BluetoothLeService reports a
 * connection, or asks the bound service to connect. When that connection later reports discovered
 * GATT services, the receiver sends the pending index if isNeedConnect is set. A one-second timer
 * clears an index older than eight seconds and periodically restarts the data sync service.
 */
package cn.selnorex.pedometer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.selnorex.pedometer.Contact.ContactUtils;
import cn.selnorex.pedometer.utils.ConfigHelper;
import cn.selnorex.pedometer.utils.Logger;
import cn.selnorex.pedometer.utils.NumberUtils;
import cn.selnorex.pedometer.utils.PublicData;
import cn.selnorex.pedometer.utils.SendCode;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 标准信息推送服务
 */
public class MyPushMsgService extends Service {

    private static final String TAG = "MyPushMsgService";
    /**
     * Unread SMS count from the last check. It is set as a baseline in onCreate and compared by
     * the SMS observer, so only a rise triggers a push. It is static, so it is shared across the
     * process.
     */
    private static int unReadsmsNum = 0;
    private BluetoothLeService mBluetoothLeService = null;
    /**
     * Runs the delayed missed-call push posted by the call listener.
     */
    private Handler mhander = new Handler();
    private String mDeviceAddress = "";
    /**
     * Latest SMS fetched by the observer for case 8. It is replaced by getSmsFromPhone, which can
     * return null.
     */
    private Msginfo curMsg = new Msginfo();
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private final ContentObserver mSmsMmsObserver = new SmsMmsContentObserver();

    /**
     * Sentinel for no pending push. sendOrderToDevice has no case for it, so it builds nothing.
     * The notification path also skips sending while the index holds it, because that path checks
     * for >= -1.
     */
    private static final int NO_RESPOND = -3;
    /**
     * Pending push kind read by sendOrderToDevice: 0 incoming call, 2 missed calls, 5 and 8 SMS, 9
     * mail count, 10 calendar count, 11 social count, and 12 on call idle. It is written through
     * setSendIndex, except when the timer resets it.
     */
    private static int sendOrderIndex = NO_RESPOND;
    /**
     * Category totals rebuilt from the per-app counters by refreshMsgCount and sent as one byte
     * each by cases 9, 10 and 11.
     */
    private static int mailMsgCount = 0;
    private static int calMsgCount = 0;
    private static int socMsgCount = 0;

    private static boolean showDebugToast = false;
    /**
     * Seconds between sync-service restarts; the timer compares whole seconds against it.
     */
    private static final int AUTOSYN_INTERVAL = 5 * 60; // 自动同步的间隔
    private static long lastSyncCheckTimeStamp = 0l;
    /**
     * Call state from the previous accepted callback. RINGING followed directly by IDLE is what
     * marks a missed call.
     */
    private static int lastetState = 0;
    /**
     * Time of the last accepted call-state callback, used to drop callbacks that arrive less than
     * 500 ms apart.
     */
    private static long lastCallstateTimeStamp = 0l;

    /**
     * Per-app counters. NEW_NOTIFICATION adds one to the matching counter and DEL_NOTIFICATION
     * resets it to zero, so each counts the notifications posted since that app's last removal.
     */
    private static int gmailCount = 0, outlookcount = 0, qqmailCount = 0, // 邮箱数量
    androidCalCount = 0, gCalCount = 0,// 日程数量
    qqLiteCount = 0, qqCount = 0, facebCount = 0, twitterCount = 0, lineCount = 0, whatAppCount = 0, weixiCount = 0, skype1Count = 0, skype2Count = 0,
            instCount = 0; // 社交数量

    /**
     * Device replies are only logged while this is true. Every push path sets it back to true
     * before sending.
     */
    private boolean Needresponse = true;

    private TelephonyManager tm;
    /**
     * Switches held as 0 or 1. getPhoneStatus refreshes them from shared preferences before each
     * call or SMS event.
     */
    private int isEnablesms = 0;
    private int isEnableCall = 0;
    private int isEnableMiscall = 0;
    private int isEnableemail = 0;
    private int isEnableschedule = 0;
    private int isEnablesocial = 0;

    /**
     * Set when a push waits for a connection. The services-discovered broadcast clears it and
     * sends the pending index, so a push requested while disconnected goes out once the link is
     * ready.
     */
    private boolean isNeedConnect = false;

    /**
     * Device kind chosen by getTypeByWatchId. "is_w00" sends through SendCode helpers, while
     * "is_w01" sends raw byte frames built in sendOrderToDevice.
     */
    private String dvtype;

    /**
     * Time of the last setSendIndex call. The one-second timer resets sendOrderIndex to NO_RESPOND
     * once this is more than 8000 ms old.
     */
    private long recentSetTime = 0l;

    public MyPushMsgService() {
    }

    /**
     * 刷新各类消息的总数
     */
    private void refreshMsgCount() {
        // Sums are recomputed from scratch each time, so a counter reset to zero drops out of its
        // total on the next refresh.
        mailMsgCount = gmailCount + outlookcount + qqmailCount;
        calMsgCount = androidCalCount + gCalCount;
        socMsgCount = qqLiteCount + qqCount + facebCount + twitterCount + lineCount + whatAppCount + weixiCount + skype1Count + skype2Count + instCount;
    }

    /**
     * 是否是数在英文
     * 
     * @param str
     * @return
     */
    private boolean isAlphaNum(String str) {

        if (str == null) {
            return false;
        }
        boolean result = false;
        // Matches one or more characters that are ASCII (octal 0 to 177), Latin letters from
        // U+00C0 to U+017F, or whitespace. An empty string fails because the plus needs at least
        // one character.
        Pattern p = Pattern.compile("^[\u00C0-\u017F\0-\177A-Z0-9a-z\\s]+$");
        Matcher m = p.matcher(str);
        result = m.matches();
        return result;
    }

    private void getPhoneStatus() {

        try {
            // The catch sets all three call and SMS switches to 1 if any read or cast throws, so a
            // preference problem leads to pushing rather than silence.
            isEnableCall = (Boolean) ConfigHelper.getSharePref(getApplicationContext(), "setting", "NOTI_CALLSW_ITEM_KEY",
                    Context.MODE_MULTI_PROCESS) ? 1 : 0;
            isEnableMiscall = (Boolean) ConfigHelper.getSharePref(getApplicationContext(), "setting", "NOTI_MISCALLSW_ITEM_KEY",
                    Context.MODE_MULTI_PROCESS) ? 1 : 0;
            isEnablesms = (Boolean) ConfigHelper.getSharePref(getApplicationContext(), "setting", "NOTI_SMSSW_ITEM_KEY",
                    Context.MODE_MULTI_PROCESS) ? 1 : 0;
            Log.d(TAG, "isEnableCall,isEnableMiscall:" + isEnableCall + "," + isEnableMiscall);
        } catch (Exception e) {
            isEnableMiscall = 1;
            isEnablesms = 1;
            isEnableCall = 1;
        }
    }

    /**
     * 根据用户绑定的ID，获取用户设备类型
     * 
     * @param Sn
     */
    private void getTypeByWatchId(String Sn) {

        // Characters at indexes 2 to 4 of the bound ID select the device type. For example, an ID
        // "ABW01XYZ" gives "W01" and the is_w01 frames, and any other code falls back to "is_w00".
        // A null or empty ID leaves dvtype as it was.
        if (Sn != null && Sn.length() > 0) {
            String bindDeviceType = Sn.substring(2, 5);
            if (bindDeviceType.equals("W00")) {
                Log.d(TAG, "用户的设备是：w00");
                dvtype = "is_w00";
            } else if (bindDeviceType.equals("W01")) {
                Log.d(TAG, "用户的设备是：w01");
                dvtype = "is_w01";
            } else {
                dvtype = "is_w00";

            }
        }
    }

    /**
     * 实现指令的转发
     * 
     * @param orderType <br>
     *            0 有电话来了，显示电话号码 <br>
     *            2 有未接来电，显示未接来电<br>
     *            8 有短信来了，显示短信内容 <br>
     */
    public void sendOrderToDevice(int orderType) {
        // The device type is re-read from the bound ID on every send, so a change of bound device
        // takes effect without restarting the service.
        String Sn = (String) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "CURRENT_BIND_ID_ITEM",
                Context.MODE_MULTI_PROCESS);

        getTypeByWatchId(Sn);
        // Nothing is sent during a sport-data sync or before the BLE service is bound. The pending
        // index stays set until the timer clears it.
        if (PublicData.isSynningSportData) {
            return;
        }
        if (mBluetoothLeService == null) {
            return;
        }

        SendCode sendCode = new SendCode(mBluetoothLeService);
        // bytes is a shared field; clearing it first means a case that builds no frame leaves
        // nothing to send at the end.
        bytes = null;

        switch (orderType) {
        case 0:
            // On the is_w00 path, the name, or the number when no contact matched, goes to
            // SendCode, which sends it itself. That is why this branch returns before the shared
            // send below.
            if (dvtype.equals("is_w00")) {
                Log.d(TAG, "用新协议W00、W00B:" + calling_name + "---" + calling_number);
                if (calling_name == null) {
                    sendCode.pushCalling(calling_number);
                } else {
                    try {
                        sendCode.pushCalling(calling_name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            } else if (dvtype.equals("is_w01")) {
                Log.d(TAG, "用老协议W01、TX-53/4");
                // The is_w01 frame is 56 bytes, with fixed bytes at 0 to 2 and 55 and the caller
                // text copied from offset 3. At most 52 bytes fit, ending at index 54, so a
                // 60-byte name is cut to its first 52 bytes.
                bytes = new byte[56];
                bytes[0] = (byte) 0x6E;
                bytes[1] = (byte) 0x01;
                bytes[2] = (byte) 0xB2;
                bytes[55] = (byte) 0x8F;
                if (calling_name == null) {
                    // 若系统中没有这个名字，直接显示号码
                    if (!calling_number.equals("00000000000")) {
                        System.arraycopy(calling_number.getBytes(), 0, bytes, 3, calling_number.getBytes().length);
                    }
                } else {
                    // 如果是英文就发送给手表
                    byte[] abytes;
                    if (isAlphaNum(calling_name)) {
                        abytes = calling_name.getBytes();
                    } else {
                        abytes = calling_name.getBytes();
                    }
                    if (abytes.length < 52) {
                        abytes = calling_name.getBytes();
                        System.arraycopy(abytes, 0, bytes, 3, abytes.length);
                    } else {
                        System.arraycopy(abytes, 0, bytes, 3, 52);
                    }
                }
            }
            break;
        case 2:
            // The missed-call count is read fresh through ContactUtils and stored in one byte. The
            // cast keeps the low 8 bits, so 300 would go out as 44.
            int mNum = ContactUtils.UpdateUnAnsweredCalls(getApplicationContext());
            Log.w(TAG, "未接来电== " + mNum);
            bytes = new byte[7];
            bytes[0] = (byte) 0x6E;
            bytes[1] = (byte) 0x01;
            bytes[2] = (byte) 0xB3;
            bytes[3] = (byte) 0x01;
            bytes[4] = (byte) 0x02;
            bytes[5] = (byte) mNum;
            bytes[6] = (byte) 0x8F;
            break;

        case 5:
            // Unread SMS count in the same 7-byte layout as case 2, differing only at byte 4.
            mNum = ContactUtils.UpdateUnreadMmsSms(getApplicationContext());
            Log.w(TAG, "未接短信5== " + mNum);
            bytes = new byte[7];
            bytes[0] = (byte) 0x6E;
            bytes[1] = (byte) 0x01;
            bytes[2] = (byte) 0xB3;
            bytes[3] = (byte) 0x01;
            bytes[4] = (byte) 0x08;
            bytes[5] = (byte) mNum;
            bytes[6] = (byte) 0x8F;
            break;

        case 8:
            // On the is_w00 path, SendCode gets the contact name, or the number when there is
            // none, plus the body. An exception falls through to the break with bytes still null,
            // so nothing more is sent.
            if (dvtype.equals("is_w00")) {
                try {
                    if (curMsg.name == null) {
                        sendCode.pushMessageContent(curMsg.phoneNo, curMsg.content);
                        System.out.println("短信内容" + curMsg.content + "-------" + curMsg.phoneNo);
                        return;
                    } else {
                        sendCode.pushMessageContent(curMsg.name, curMsg.content);
                        System.out.println("短信内容" + curMsg.content + "------" + curMsg.name);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (dvtype.equals("is_w01")) {
                try {
                    // The is_w01 frame is 59 bytes, with fixed bytes at 0 to 5 and 58 and up to 52
                    // bytes of body copied from offset 6, ending at index 57. A 60-byte body is
                    // cut to 52. On any exception bytes is cleared, so nothing is sent.
                    bytes = new byte[59];
                    bytes[0] = (byte) 0x6E;
                    bytes[1] = (byte) 0x01;
                    bytes[2] = (byte) 0xB5;
                    bytes[3] = (byte) 0x01;
                    bytes[4] = (byte) 0x08;
                    bytes[5] = (byte) 0x01;
                    bytes[58] = (byte) 0x8F;
                    byte[] abytes = curMsg.content.getBytes();
                    if (abytes.length > 52) {
                        System.arraycopy(abytes, 0, bytes, 6, 52);
                    } else {
                        System.arraycopy(abytes, 0, bytes, 6, abytes.length);
                    }
                    Log.w(TAG, "要发送的命令是 旧协议=" + NumberUtils.bytes2HexString(bytes));
                } catch (Exception e) {
                    e.printStackTrace();
                    bytes = null;
                }
            }
            break;
        case 9:
            // The mail total is capped at 0xff so it fits one byte; for 300 mails the frame
            // carries 255. A zero count still builds and sends a frame.
            mNum = mailMsgCount;
            if (mNum > 0xff) {
                mNum = 0xff;
            }
            if (mNum > 0) {
                Log.wtf(TAG, ">>>>>邮件数量" + socMsgCount);
            }
            bytes = new byte[7];
            bytes[0] = (byte) 0x6e;
            bytes[1] = (byte) 0x01;
            bytes[2] = (byte) 0xB3;
            bytes[3] = (byte) 0x01;
            bytes[4] = (byte) 0x01;
            bytes[5] = (byte) mNum;
            bytes[6] = (byte) 0x8F;
            break;
        case 10:
            // Unlike mail and social, the calendar count is not capped, and a zero count builds no
            // frame, so nothing is sent for it.
            mNum = calMsgCount;
            if (mNum > 0) {
                bytes = new byte[7];
                bytes[0] = (byte) 0x6e;
                bytes[1] = (byte) 0x01;
                bytes[2] = (byte) 0xB3;
                bytes[3] = (byte) 0x01;
                bytes[4] = (byte) 0x04;
                bytes[5] = (byte) mNum;
                bytes[6] = (byte) 0x8F;
            }
            break;
        case 11:
            // The social total is capped at 255 like mail, and a zero count still sends a frame.
            mNum = socMsgCount;
           
            if (mNum > 0xff) {
                mNum = 0xff;
            }
            if (mNum > 0) {
                Log.wtf(TAG, ">>>>>社交数量" + socMsgCount);
            }
            bytes = new byte[7];
            bytes[0] = (byte) 0x6e;
            bytes[1] = (byte) 0x01;
            bytes[2] = (byte) 0xB3;
            bytes[3] = (byte) 0x01;
            bytes[4] = (byte) 0x20;
            bytes[5] = (byte) mNum;
            bytes[6] = (byte) 0x8F;
            break;
        case 12:
            // Fixed frame with no count, requested by hideCallingICON when the call state goes
            // idle.
            bytes = new byte[7];
            bytes[0] = (byte) 0x6e;
            bytes[1] = (byte) 0x01;
            bytes[2] = (byte) 0xB3;
            bytes[3] = (byte) 0x02;
            bytes[4] = (byte) 0x40;
            bytes[5] = (byte) 0x00;
            bytes[6] = (byte) 0x8F;
            break;

        // Any other index, including NO_RESPOND, builds no frame.
        default:
        }
        // Only the is_w01 and count frames reach here with a frame; the is_w00 branches have
        // already returned.
        if (bytes != null) {
            Log.w(TAG, "推送要发送的命令是===" + NumberUtils.bytes2HexString(bytes));
            mBluetoothLeService.sendDataToPedometer(bytes);
        }

    }

    /**
     * Binds BluetoothLeService, creating it if needed, and registers the receiver for its GATT
     * broadcasts plus the two notification actions. onDestroy undoes both.
     */
    public void bindLeService() {
        Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        IntentFilter intentFilter = BluetoothLeService.makeGattUpdateIntentFilter();
        intentFilter.addAction(MyNotification.NEW_NOTIFICATION);
        intentFilter.addAction(MyNotification.DEL_NOTIFICATION);
        this.registerReceiver(mGattUpdateReceiver, intentFilter);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // mBluetoothLeService is null until this runs and again after a disconnect;
            // sendOrderToDevice returns early while it is null.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
        }

        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            Log.i(TAG, "Service DISCONNECT...");
        }
    };

    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 获取意图信息
            if (PublicData.isSynningSportData && (!SynBlueToothDataService.isInAutoSynMode)) {
                return;
            }
            String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);
            // 收到建立连接的信息

            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                Log.d(TAG, "Connected......................");
            }
            // 收到断线的处理
            else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                Log.d(TAG, "DisConnected......................");
            }

            // 收到连接成功，查询服务
            else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                Log.d(TAG, "DISCOVERD......................");
                Log.d(TAG, "<<<==isNeedConnect:" + isNeedConnect);
                // Sends the push that asked for this connection. Clearing the flag first keeps
                // later discoveries from sending it again.
                if (isNeedConnect) {
                    isNeedConnect = false;
                    sendOrderToDevice(sendOrderIndex);
                }
            }
            // 收到设备返回的数据
            else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {

                // Data from the device is only logged here.
                if (!Needresponse) {
                    Log.d(TAG, "--Not Need Response");
                    return;
                }
                final byte[] bytes = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                Log.d(TAG, "获取到的数据2" + NumberUtils.bytes2HexString(bytes));
            }

            else if (intent.getAction().equals(MyNotification.NEW_NOTIFICATION)) {
                String pkgName = intent.getStringExtra("event");

                if (pkgName != null) {
                    // The posting app's package name is matched by substring and the first match
                    // wins. Every test lowercases the name except the second mail test. Each match
                    // bumps one counter and sets index 9 for mail, 10 for calendar or 11 for
                    // social. An unmatched package changes nothing, so an earlier index still
                    // within 8 s can be sent again.
                    Log.d("new-test3", "get event :" + pkgName);

                    // 根据包名统计各种类型通知的数量
                    if (pkgName.toLowerCase().contains(MyNotification.GMAIL_PKG)) {
                        gmailCount++;
                        setSendIndex(9);
                    } else if (pkgName.contains(MyNotification.OUTLOOK_PKG)) {
                        outlookcount++;
                        setSendIndex(9);
                    } else if (pkgName.toLowerCase().contains(MyNotification.QQMAIL_PKG)) {
                        qqmailCount++;
                        setSendIndex(9);
                    } else if (pkgName.toLowerCase().contains(MyNotification.SCHEDULE_PKG) || pkgName.toLowerCase().contains(MyNotification.SCHEDULE_BBK_PKG) || pkgName.toLowerCase().contains(MyNotification.SCHEDULE_HTC_PKG)) {
                        androidCalCount++;
                        setSendIndex(10);
                    } else if (pkgName.toLowerCase().contains(MyNotification.GMAIL_SCHEDULE_PKG)) {
                        gCalCount++;
                        setSendIndex(10);
                    } else if (pkgName.toLowerCase().contains(MyNotification.QQLIST_PKG)) {
                        qqLiteCount++;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains(MyNotification.MOBILEQQ_PKG)) {
                        qqCount++;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains(MyNotification.FACEBOOK_PKG) || pkgName.toLowerCase().contains(MyNotification.FBMSG_PKG)) {
                        facebCount++;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains(MyNotification.TWITTER_PKG)) {
                        twitterCount++;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains(MyNotification.WHATSAPP_PKG)) {
                        whatAppCount++;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains(MyNotification.MM_PKG)) {
                        weixiCount++;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains(MyNotification.LINE_PKG)) {
                        lineCount++;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains(MyNotification.SKYPE_PKG)) {
                        skype1Count++;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains(MyNotification.SKYPE_PKG2) || pkgName.toLowerCase().contains(MyNotification.SKYPE_PKG3)) {
                        skype2Count++;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains(MyNotification.INSTAGRAM_PKG)) {
                        instCount++;
                        setSendIndex(11);
                    }

                    // 给设备发数据
                    if (sendOrderIndex >= -1) {
                        // 刷新消息种类总数，准备发送
                        refreshMsgCount();

                        Log.d("new-test3", "add noti:  :" + pkgName + ":sendindex :" + sendOrderIndex);
                        // These switches start false. A failed read leaves any not yet read at
                        // false, so that category sends nothing.
                        boolean is_email_on = false, is_soc_on = false, is_cal_on = false;
                        try {
                            is_email_on = (Boolean) ConfigHelper.getSharePref(MyPushMsgService.this.getApplicationContext(), "setting",
                                    "NOTI_EMAILSW_ITEM_KEY", Context.MODE_MULTI_PROCESS);
                            is_soc_on = (Boolean) ConfigHelper.getSharePref(MyPushMsgService.this.getApplicationContext(), "setting",
                                    "NOTI_SOCSW_ITEM_KEY", Context.MODE_MULTI_PROCESS);
                            is_cal_on = (Boolean) ConfigHelper.getSharePref(MyPushMsgService.this.getApplicationContext(), "setting",
                                    "NOTI_CALSW_ITEM_KEY", Context.MODE_MULTI_PROCESS);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // 判断是否要发送
                        if ((sendOrderIndex == 9 && is_email_on) || (sendOrderIndex == 10 && is_cal_on)
                                || (sendOrderIndex == 11 && is_soc_on)) {
                            // This follows the same send-or-connect steps as the call and SMS
                            // paths. It marks the push pending, then sends now if connected, or
                            // asks BluetoothLeService to connect and lets services-discovered send
                            // it.
                            isNeedConnect = true;
                            Needresponse = true;
                            mDeviceAddress = (String) ConfigHelper.getSharePref(MyPushMsgService.this.getApplicationContext(), "setting",
                                    "MAC_KEY", Context.MODE_MULTI_PROCESS);
                            BluetoothLeService.NeedSynTime = false;
                            if (BluetoothLeService.isConnected) {
                                Log.d(TAG, "already connected ...");
                                sendOrderToDevice(sendOrderIndex);
                            } else if (mBluetoothLeService != null) {
                                Log.d(TAG, "need connected ...");
                                mBluetoothLeService.connect(mDeviceAddress);
                            }
                        }
                    }
                }
            } else if (intent.getAction().equals(MyNotification.DEL_NOTIFICATION)) {
                // Removal zeroes the matching app counter and sets the category index, but neither
                // recomputes totals nor sends. The totals catch up on the next new notification.
                String pkgName = intent.getStringExtra("event");
                if (pkgName != null) {
                    // 清除对应类型的通知count
                    if (pkgName.toLowerCase().contains(MyNotification.GMAIL_PKG)) {
                        gmailCount = 0;
                        setSendIndex(9);
                    } else if (pkgName.contains(MyNotification.OUTLOOK_PKG)) {
                        outlookcount = 0;
                        setSendIndex(9);
                    } else if (pkgName.toLowerCase().contains(MyNotification.QQMAIL_PKG)) {
                        qqmailCount = 0;
                        setSendIndex(9);
                    } else if (pkgName.toLowerCase().contains(MyNotification.SCHEDULE_PKG) || pkgName.toLowerCase().contains(MyNotification.SCHEDULE_BBK_PKG) || pkgName.toLowerCase().contains(MyNotification.SCHEDULE_HTC_PKG)) {
                        androidCalCount = 0;
                        setSendIndex(10);
                    } else if (pkgName.toLowerCase().contains(MyNotification.GMAIL_SCHEDULE_PKG)) {
                        gCalCount = 0;
                        setSendIndex(10);
                    } else if (pkgName.toLowerCase().contains(MyNotification.QQLIST_PKG)) {
                        qqLiteCount = 0;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains(MyNotification.MOBILEQQ_PKG)) {
                        qqCount = 0;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains(MyNotification.FACEBOOK_PKG) || pkgName.toLowerCase().contains(MyNotification.FBMSG_PKG)) {
                        facebCount = 0;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains(MyNotification.TWITTER_PKG)) {
                        twitterCount = 0;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains(MyNotification.WHATSAPP_PKG)) {
                        whatAppCount = 0;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains(MyNotification.MM_PKG)) {
                        weixiCount = 0;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains(MyNotification.LINE_PKG)) {
                        lineCount = 0;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains(MyNotification.SKYPE_PKG)) {
                        skype1Count = 0;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains(MyNotification.SKYPE_PKG2) || pkgName.toLowerCase().contains(MyNotification.SKYPE_PKG3)) {
                        skype2Count = 0;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains(MyNotification.INSTAGRAM_PKG)) {
                        instCount = 0;
                        setSendIndex(11);
                    }

                    if (sendOrderIndex >= -1) {
                        Log.d("new-test3", "add noti:  :" + pkgName + ":sendindex :" + sendOrderIndex);
                        Log.d("new-test3", "remove noti: " + pkgName);
                    }
                }
            }
        }

    };

    private class SmsMmsContentObserver extends ContentObserver {
        public SmsMmsContentObserver() {
            // Callbacks are delivered through a Handler on the thread that builds the service,
            // since the observer is created in a field initializer.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            // Changes within threshold_time (1000 ms) of the last handled change are dropped; for
            // example, changes at 0, 400 and 1200 ms handle the first and third. lastTimeofUpdate
            // only advances when a change passes the sync and switch checks.
            lastTimeofCall = System.currentTimeMillis();
            if (lastTimeofCall - lastTimeofUpdate > threshold_time) {

                if (PublicData.isSynningSportData && (!SynBlueToothDataService.isInAutoSynMode)) {
                    return;
                }
                getPhoneStatus();

                if (isEnablesms == 0) {
                    return;
                }
                Timer timer = new Timer();
                // Unread messages are counted 1000 ms after the change, on a new Timer thread that
                // ends after this one run.
                // Only the count change matters: a rise fetches the newest message and pushes it,
                // a fall only sets the index, and an equal count does nothing.
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        int nNum = ContactUtils.UpdateUnreadMmsSms(getApplicationContext());
                        Log.d(TAG, "unreadnum:" + unReadsmsNum + "nNum:" + nNum);
                        if (nNum != unReadsmsNum) {
                            if (nNum > 0 && nNum > unReadsmsNum) {
                                // getSmsFromPhone also overwrites calling_name and calling_number
                                // through the contact lookup. It returns null when no unread inbox
                                // message is newer than 30 seconds.
                                curMsg = getSmsFromPhone();
                                // Index 5 is replaced at once by 8, so the pending push is the
                                // message content; both calls stamp recentSetTime.
                                setSendIndex(5);
                                setSendIndex(8);
                                if (mBluetoothLeService != null) {
                                    isNeedConnect = true;
                                    Needresponse = true;
                                    String mDeviceAddress = (String) ConfigHelper.getSharePref(MyPushMsgService.this.getApplicationContext(),
                                            "setting", "MAC_KEY", Context.MODE_MULTI_PROCESS);
                                    BluetoothLeService.NeedSynTime = false;
                                    // This path is guarded by the null check above, as the call
                                    // and notification paths are.
                                    if (BluetoothLeService.isConnected) {
                                        Log.d(TAG, "already connected ...");
                                        sendOrderToDevice(sendOrderIndex);
                                    } else {
                                        Log.d(TAG, "need connected ...");
                                        mBluetoothLeService.connect(mDeviceAddress);
                                    }
                                }
                            } else if (nNum < unReadsmsNum) {
                                // A drop in the unread count only sets the index; nothing is sent
                                // here.
                                setSendIndex(5);
                                setSendIndex(8);
                            }
                            Log.e(TAG, "------未读短信---" + nNum + "," + unReadsmsNum);
                            // The baseline moves to the new count in both directions, so the next
                            // rise is measured from here.
                            unReadsmsNum = nNum;
                        }
                        timer.cancel();
                    }
                }, 1000);
                super.onChange(selfChange);
                lastTimeofUpdate = lastTimeofCall;// 更新更新的 时间
            }
        }

    }

    /**
     * Debounce state for the SMS observer, in milliseconds.
     */
    long lastTimeofCall = 0l;
    long lastTimeofUpdate = 0l;
    long threshold_time = 1000l;

    /**
     * Inbox URI queried by getSmsFromPhone.
     */
    private Uri SMS_INBOX = Uri.parse("content://sms/inbox");

    /**
     * Turns call-state changes into pushes. Ringing sends the caller, idle sends index 12, and
     * ringing followed directly by idle also sends the missed-call count a second later.
     */
    class MyCallListener extends PhoneStateListener {

        private Context context;

        public MyCallListener(Context context) {
            this.context = context;
        }

        public void onCallStateChanged(int state, String incomingNumber) {

            // Callbacks less than 500 ms after the last accepted one are dropped without updating
            // lastetState or the timestamp.
            if (Math.abs(System.currentTimeMillis() - lastCallstateTimeStamp) < 500) {
                Log.d(TAG, "state change interval too fast, Skip...");
                return;
            }

            lastCallstateTimeStamp = System.currentTimeMillis();
            Log.w(TAG, "<<==CallListener call state changed : " + incomingNumber);
            if (PublicData.isSynningSportData && (!SynBlueToothDataService.isInAutoSynMode)) {
                return;
            }
            getPhoneStatus();
            // calling_number follows every accepted callback, so an idle callback replaces the
            // number captured while ringing.
            calling_number = incomingNumber;
            Log.w(TAG, "<<==state:" + state + "  " + calling_number);

            // A missed call is inferred from RINGING directly followed by IDLE; an answered call
            // passes through OFFHOOK. The push is posted 1000 ms later, after the idle branch
            // below has already set index 12, so index 2 is set after it.
            if ((lastetState == TelephonyManager.CALL_STATE_RINGING) && state == TelephonyManager.CALL_STATE_IDLE && isEnableMiscall == 1) {
                mhander.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        isNeedConnect = true;
                        Needresponse = true;
                        mDeviceAddress = (String) ConfigHelper.getSharePref(MyPushMsgService.this.getApplicationContext(), "setting",
                                "MAC_KEY", Context.MODE_MULTI_PROCESS);
                        BluetoothLeService.NeedSynTime = false;
                        setSendIndex(2);
                        if (BluetoothLeService.isConnected) {
                            Log.d(TAG, "already connected ...");
                            sendOrderToDevice(sendOrderIndex);
                        } else if (mBluetoothLeService != null) {
                            Log.d(TAG, "need connected ...");
                            mBluetoothLeService.connect(mDeviceAddress);
                        }
                    }
                }, 1000);
            }
            // Recorded before the switch, so the next callback compares against this state even
            // when the ringing branch returns early.
            lastetState = state;
            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                hideCallingICON();
                Log.d(TAG, "call notification----->>IDLE");
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.d(TAG, "call notification----->>OFFHOOK");
                Log.d(TAG, "<<==OFFHOOK");
                break;
            case TelephonyManager.CALL_STATE_RINGING:

                // Ringing looks up the contact name first, which is null when none matches, for
                // sendOrderToDevice case 0. It pushes only for a number longer than two characters
                // with the call switch on.
                calling_number = incomingNumber;

                try {
                    calling_name = getContactNameByNumber(context, calling_number);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                if (calling_number != null && calling_number.length() > 2) {

                    boolean is_callpush = (Boolean) ConfigHelper.getSharePref(context, "setting", "NOTI_CALLSW_ITEM_KEY",
                            Context.MODE_MULTI_PROCESS);
                    if (!is_callpush) {
                        Log.d(TAG, "call notification disable");
                        return;
                    } else {
                        Log.d(TAG, "incoming call" + incomingNumber + " , now connect bluetooth device..");
                    }
                    if (calling_name != null && calling_name.length() > 0) {
                        Log.w(TAG, "incoming name is " + calling_name);
                    }
                    isNeedConnect = true;
                    Needresponse = true;
                    String mDeviceAddress = (String) ConfigHelper.getSharePref(context, "setting",
                            "MAC_KEY", Context.MODE_MULTI_PROCESS);
                    BluetoothLeService.NeedSynTime = false;

                    setSendIndex(0);
                    if (BluetoothLeService.isConnected) {
                        Log.d(TAG, "already connected ...");
                        sendOrderToDevice(sendOrderIndex);
                    } else if (mBluetoothLeService != null) {
                        Log.d(TAG, "need connected ...");
                        mBluetoothLeService.connect(mDeviceAddress);
                    }
                }

                Log.w(TAG, "<<==RINGING");
                break;
            default:
                break;
            }
        }
    }

    /**
     * Every push goes through here, so recentSetTime marks the index as fresh. The timer in
     * onCreate resets it to NO_RESPOND after 8000 ms without a new set.
     */
    private void setSendIndex(int i) {
        recentSetTime = System.currentTimeMillis();
        sendOrderIndex = i;

    }

    private MyCallListener customPhoneListener;
    private Timer timer1;

    /**
     * Frame built by sendOrderToDevice and sent at its end. As a field, it keeps the last frame
     * between calls.
     */
    byte[] bytes = null;
    private byte[] byteTotals;
    private byte[] byteTotalContens = null;
    private int crruentInfomation = 1;

    /**
     * Requests index 12 whenever the call state goes idle and the call switch is on, with the same
     * send-or-connect steps as the other paths. Any exception, including one from reading the
     * switch, is printed and dropped.
     */
    private void hideCallingICON() {
        try {

            boolean is_callpush = (Boolean) ConfigHelper.getSharePref(getApplicationContext(), "setting", "NOTI_CALLSW_ITEM_KEY",
                    Context.MODE_MULTI_PROCESS);
            if (!is_callpush) {
                Log.d(TAG, "call notification disable");
                return;
            }
            isNeedConnect = true;
            Needresponse = true;
            String mDeviceAddress = (String) ConfigHelper.getSharePref(MyPushMsgService.this.getApplicationContext(), "setting", "MAC_KEY",
                    Context.MODE_MULTI_PROCESS);
            BluetoothLeService.NeedSynTime = false;
            setSendIndex(12);
            if (BluetoothLeService.isConnected) {
                Log.d(TAG, "already connected ...");
                sendOrderToDevice(sendOrderIndex);
            } else {
                Log.d(TAG, "need connected ...");
                mBluetoothLeService.connect(mDeviceAddress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caller details for case 0. The call listener writes them, and so does
     * getContactNameByNumber, which getSmsFromPhone also calls for SMS senders.
     */
    private String calling_name, calling_number;
    private int crruentInfo = 1;

    /**
     * Looks up the display name through the contacts phone filter URI with the number appended,
     * and returns the first row's name. It returns null when there is no cursor, no row, or an
     * exception, which is swallowed. As side effects, calling_number is set to the number and
     * calling_name to any name found.
     */
    private String getContactNameByNumber(Context context, String number) throws Exception {
        String name = null;
        try {
            calling_number = number;

            Uri personUri = Uri.parse("content://com.android.contacts/data/phones/filter/" + calling_number);
            ContentResolver cr = context.getContentResolver();
            Cursor pCur = cr.query(personUri, new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME }, null, null, null);
            if (pCur != null) {
                if (pCur.moveToFirst()) {
                    calling_name = pCur.getString(0);

                    Log.d(TAG, "get Contact Name By Number" + calling_name);
                    Log.i(TAG, calling_name);
                    if (calling_name != null) {
                        pCur.close();

                        return calling_name;
                    }
                }
                pCur.close();
                name = null;
            }
        } catch (Exception e) {

        }
        return name;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returns no binder, so the service is only started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "MyNotiPushService  Create");
        // Backdating the last check by (300 - 20) s makes the sync condition pass about 20 s after
        // creation, since 300 - 280 = 20.
        lastSyncCheckTimeStamp = System.currentTimeMillis() - (AUTOSYN_INTERVAL - 20) * 1000; // 20秒后开始同步

        getPhoneStatus();
        // 启动未读短信获取
        registerObserver();
        bindLeService();
        // Baseline taken at start, so unread messages already present are not pushed; only later
        // rises are.
        unReadsmsNum = ContactUtils.UpdateUnreadMmsSms(getApplicationContext());
        Log.e("", "未读短信===" + unReadsmsNum);
        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        customPhoneListener = new MyCallListener(this);
        // Listens for call state only; onDestroy removes the listener.
        tm.listen(customPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        timer1 = new Timer();

        // Runs every second after a one-second delay, on the Timer's own background thread.
        timer1.schedule(new TimerTask() {

            @Override
            public void run() {

                if ((System.currentTimeMillis() - recentSetTime) > 8000) {
                    sendOrderIndex = NO_RESPOND;
                }

                // 检查同步
                if (Math.abs(System.currentTimeMillis() - BluetoothLeService.lastSendCommandTime) > 60000 && Math.abs(System.currentTimeMillis() - lastSyncCheckTimeStamp) / 1000 > AUTOSYN_INTERVAL) {
                    // The restart needs more than 60 s since the last BLE command and more than
                    // 300 whole seconds since the last check. Truncating division makes 300999 ms
                    // count as 300, which does not pass. The check time resets whenever no sync
                    // runs, even if the restart below is skipped.
                    if (!PublicData.isSynningSportData) {
                        // 启动同步后台服务
                        lastSyncCheckTimeStamp = System.currentTimeMillis();
                        boolean isAwaysOn = (Boolean) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "ALWAYS_ON_KEY",
                                Context.MODE_MULTI_PROCESS);
                        String sn = (String) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "CURRENT_BIND_ID_ITEM",
                                Context.MODE_MULTI_PROCESS);
                        // A null or empty bound ID counts as not bound.
                        boolean isBinded = (sn == null || "".equals(sn)) ? false : true;
                        Log.d(TAG, "isBinded:" + isBinded);
                        if (isAwaysOn && isBinded) {
                            Log.d(TAG, "start new SynBlueData Service");
                            Intent svr = new Intent(MyPushMsgService.this.getApplicationContext(), SynBlueToothDataService.class);

                            Log.d(TAG, "Stop  SynBlueData Service");
                            // Stops the sync service, pauses 500 ms on the timer thread, then
                            // starts it, so a running instance is stopped before the new start.
                            MyPushMsgService.this.stopService(svr);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Log.d(TAG, "Start  SynBlueData Service");
                            MyPushMsgService.this.startService(svr);
                        } else {
                            Log.d(TAG, "isBinded:" + isBinded + "  isAwaysOn:" + isAwaysOn);
                        }
                    }
                }

            }
        }, 1000, 1000);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterObserver();
        // Every listener, receiver, binding and timer made in onCreate is released here.
        tm.listen(customPhoneListener, PhoneStateListener.LISTEN_NONE);
        this.unregisterReceiver(mGattUpdateReceiver);
        unbindService(mServiceConnection);
        timer1.cancel();
    }

    /**
     * 解除短信监听器
     */
    private void unregisterObserver() {
        getContentResolver().unregisterContentObserver(mSmsMmsObserver);
    }

    /**
     * 加入短信监听器
     */
    private void registerObserver() {
        getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, mSmsMmsObserver);
    }

    /**
     * 从短信箱里获得新的短信
     * 
     * @return
     */

    public Msginfo getSmsFromPhone() {

        try {
            Msginfo msg = new Msginfo();
            Cursor cur;
            ContentResolver cr = getContentResolver();
            String[] projection = new String[] { "address", "person", "body", "date" };
            // Only unread inbox messages (type 1) from the last 30 seconds qualify, newest first.
            // The first row is used, and no match gives null.
            String where = " type = 1 and read = 0 and  date >  " + (System.currentTimeMillis() - 30 * 1000);
            cur = cr.query(SMS_INBOX, projection, where, null, "date desc");

            if (cur == null || (!cur.moveToNext())) {
                msg = null;
            } else {
                String number = cur.getString(cur.getColumnIndex("address"));
                String name = "1";
                try {
                    name = getContactNameByNumber(getApplicationContext(), number);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                String body = cur.getString(cur.getColumnIndex("body"));
                msg.name = name;
                msg.phoneNo = number;
                msg.content = body;
                msg.recvTimeMs = cur.getLong(cur.getColumnIndex("date"));
                msg.contentindex = 1;
                msg.nameindex = 1;
                // A name or body over 57 bytes in the default charset counts as two packets,
                // otherwise one, including null; a 60-byte body gives 2.
                if (name == null) {
                    msg.namePacketCount = 1;
                } else if (name.getBytes().length > 57) {
                    msg.namePacketCount = 2;
                } else {
                    msg.namePacketCount = 1;
                }

                if (body == null) {
                    msg.contentPacketCount = 1;
                } else if (body.getBytes().length > 57) {
                    msg.contentPacketCount = 2;
                } else {
                    msg.contentPacketCount = 1;
                }

            }
            // The cursor is closed on the normal path; any exception returns null.
            if (cur != null) {
                cur.close();
            }
            return msg;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }

    /**
     * 存储手机短信的类
     */
    class Msginfo {
        /**
         * sendOrderToDevice reads name, phoneNo and content. name is null when the sender has no
         * contact entry.
         */
        public String name;
        public String phoneNo;
        public String content;
        public long recvTimeMs;
        public int nameindex = 1;
        public int namePacketCount = 1;
        public int contentindex = 1;
        public int contentPacketCount = 1;

    }
}
