/*
 * Gathers static helpers that smooth over Android API-level differences and build the app's
 * notifications, adapters, inflated views and clipboard access. Most of the code follows one path:
 * a show method builds an Intent to an activity and wraps it in an immutable PendingIntent. It
 * then picks a small icon by API level, fills a NotificationCompat.Builder on one of the channel
 * ID constants, and posts it through the caller's NotificationManager under the caller's id. The
 * create methods register those same channel IDs, so on API 26 and later a channel must be created
 * before anything is posted on it. Several methods read ApplicationController's static
 * sharedPreference and isAppReady fields, and some cast the passed Context to
 * ApplicationController.
 */
package com.fenrivel.varta.adr.controller;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.fenrivel.varta.adr.activities.CallActivity;
import com.fenrivel.varta.adr.activities.MainActivity;
import com.fenrivel.varta.adr.activities.MessageActivity;
import com.fenrivel.varta.adr.activities.PhoneActivity;
import com.fenrivel.varta.adr.activities.R;
import com.fenrivel.varta.adr.activities.SplashScreen;
import com.fenrivel.varta.adr.adapters.AccountCodeAdapter;
import com.fenrivel.varta.adr.adapters.CallLogAdapter;
import com.fenrivel.varta.adr.adapters.CallLogSubEntriesAdapter;
import com.fenrivel.varta.adr.adapters.ContactsAdapter;
import com.fenrivel.varta.adr.adapters.FavoriteContactsAdapter;
import com.fenrivel.varta.adr.adapters.MessageDetailAdapter;
import com.fenrivel.varta.adr.adapters.MessageListAdapter;
import com.fenrivel.varta.adr.adapters.PageZoneAdapter;
import com.fenrivel.varta.adr.adapters.PresenceAdapter;
import com.fenrivel.varta.adr.adapters.TrunkListAdapter;
import com.fenrivel.varta.adr.datawrapper.CallNotificationData;

import java.net.HttpURLConnection;

/**
 * Every field and method is static, and the nested clipboard class is static-only too, so the
 * class holds no instance state.
 */
public class OsCompatibility {
	/**
	 * The simple class name serves as the log tag for every Log call here, including those inside
	 * the nested clipboard class.
	 */
	private static String TAG = OsCompatibility.class.getSimpleName();

	/**
	 * Raw API level numbers compared against DeviceCompatibility.getApiLevel(). Each one equals
	 * the matching Build.VERSION_CODES value; for example, 21 is Lollipop, the level at which the
	 * notification code switches to tinted transparent icons.
	 */
	static final int API14_ICE_CREAM_SANDWICH_40 = 14;
	public static final int API15_ICE_CREAM_SANDWICH_403 = 15;
	private static final int API16_JELLY_BEAN_41 = 16;
	private static final int API17_JELLY_BEAN_42 = 17;
	public static final int API18_JELLY_BEAN_MR2_43 = 18;
	static final int API19_KITKAT_44 = 19;
	private static final int API20_KITKAT_WATCH_44W = 20;
	private static final int API21_LOLLIPOP_50X = 21;
	static final int API22_LOLLIPOP_MR1_51X = 22;
	static final int API23_MARSHMALLOW_60X = 23;

	/**
	 * Channel IDs tie each show method to the channel that the matching create method registers.
	 * The system stores channels under these strings, so changing one creates a new channel with
	 * fresh default settings rather than renaming the old one.
	 */
	private static final String CHANNEL_ID_PRESENCE = "varta-01";
	private static final String CHANNEL_ID_ACTIVE_CALL = "varta-02";
	private static final String CHANNEL_ID_MISSCALL = "varta-03";
	private static final String CHANNEL_ID_ERROR = "varta-04";
	private static final String CHANNEL_ID_VOICEMAIL = "varta-05";
	private static final String CHANNEL_ID_MESSAGE = "varta-06";
	private static final String CHANNEL_ID_FOREGROUND_SERVICES = "varta-07";
	private static final String CHANNEL_ID_CALL_NOTIFICATIONS = "varta-08";

	/**
	 * The zero flags passed to every cursor adapter built here. For SimpleCursorAdapter this sets
	 * up neither auto-requery nor a content observer, so showing new rows needs a new or swapped
	 * cursor.
	 */
	private static int NO_CURSOR_ADAPTER_FLAGS = 0;
	/**
	 * Alpha runs from 0 to 255. At 255 the image is fully opaque, while 70 leaves it at about 27
	 * percent opacity (70 / 255 ≈ 0.27) to mark it disabled.
	 */
	private static int ENABLED_IMAGE_ALPHA_VAL = 255;
	private static int DISABLED_IMAGE_ALPHA_VAL = 70;
	/**
	 * Vibration patterns alternate wait and vibrate durations in milliseconds, starting with a
	 * wait. This one waits 0 ms, vibrates 1000 ms, then waits 0 ms; the pattern below is all zeros
	 * and gives no perceptible vibration.
	 */
	private static long[] NOTIFICATION_VIBRATE_LENGTH = {0, 1000, 0};
	private static long[] NOTIFICATION_NO_VIBRATE_LENGTH = {0, 0, 0};

	/**
	 * Wraps the SimpleCursorAdapter constructor that takes flags, mapping each column name in from
	 * to the view ID at the same index in to.
	 */
	public static SimpleCursorAdapter getSimpleCursorAdapter(Context context, int layout, Cursor cursor,
	                                                         String[] from, int[] to)
	{
		return new SimpleCursorAdapter(context, layout, cursor, from, to, NO_CURSOR_ADAPTER_FLAGS);
	}

	/**
	 * A null image is ignored. Enabled state and alpha are set together, so a disabled image both
	 * stops taking input and looks dimmed, and enabling restores full opacity.
	 */
	public static void setImageEnabled(ImageView imageView, boolean status) {
		if (imageView != null) {
			imageView.setEnabled(status);
			imageView.setImageAlpha(status ? ENABLED_IMAGE_ALPHA_VAL : DISABLED_IMAGE_ALPHA_VAL);
		}
	}

	/**
	 * Removes a global layout listener. A null observer is only logged. ViewTreeObserver throws
	 * IllegalStateException if it is no longer alive, and nothing here catches that.
	 */
	public static void setRemoveGlobalLayoutListener(ViewTreeObserver viewTreeObserver, ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {
		if (viewTreeObserver != null) {
			viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener);
		} else {
			Log.e(TAG , "viewTreeObserver is null in setRemoveGlobalLayoutListner() method");
		}
	}

	/**
	 * Tells the connection the exact body size so it can stream without buffering the whole body.
	 * It must run before the connection is opened or its output stream is taken. A later call
	 * throws; the exception is caught and only logged, so the caller is not told. A null
	 * connection or byte array does nothing.
	 */
	static void setFixedLengthMode(HttpURLConnection httpURLConnection, byte[] bytes) {
		if (httpURLConnection != null && bytes != null) {
			try {
				// The long overload of setFixedLengthStreamingMode exists only from API 19, so
				// older levels pass the int length.
				if (DeviceCompatibility.getApiLevel() < API19_KITKAT_44) {
					Log.d(TAG, "API less than 19. set length in int.");
					httpURLConnection.setFixedLengthStreamingMode(bytes.length);
				} else {
					Log.d(TAG, "API greater than 19. set length in long.");
					// The cast makes Java pick the long overload; bytes.length is an int either
					// way, so the value passed is the same.
					httpURLConnection.setFixedLengthStreamingMode((long) bytes.length);
				}
			} catch (Exception e) {
				Log.d(TAG, "Unable to set FixLengthStrimingMode. "+e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Returns the device's supported ABIs, ordered from most to least preferred.
	 */
	static String[] getCpuAbiInfo() {
		return Build.SUPPORTED_ABIS;
	}

	/**
	 * These factories hand the cursor on as given and pass the shared zero flags to each app
	 * adapter.
	 */
	public static ContactsAdapter getContactsAdapter(Context context, Cursor cursor) {
		return new ContactsAdapter(context, cursor, NO_CURSOR_ADAPTER_FLAGS);
	}

	public static FavoriteContactsAdapter getFavoriteContactsAdapter(Context context, Cursor cursor) {
		return new FavoriteContactsAdapter(context, cursor, NO_CURSOR_ADAPTER_FLAGS);
	}

	public static CallLogAdapter getCallLogAdapter(Context context, Cursor cursor, int id) {
		return new CallLogAdapter(context, cursor, id, NO_CURSOR_ADAPTER_FLAGS);
	}

	public static CallLogSubEntriesAdapter getCallLogSubEntriesAdapter(Context context, Cursor cursor) {
		return new CallLogSubEntriesAdapter(context, cursor, NO_CURSOR_ADAPTER_FLAGS);
	}

	public static MessageListAdapter getMessageListAdapter(Context context, Cursor cursor) {
		return new MessageListAdapter(context, cursor, NO_CURSOR_ADAPTER_FLAGS);
	}

	public static MessageDetailAdapter getMessageDetailAdapter(Context context, Cursor cursor) {
		return new MessageDetailAdapter(context, cursor, NO_CURSOR_ADAPTER_FLAGS);
	}

	public static AccountCodeAdapter getAccountCodeAdapter(Context context, Cursor cursor) {
		return new AccountCodeAdapter(context, cursor, NO_CURSOR_ADAPTER_FLAGS);
	}

	public static PageZoneAdapter getPageZoneAdapter(Context context, Cursor cursor) {
		return new PageZoneAdapter(context, cursor, NO_CURSOR_ADAPTER_FLAGS);
	}

	public static TrunkListAdapter getTrunkListAdapter(Context context, Cursor cursor) {
		return new TrunkListAdapter(context, cursor, NO_CURSOR_ADAPTER_FLAGS);
	}

	public static PresenceAdapter getPresenceAdapter(Context context, Cursor cursor) {
		return new PresenceAdapter(context, cursor, NO_CURSOR_ADAPTER_FLAGS);
	}

	/**
	 * With a non-null viewGroup, View.inflate attaches the new layout to it and returns viewGroup
	 * itself. With null it returns the inflated layout's root, which is the form a dialog's custom
	 * view needs.
	 */
	public static View getInflatedViewForAlertDialog(Context context, int id, ViewGroup viewGroup) {
		return View.inflate(context, id, viewGroup);
	}

	/**
	 * Inflates without attaching, so viewGroup only supplies layout parameters and the list adds
	 * the row itself. The context must be an AppCompatActivity, or the cast throws
	 * ClassCastException.
	 */
	public static View getInflatedViewForAdapter(Context context, int id, ViewGroup viewGroup) {
		return ((AppCompatActivity)context).getLayoutInflater().inflate(id, viewGroup, false);
	}

	/**
	 * Builds the registration status notification. Its title falls back from the stored user_name
	 * to sip_id and then to the app name. Whether it is posted depends on isAppReady and on the
	 * mode check at the end, where the context is cast to ApplicationController.
	 */
	static void showNotificationForPresence(Context context,
	                                        NotificationManager notificationManager,
	                                        RemoteViews remoteViews,
	                                        int notificationId)
	{
		// SINGLE_TOP and REORDER_TO_FRONT bring an existing SplashScreen instance forward in its
		// task rather than starting a second one.
		Intent splash = new Intent(context, SplashScreen.class);
		splash.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
				                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		splash.addCategory(Intent.CATEGORY_LAUNCHER);
		splash.setAction(Intent.ACTION_MAIN);
		// This method passes the application context here, while the other show methods pass the
		// given context directly.
		PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, splash, PendingIntent.FLAG_IMMUTABLE);
		// The empty-string default means a missing key and a stored empty value both move on to
		// the next fallback.
		String userName = ApplicationController.sharedPreference.getString("user_name", "");
		if(TextUtils.isEmpty(userName)) {
			userName = ApplicationController.sharedPreference.getString("sip_id", "");
		}

		// Reached only when both stored names are empty, so the title is never blank.
		if(TextUtils.isEmpty(userName)) {
			userName = context.getResources().getString(R.string.app_name);
		}
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, CHANNEL_ID_PRESENCE);
		// isAppReady picks both the icon and the registered or not-registered text. On API 21 and
		// later the transparent icon is tinted with colorAccent and the notification is public on
		// the lock screen; older levels get the other drawable.
		if(ApplicationController.isAppReady) {
			if(DeviceCompatibility.getApiLevel() >= API21_LOLLIPOP_50X) {
				builder.setSmallIcon(R.drawable.stat_matrix_client_reg_trans);
				builder.setColor(ContextCompat.getColor(context, R.color.colorAccent));
				builder.setVisibility(Notification.VISIBILITY_PUBLIC);
			} else{
				builder.setSmallIcon(R.drawable.stat_matrix_client_reg);
			}

			builder.setContentText(context.getString(R.string.presence_status_registered));
		} else {
			if(DeviceCompatibility.getApiLevel() >= API21_LOLLIPOP_50X) {
				builder.setSmallIcon(R.drawable.not_registered_status_bar_trans);
				builder.setColor(ContextCompat.getColor(context, R.color.colorAccent));
				builder.setVisibility(Notification.VISIBILITY_PUBLIC);
			} else{
				builder.setSmallIcon(R.drawable.not_registered_status_bar);
			}
			builder.setContentText(context.getString(R.string.presence_status_not_registered));
		}
		builder.setContentTitle(userName);
		// The inverse of isAppReady: the not-registered notice stays pinned and cannot be swiped
		// away, while the registered one can be dismissed.
		builder.setOngoing(!ApplicationController.isAppReady);
		builder.setContentIntent(pendingIntent);

		// The cast is reached only when isAppReady is false. When neither check passes, nothing is
		// posted and any earlier presence notification is cancelled through StatusNotifications. A
		// not-registered notice therefore shows only while that mode is enabled.
		if(ApplicationController.isAppReady || ((ApplicationController)context).isLanvilioModeEnabled()) {
			notificationManager.notify(notificationId, builder.build());
		} else {
			StatusNotifications.getInstance(context).cancelPresenceNotification();
		}
	}

	/**
	 * Active-call notification without answer or reject buttons. The overload below takes the same
	 * types with notificationId and the data object swapped, so argument order alone decides which
	 * version runs.
	 */
	static void showNotificationForActiveCall(Context context,
	                                          NotificationManager notificationManager,
	                                          int notificationId,
	                                          CallNotificationData callNotificationData)
	{
		Intent activeCallIntent;
		String ticker = context.getString(R.string.active_call);
		CharSequence contentText = "";
		CharSequence contentTitle = "";

		// Context is cast to ApplicationController, so it must be the application object. While
		// the call state is dialing or the trunk is offline, tapping opens PhoneActivity on tab 0;
		// otherwise it opens CallActivity.
		if(((ApplicationController)context).isCallStateDialOrTrunkOffline()) {
			activeCallIntent = new Intent(context, PhoneActivity.class);
			activeCallIntent.putExtra("CurrentTab", 0);
		} else {
			activeCallIntent = new Intent(context, CallActivity.class);
		}

		activeCallIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				                          | Intent.FLAG_ACTIVITY_CLEAR_TOP
				                          | Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with an intent that compares equal yields one shared PendingIntent.
		// Extras such as CurrentTab are not part of that comparison, and without
		// FLAG_UPDATE_CURRENT an existing PendingIntent keeps the extras it was first made with.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activeCallIntent, PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, CHANNEL_ID_ACTIVE_CALL);
		builder.setTicker(ticker);

		// API 21 and later use the transparent icon tinted with colorAccent; earlier levels use
		// the other drawable.
		if (DeviceCompatibility.getApiLevel() >= OsCompatibility.API21_LOLLIPOP_50X ) {
			builder.setSmallIcon(R.drawable.stat_ongoing_call_trans);
			builder.setColor(ContextCompat.getColor(context, R.color.colorAccent));
		} else {
			builder.setSmallIcon(R.drawable.stat_ongoing_call);
		}

		builder.setOngoing(true);
		// Type DEFAULT shows a generic title and a tap hint, and ACTIVE_CALL shows the remote
		// user's name. Any other type falls through to the multiple-calls title.
		if (callNotificationData.getNotificationType() == AppConstants.NOTI_TYPE_DEFAULT) {
			contentTitle = context.getString(R.string.active_call);
			contentText = context.getString(R.string.tap_to_view_calls);
		} else if (callNotificationData.getNotificationType() == AppConstants.NOTI_TYPE_ACTIVE_CALL) {
			contentTitle = callNotificationData.getRemoteUserName();
			contentText = context.getString(R.string.active_call);
		} else {
			contentTitle = context.getString(R.string.multiple_calls);
			contentText = context.getString(R.string.active_call);
		}

		builder.setContentIntent(pendingIntent);
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		notificationManager.notify(notificationId, builder.build());
	}

	/**
	 * Full call notification, including incoming-call actions. Channel and priority depend on
	 * whether the app is in the background and on the notification type. Incoming single calls get
	 * reject, audio-answer and optional video-answer buttons, each broadcasting to
	 * CallNotifActionReceiver.
	 */
	@SuppressLint("NewApi")
	static void showNotificationForActiveCall(Context context,
	                                          NotificationManager notificationManager,
	                                          CallNotificationData callNotificationData,
	                                          int notificationId)
	{
		Intent activeCallIntent;
		CharSequence contentText = "";
		CharSequence contentTitle = "";
		CharSequence ticker = "";

		if(((ApplicationController)context).isCallStateDialOrTrunkOffline()) {
			activeCallIntent = new Intent(context, PhoneActivity.class);
			activeCallIntent.putExtra("CurrentTab", 0);
		} else {
			activeCallIntent = new Intent(context, CallActivity.class);
		}

		activeCallIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				                          | Intent.FLAG_ACTIVITY_CLEAR_TOP
				                          | Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activeCallIntent, PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder;

		// In the foreground, every type uses the active-call channel at max priority. In the
		// background, only incoming single and multi-call types move to the call-notifications
		// channel, which its create method sets to high importance with Do Not Disturb bypass. On
		// API 26 and later the channel's importance, not setPriority, decides how the notification
		// interrupts.
		if (!callNotificationData.isApplicationInBackground()) {
			builder = new NotificationCompat.Builder(context, CHANNEL_ID_ACTIVE_CALL);
			builder.setPriority(NotificationCompat.PRIORITY_MAX);
		} else {
			if (callNotificationData.getNotificationType() == AppConstants.NOTI_TYPE_IC_SINGLE_CALL || callNotificationData.getNotificationType() == AppConstants.NOTI_TYPE_MULTI_CALL) {
				builder = new NotificationCompat.Builder(context, CHANNEL_ID_CALL_NOTIFICATIONS);
				builder.setPriority(NotificationCompat.PRIORITY_HIGH);
			} else {
				builder = new NotificationCompat.Builder(context, CHANNEL_ID_ACTIVE_CALL);
				builder.setPriority(NotificationCompat.PRIORITY_MAX);
			}
		}

		if (DeviceCompatibility.getApiLevel() >= OsCompatibility.API21_LOLLIPOP_50X ) {
			builder.setSmallIcon(R.drawable.stat_ongoing_call_trans);
			builder.setColor(ContextCompat.getColor(context, R.color.colorAccent));
		} else {
			builder.setSmallIcon(R.drawable.stat_ongoing_call);
		}
		builder.setOngoing(true);

		// The switch has no default, so any other type leaves title, ticker and text as empty
		// strings. In every case the ticker and content text are the same string. getText keeps
		// any styling in the string resources, which getString drops.
		switch (callNotificationData.getNotificationType()) {
			case AppConstants.NOTI_TYPE_DEFAULT:
				contentTitle = context.getText(R.string.active_call);
				ticker = context.getText(R.string.tap_to_view_calls);
				contentText = ticker;
				break;
			case AppConstants.NOTI_TYPE_ACTIVE_CALL:
				contentTitle = callNotificationData.getRemoteUserName();
				ticker = context.getText(R.string.active_call);
				contentText = ticker;
				break;
			case AppConstants.NOTI_TYPE_IC_SINGLE_CALL:
				contentTitle = callNotificationData.getRemoteUserName();
				ticker = context.getText(R.string.incoming_call);
				contentText = ticker;
				// Each action is a separate broadcast intent carrying the transaction ID, with its
				// action set to the text of the matching label resource. Because the actions
				// differ, all three can share request code 0 and still be distinct PendingIntents.
				// FLAG_UPDATE_CURRENT writes in the current transaction ID when a matching one
				// already exists.
				Intent rejectCallIntent = new Intent(context, CallNotifActionReceiver.class);
				rejectCallIntent.putExtra("transaction_id", callNotificationData.getTransactionId());
				rejectCallIntent.setAction(context.getString(R.string.reject));
				PendingIntent rejectPendingIntent = PendingIntent.getBroadcast(context, 0, rejectCallIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				// Builds an HTML label whose colour is the packed ARGB int from
				// ContextCompat.getColor written as decimal text, wrapped around the upper-cased
				// label. HtmlCompat.fromHtml with flags 0 turns that markup into styled text for
				// the action button.
				String actionName = "<font color=\"" + ContextCompat.getColor(context, R.color.colorRed) + "\">" + context.getString(R.string.reject).toUpperCase() + "</font>";
				builder.addAction(R.drawable.ic_call_reject, HtmlCompat.fromHtml(actionName, 0), rejectPendingIntent);

				Intent answerCallIntent = new Intent(context, CallNotifActionReceiver.class);
				answerCallIntent.putExtra("transaction_id", callNotificationData.getTransactionId());
				answerCallIntent.setAction(context.getString(R.string.audio));
				PendingIntent answerPendingIntent = PendingIntent.getBroadcast(context, 0, answerCallIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				actionName = "<font color=\"" + ContextCompat.getColor(context, R.color.colorGreen) + "\">" + context.getString(R.string.audio).toUpperCase() + "</font>";
				builder.addAction(R.drawable.ic_call_answer, HtmlCompat.fromHtml(actionName, 0), answerPendingIntent);

				// The video answer button is added only when the call supports video, giving two
				// or three actions in total.
				if (callNotificationData.isVideoSupported()) {
					Intent answerVideoCallIntent = new Intent(context, CallNotifActionReceiver.class);
					answerVideoCallIntent.putExtra("transaction_id", callNotificationData.getTransactionId());
					answerVideoCallIntent.setAction(context.getString(R.string.video));
					PendingIntent answerVideoPendingIntent = PendingIntent.getBroadcast(context, 0, answerVideoCallIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					actionName = "<font color=\"" + ContextCompat.getColor(context, R.color.colorGreen) + "\">" + context.getString(R.string.video).toUpperCase() + "</font>";
					builder.addAction(R.drawable.ic_call_video_answer, HtmlCompat.fromHtml(actionName, 0), answerVideoPendingIntent);
				}

				// On a locked device, the same tap PendingIntent also serves as the full-screen
				// intent with high priority. This lets the call screen open over the lock screen
				// instead of waiting for a tap.
				if (callNotificationData.isDeviceLocked()) {
					builder.setFullScreenIntent(pendingIntent, true);
				}
				break;
			// This is the last case, so it needs no break; a case added after it would need one
			// here.
			case AppConstants.NOTI_TYPE_MULTI_CALL:
				contentTitle = context.getText(R.string.multiple_calls);
				ticker = context.getText(R.string.tap_to_view_calls);
				contentText = ticker;
		}
		builder.setContentIntent(pendingIntent);
		builder.setContentTitle(contentTitle);
		builder.setTicker(ticker);
		builder.setContentText(contentText);
		// Category CALL marks this as a call notification to the system.
		builder.setCategory(NotificationCompat.CATEGORY_CALL);

		notificationManager.notify(notificationId, builder.build());
	}

	/**
	 * Missed-call count notification whose tap opens PhoneActivity. A count of 1 uses the singular
	 * string, and every other count, zero included, uses the plural, so 3 becomes "3 " followed by
	 * the missed_calls text.
	 */
	static void showNotificationForMissedCall(Context context,
	                                          NotificationManager notificationManager,
	                                          RemoteViews remoteViews,
	                                          int notificationId,
	                                          int missedCount)
	{
		Intent phoneIntent;
		String missCallStatus = "";
		if (missedCount == 1) {
			missCallStatus = missedCount + " " + context.getText(R.string.missed_call);
		} else {
			missCallStatus = missedCount + " " + context.getText(R.string.missed_calls);
		}
		phoneIntent = new Intent(context, PhoneActivity.class);
		// Tab index 1 opens the call list part of PhoneActivity; the active-call path uses index
		// 0, so request code 1 keeps this PendingIntent apart from that one.
		phoneIntent.putExtra("CurrentTab", 1);
		phoneIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				                     | Intent.FLAG_ACTIVITY_CLEAR_TOP
				                     | Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, phoneIntent, PendingIntent.FLAG_IMMUTABLE);
		// The title falls back from user_name to sip_id only. There is no app-name fallback here,
		// unlike the presence notice, so with both missing the title is empty.
		String userName = ApplicationController.sharedPreference.getString("user_name", "");

		if(TextUtils.isEmpty(userName)) {
			userName = ApplicationController.sharedPreference.getString("sip_id", "");
		}

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, CHANNEL_ID_MISSCALL);

		if(DeviceCompatibility.getApiLevel() >= API21_LOLLIPOP_50X) {
			builder.setSmallIcon(R.drawable.stat_missed_call_trans);
			builder.setColor(ContextCompat.getColor(context, R.color.colorAccent));
		} else {
			builder.setSmallIcon(R.drawable.stat_missed_call);
		}

		builder.setTicker(missCallStatus);
		builder.setContentIntent(pendingIntent);
		builder.setContentTitle(userName);
		builder.setContentText(missCallStatus);
		// Auto-cancel removes the notice when tapped. Reposting with the same notificationId
		// replaces the earlier count rather than adding a second notification.
		builder.setAutoCancel(true);
		notificationManager.notify(notificationId, builder.build());
	}

	/**
	 * Posts an alert whose text comes from resId, using BigTextStyle so a long message expands
	 * instead of being cut to one line. The context may be the ApplicationController itself or an
	 * AppCompatActivity; for any other context nothing is posted and the case is only logged.
	 */
	static void showNotificationForError(Context context,
	                                     NotificationManager notificationManager,
	                                     RemoteViews remoteViews,
	                                     int resId,
	                                     int notificationId)
	{
		Intent splash;
		String title = context.getString(R.string.alert);
		String message = context.getString(resId);
		// For an activity, the application context is cast to ApplicationController, which holds
		// only when that class is the app's Application.
		ApplicationController applicationController =
				(context instanceof ApplicationController) ?
						((ApplicationController) context) : ((context instanceof AppCompatActivity) ?
						(ApplicationController) context.getApplicationContext() : null);

		if (applicationController != null) {
			// Tapping goes to MainActivity once a server MAC address has been received, and to
			// SplashScreen before then.
			if (applicationController.isServerMacAddressReceived()) {
				splash = new Intent(context, MainActivity.class);
			} else {
				splash = new Intent(context, SplashScreen.class);
			}

			splash.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					                | Intent.FLAG_ACTIVITY_CLEAR_TOP
					                | Intent.FLAG_ACTIVITY_NEW_TASK);

			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, splash, PendingIntent.FLAG_IMMUTABLE);
			NotificationCompat.Builder builder =
					new NotificationCompat.Builder(context, CHANNEL_ID_ERROR);
			// The platform's stock error icon is used on every API level, so only the colour tint
			// depends on the level.
			builder.setSmallIcon(android.R.drawable.stat_notify_error);
			builder.setAutoCancel(true);
			builder.setTicker(message);

			if(DeviceCompatibility.getApiLevel() >= API21_LOLLIPOP_50X) {
				builder.setColor(ContextCompat.getColor(context, R.color.colorAccent));
			}

			builder.setContentIntent(pendingIntent);
			builder.setContentTitle(title);
			builder.setContentText(message);
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
			notificationManager.notify(notificationId, builder.build());
		}else{
			Log.e(TAG , "Invalid mContext paramemter is received.");
		}
	}

	/**
	 * Unread voicemail notification. The text is the count plus one fixed string with no singular
	 * form, so 1 gives "1 " followed by the unread_voicemail text. Sound and vibration are set on
	 * the builder, but on API 26 and later the voicemail channel's own settings govern them.
	 */
	static void showNotificationForVoiceMail(Context context,
	                                         NotificationManager notificationManager,
	                                         RemoteViews remoteViews,
	                                         int notificationId,
	                                         int voiceMailCount)
	{
		String msg = voiceMailCount + " " + context.getText(R.string.unread_voicemail);
		AudioManager audioManager =
				((AudioManager)context.getSystemService(Context.AUDIO_SERVICE));
		Intent voiceMailIntent = new Intent(context, MainActivity.class);
		voiceMailIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				                         | Intent.FLAG_ACTIVITY_CLEAR_TOP
				                         | Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, voiceMailIntent, PendingIntent.FLAG_IMMUTABLE);
		String userName =
				ApplicationController.sharedPreference.getString("user_name", "");

		if(TextUtils.isEmpty(userName)) {
			userName = ApplicationController.sharedPreference.getString("sip_id", "");
		}
		// Vibrates for one second only when the ringer vibrate setting is on or the ringer is in
		// vibrate mode. Otherwise, or when no AudioManager is available, the all-zero pattern is
		// used.
		long[] vibrate = NOTIFICATION_NO_VIBRATE_LENGTH;

		if(audioManager != null &&
				(audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager
						.VIBRATE_SETTING_ON ||
						audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE))
		{
			vibrate = NOTIFICATION_VIBRATE_LENGTH;
		}

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, CHANNEL_ID_VOICEMAIL);
		if (DeviceCompatibility.getApiLevel() >= API21_LOLLIPOP_50X ) {
			builder.setSmallIcon(R.drawable.stat_unread_voicemail_trans);
			builder.setColor(ContextCompat.getColor(context, R.color.colorAccent));
		} else {
			builder.setSmallIcon(R.drawable.stat_unread_voicemail);
		}

		builder.setTicker(msg);
		// Plays the default notification sound on the notification stream.
		builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, AudioManager.STREAM_NOTIFICATION);
		builder.setVibrate(vibrate);

		builder.setContentIntent(pendingIntent);
		builder.setContentTitle(userName);
		builder.setContentText(msg);
		builder.setAutoCancel(true);
		notificationManager.notify(notificationId, builder.build());
	}

	/**
	 * Unread-message notification built like the voicemail one, but with singular and plural
	 * strings: 1 gives the unread_message text and any other count gives unread_messages. Tapping
	 * opens MessageActivity with isNotificationCall set to true.
	 */
	static void showNotificationForUnreadMsg(Context context,
	                                         NotificationManager notificationManager,
	                                         RemoteViews remoteViews,
	                                         int notificationId,
	                                         int unreadMsgCount)
	{
		AudioManager audioManager = ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE));
		String msg = "";

		if (unreadMsgCount == 1) {
			msg = unreadMsgCount + " " + context.getText(R.string.unread_message);
		} else {
			msg = unreadMsgCount + " " + context.getText(R.string.unread_messages);
		}

		Intent unreadMsgIntent = new Intent(context, MessageActivity.class);
		unreadMsgIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				                         | Intent.FLAG_ACTIVITY_CLEAR_TOP
				                         | Intent.FLAG_ACTIVITY_NEW_TASK);
		unreadMsgIntent.putExtra("isNotificationCall", true);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, unreadMsgIntent, PendingIntent.FLAG_IMMUTABLE);
		String userName =
				ApplicationController.sharedPreference.getString("user_name", "");

		if(TextUtils.isEmpty(userName)) {
			userName = ApplicationController.sharedPreference.getString("sip_id", "");
		}
		long[] vibrate = NOTIFICATION_NO_VIBRATE_LENGTH;

		if(audioManager != null &&
				(audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager
						.VIBRATE_SETTING_ON ||
						audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE))
		{
			vibrate = NOTIFICATION_VIBRATE_LENGTH;
		}

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, CHANNEL_ID_MESSAGE);
		if (DeviceCompatibility.getApiLevel() >= API21_LOLLIPOP_50X ) {
			builder.setSmallIcon(R.drawable.unread_messages_trans);
			builder.setColor(ContextCompat.getColor(context, R.color.colorAccent));
		} else {
			builder.setSmallIcon(R.drawable.stat_unread_message);
		}

		builder.setVibrate(vibrate);
		builder.setTicker(msg);
		builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, AudioManager.STREAM_NOTIFICATION);

		builder.setContentIntent(pendingIntent);
		builder.setContentTitle(userName);
		builder.setContentText(msg);
		builder.setAutoCancel(true);
		notificationManager.notify(notificationId, builder.build());
	}

	/**
	 * Appends all entries in array order. A null adapter, null array or empty array adds nothing
	 * and logs an error. ArrayAdapter.addAll refreshes attached views when notify-on-change is on,
	 * which is its default.
	 */
	public static void addDataInAdapter(ArrayAdapter<String> countryCodesAdapter, String[] otherCountryArray) {
		if(countryCodesAdapter != null && otherCountryArray != null && otherCountryArray.length > 0) {
			countryCodesAdapter.addAll(otherCountryArray);
		} else {
			Log.e(TAG, "wrong if condition is addDataInAdapter() method.");
		}
	}

	/**
	 * Returns the default display's height in pixels, or 0 when the activity is null, so a result
	 * of 0 means the height could not be read.
	 */
	public static int getScreenHeight(AppCompatActivity appCompatActivity) {
		int screenHeight = 0;
		if(appCompatActivity != null) {
			Display display = appCompatActivity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			// getSize fills the Point in place: size.y is the height and size.x the width.
			display.getSize(size);
			screenHeight = size.y;
		}
		return screenHeight;
	}

	/**
	 * Static-only helpers for copying plain text to and reading it from the system clipboard.
	 */
	public static class ExtendedClipboardManager{
		public static void setTextToClipboard(Context context, String text) {
			if (context != null) {
				ClipboardManager  clipboardManager = ((ClipboardManager)context.getSystemService(Context
						                                                                .CLIPBOARD_SERVICE));
				if(clipboardManager != null) {
					// The clip is labelled "text" and holds one plain-text item; setting it
					// replaces whatever the primary clip held before.
					ClipData clip = ClipData.newPlainText("text", text);
					clipboardManager.setPrimaryClip(clip);
				} else {
					Log.e(TAG ,  "ClipboardManager object is null");
				}
			} else {
				Log.e(TAG, "context is null setTextToClipboard() method");
			}
		}

		/**
		 * Returns the first item's text from a plain-text primary clip. It returns null when the
		 * context or clipboard is missing, the clipboard is empty, the clip is not text/plain, or
		 * the first item is null.
		 */
		public static CharSequence getTextFromClipboard(Context context) {
			if (context != null) {
				ClipboardManager clipboardManager = ((ClipboardManager)context.getSystemService(Context
						                                                                        .CLIPBOARD_SERVICE));
				if(clipboardManager != null && clipboardManager.hasPrimaryClip()) {
					ClipData clipData = clipboardManager.getPrimaryClip();
					if (clipData != null) {
						ClipDescription clipDescription = clipData.getDescription();

						// A clip whose description lists only other types, such as an HTML-only
						// clip, fails this check and yields null.
						if (clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
							// Only item 0 is read, even if the clip carries more items.
							ClipData.Item item = clipData.getItemAt(0);

							if (item != null) {
								return item.getText();
							}
						}
					} else {
						Log.e(TAG, "ClipboardManager object is null");
					}
				}
			} else {
				Log.e(TAG, "context is null getTextFromClipboard() method");
			}

			return null;
		}
	}

	/*
	     returns PowerManager.isInteractive()
	 */
	static boolean isDeviceInInteractiveState(PowerManager powerManager) {
		// A null powerManager throws NullPointerException. Interactive means the device is ready
		// to interact with the user, typically with the screen on.
		return powerManager.isInteractive();
	}

	/*
	    this method create and return notification for Foreground Services
	 */
	static Notification getNotificationForForegroundServices(Context context) {
		// Builds the notification without posting it, so the caller decides where it is used.
		// Tapping relaunches through SplashScreen as a launcher intent in a new task.
		Intent splash = new Intent(context, SplashScreen.class);
		splash.setAction(Intent.ACTION_MAIN);
		splash.addCategory(Intent.CATEGORY_LAUNCHER);
		splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent, and FLAG_IMMUTABLE
		// stops whoever fires it from altering the intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, splash, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Secret visibility hides the notification from the lock screen entirely, and setWhen
		// stamps the build time as its time.
		return new NotificationCompat.Builder(context, CHANNEL_ID_FOREGROUND_SERVICES)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.service__notification_description))
				.setSmallIcon(R.drawable.stat_matrix_client_reg_trans)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setVisibility(Notification.VISIBILITY_SECRET)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(pendingIntent)
				.build();
	}

	/*
	     method will create notification channel for presence.
	 */
	@SuppressLint("NewApi")
	static void createNotificationChannelForPresence(Context context, NotificationManager notificationManager) {
		// Channels need API 26. The NewApi lint check is suppressed here and in the other channel
		// methods, so callers must check the level before calling. Low importance means no sound,
		// and the badge is hidden. Creating a channel whose ID already exists only updates its
		// name and description, so importance changes here do not reach existing installs without
		// a new ID.
		CharSequence name = context.getString(R.string.registration);
		String description = context.getString(R.string.registration_channel_description);
		NotificationChannel notificationChannel =
				new NotificationChannel(CHANNEL_ID_PRESENCE, name, NotificationManager.IMPORTANCE_LOW);
		notificationChannel.setShowBadge(false);
		notificationChannel.setDescription(description);
		notificationManager.createNotificationChannel(notificationChannel);
	}

	/*
	     method will create notification channel fo Miss Calls
	 */
	@SuppressLint("NewApi")
	static void createNotificationChannelForMissCall(Context context, NotificationManager notificationManager) {
		// Missed calls use low importance, so there is no sound, with the notification light
		// enabled where the device has one.
		CharSequence name = context.getString(R.string.missed_calls);
		String description = context.getString(R.string.misscall_channel_description);
		NotificationChannel notificationChannel =
				new NotificationChannel(CHANNEL_ID_MISSCALL, name, NotificationManager.IMPORTANCE_LOW);
		notificationChannel.enableLights(true);
		notificationChannel.setDescription(description);
		notificationManager.createNotificationChannel(notificationChannel);
	}

	/*
	     method will create channel for Error
	 */
	@SuppressLint("NewApi")
	static void createNotificationChannelForError(Context context, NotificationManager notificationManager) {
		// Errors share the missed-call settings: low importance with the light enabled.
		CharSequence name = context.getString(R.string.error);
		String description = context.getString(R.string.error_channel_description);
		NotificationChannel notificationChannel =
				new NotificationChannel(CHANNEL_ID_ERROR, name, NotificationManager.IMPORTANCE_LOW);
		notificationChannel.enableLights(true);
		notificationChannel.setDescription(description);
		notificationManager.createNotificationChannel(notificationChannel);
	}

	/*
	     method will create channel for Voice Mail
	 */
	@SuppressLint("NewApi")
	static void createNotificationChannelForVoiceMail(Context context,
	                                                  NotificationManager notificationManager)
	{
		CharSequence name = context.getString(R.string.voicemail);
		String description = context.getString(R.string.voicemail_channel_description);
		// Voicemail uses default importance, so unlike the low channels it plays a sound by
		// default.
		NotificationChannel notificationChannel =
				new NotificationChannel(CHANNEL_ID_VOICEMAIL, name, NotificationManager.IMPORTANCE_DEFAULT);
		notificationChannel.enableLights(true);
		notificationChannel.setDescription(description);
		notificationManager.createNotificationChannel(notificationChannel);
	}

	/*
	     method will create channel for NEW MESSAGE
	 */
	@SuppressLint("NewApi")
	static void createNotificationChannelForMessage(Context context, NotificationManager notificationManager) {
		CharSequence name = context.getString(R.string.messages_title);
		String description = context.getString(R.string.message_channel_description);
		// Messages use default importance with the light enabled, matching the voicemail channel.
		NotificationChannel notificationChannel =
				new NotificationChannel(CHANNEL_ID_MESSAGE, name, NotificationManager.IMPORTANCE_DEFAULT);
		notificationChannel.enableLights(true);
		notificationChannel.setDescription(description);
		notificationManager.createNotificationChannel(notificationChannel);
	}

	/*
	     method will create channel for Forground services
	 */
	@SuppressLint("NewApi")
	static void createNotificationChannelForServices(Context context, NotificationManager notificationManager) {
		// The service channel is low importance, with vibration, lights and badge all turned off.
		CharSequence name = context.getString(R.string.varta_services);
		String description = context.getString(R.string.varta_service_description);
		NotificationChannel notificationChannel =
				new NotificationChannel(CHANNEL_ID_FOREGROUND_SERVICES, name,
				                        NotificationManager.IMPORTANCE_LOW);
		notificationChannel.setDescription(description);
		notificationChannel.enableVibration(false);
		notificationChannel.enableLights(false);
		notificationChannel.setShowBadge(false);
		notificationManager.createNotificationChannel(notificationChannel);
	}

	/*
	     method will create channel for active call notifications
	 */
	@SuppressLint("NewApi")
	static void createNotificationChannelForCall(Context context, NotificationManager notificationManager) {
		// The active-call channel is low importance but public on the lock screen. The first
		// active-call show method and the foreground path of the second one post to this channel.
		CharSequence name = context.getString(R.string.active_call_channel_name);
		String description = context.getString(R.string.active_call_channel_description);
		NotificationChannel notificationChannel =
				new NotificationChannel(CHANNEL_ID_ACTIVE_CALL, name,
				                        NotificationManager.IMPORTANCE_LOW);
		notificationChannel.setDescription(description);
		notificationChannel.enableLights(true);
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		notificationManager.createNotificationChannel(notificationChannel);
	}

	@SuppressLint("NewApi")
	static void deleteNotificationChannelForCall(NotificationManager notificationManager) {
		// On API 26 and later, a notification posted to a channel that does not exist is not
		// shown. After this runs, createNotificationChannelForCall must run again before the next
		// active-call post.
		notificationManager.deleteNotificationChannel(CHANNEL_ID_ACTIVE_CALL);
	}

	/*
	     method will create channel for incoming call notifications
	 */
	@SuppressLint("NewApi")
	static void createNotificationChannelForCallNotifications(Context context,
	                                                          NotificationManager notificationManager)
	{
		// High importance lets incoming-call notices make a sound and appear as heads-up; the
		// channel is also public on the lock screen.
		CharSequence name = context.getString(R.string.incoming_call_channel_name);
		String description = context.getString(R.string.incoming_call_channel_description);
		NotificationChannel notificationChannel =
				new NotificationChannel(CHANNEL_ID_CALL_NOTIFICATIONS, name,
				                        NotificationManager.IMPORTANCE_HIGH);
		notificationChannel.setDescription(description);
		notificationChannel.enableLights(true);
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		// Asks the system to let this channel's notifications through Do Not Disturb.
		notificationChannel.setBypassDnd(true);
		notificationManager.createNotificationChannel(notificationChannel);
	}

	/**
	 * Returns the broadcast action sent when Bluetooth SCO audio state changes, for use when
	 * building an IntentFilter.
	 */
	static String getActionScoAudioStateChangeConstant(){
		return AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED;
	}

	/**
	 * Registers a receiver for the app's own and system broadcasts. From API 33 it is registered
	 * as not exported, which Android 14 requires of an app that targets it.
	 */
	public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// Context.RECEIVER_NOT_EXPORTED exists only from API 33 (TIRAMISU), so older levels use
		// the two-argument call, which registers the receiver as exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}
}
