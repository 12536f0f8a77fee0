package com.elritia.phoenix;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Schedules local notifications through AlarmManager and keeps the pending ones in a private file
 * so they survive restarts. While the app is active (between resume() and pause()), notifications
 * are passed to native code instead of being posted to the system tray.
 */
public class DMNotifications
{
    private static final boolean DEBUG = false;

    // Seconds between the Unix epoch (1970.01.01) and the Distinctive epoch (2001.01.01).
    private static final long SECONDS_TO_DISTINCTIVE_EPOCH = 978307200L;

    // Names of meta-data keys read from manifest
    //
    private static final String LAUNCH_ACTIVITY_KEY = "com.elritia.phoenix.DMNotifications.LaunchActivity";
    private static final String SMALL_ICON_KEY      = "com.elritia.phoenix.DMNotifications.SmallNotificationIcon";
    private static final String LARGE_ICON_KEY      = "com.elritia.phoenix.DMNotifications.LargeNotificationIcon";

    // Default drawable names for small/large icons.
    //
    private static final String DEFAULT_SMALL_ICON = "ic_notification";
    private static final String DEFAULT_LARGE_ICON = "ic_notification_large";

    // Filename for serialized pending notifications
    //
    private static final String PENDING_NOTIFICATIONS_FILENAME = "pending.not";

    // Notification intent keys and identifiers
    //
    private static final String REMOTE_NOTIFY_ACTION_NAME = "com.elritia.phoenix.DMNotifications.ACTION_REMOTE_NOTIFY";
    private static final String LOCAL_NOTIFY_ACTION_NAME  = "com.elritia.phoenix.DMNotifications.ACTION_LOCAL_NOTIFY";
    private static final String ALARM_NOTIFY_ACTION_NAME  = "com.elritia.phoenix.DMNotifications.ACTION_ALARM_NOTIFY";
    static final String IDENTIFIER_KEY                    = "com.elritia.phoenix.DMNotifications.identifier";
    static final String USER_DATA_KEY                     = "com.elritia.phoenix.DMNotifications.userdata";
    static final String BODY_KEY                          = "com.elritia.phoenix.DMNotifications.body";

    // Request code we use for pending intents.
    //
    private static final int REQUEST_CODE = 194765;


    // Channel identifier used on Android O and above.
    //
    private static final String CHANNEL_ID = "PhoenixUnity";

    // Internal representation of a notification that has been scheduled
    //
    private static class StoredNotification implements Serializable
    {
        private static final long serialVersionUID = -6825080636586755497L;
        public long mDesiredTime = 0;
        public String mBody = null;
        public String mUserData = null;
        public int mID = 0;

        // PendingIntent can't be serialized, so it is marked transient and only kept in memory.
        //
        public transient PendingIntent mPendingIntent = null;
    }

    /**
     * Holds one entry per identifier. Storing under an existing identifier replaces the old entry.
     */
    private Map<String, StoredNotification> mNotifications = null;

    private Context mContext = null;
    private int mSmallNotificationIconResource = 0;
    private int mLargeNotificationIconResource = 0;
    private String mStartupActivity = null;

    private String mStartupNotificationID = null;
    private String mStartupUserData  = null;
    private boolean mStartupRemote = false;

    private boolean mActive = false;

    private static void logMsg(String msg)
    {
    }


    /**
     * If the manifest meta-data can't be read, both icon ids stay 0, mStartupActivity stays null,
     * and no pending notifications are loaded from disk.
     */
    public DMNotifications(Context context)
    {
        logMsg("DMNotifications.<init>(" + context + ")");

        mContext = context;
        mNotifications = new HashMap<String, StoredNotification>();

        // Gather notification settings from the app's manifest meta-data: the launch activity
        // and the small/large icon resource ids.
        //
        String packageName = mContext.getPackageName();
        Resources resources =  mContext.getResources();

        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo appInfo = null;

        if (packageManager != null)
        {
            try
            {
                appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            }
            catch (Exception e)
            {
                appInfo = null;
            }
        }

        if (appInfo != null && appInfo.metaData != null)
        {
            mStartupActivity = appInfo.metaData.getString(LAUNCH_ACTIVITY_KEY);

            String smallIcon = appInfo.metaData.getString(SMALL_ICON_KEY);
            if (smallIcon == null)
            {
                smallIcon = DEFAULT_SMALL_ICON;
            }
            // getIdentifier returns 0 when no drawable of that name exists.
            mSmallNotificationIconResource = resources.getIdentifier(smallIcon, "drawable", packageName);

            String largeIcon = appInfo.metaData.getString(LARGE_ICON_KEY);
            if (largeIcon == null)
            {
                largeIcon = DEFAULT_LARGE_ICON;
            }
            mLargeNotificationIconResource = resources.getIdentifier(largeIcon, "drawable", packageName);

            // Restore pending notifications from disk
            //
            loadNotifications();
        }
    }

    public DMNotifications(Context context, String action, Bundle icicle)
    {
        this(context);

        logMsg("DMNotifications.<init>(" + context + ", " + action + ", " + icicle + ")");
        
        // For Android O and above, we need to create a notification channel to dispatch notifications to.
        //
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            getNotificationManager().createNotificationChannel(channel);
        }

        // processBundle() cancels the launching notification's entry and rewrites the file. Its
        // native dispatch is deferred to processStartup().
        processBundle(icicle, action);

        nativeInit();
    }


	/**
	 * The system notification is tagged with identifier and id 0, as cancelNotification() cancels
	 * it.
	 */
	public void showNotificationNow(String identifier, String body, String userData, boolean remote)
    {
		logMsg("DMNotifications.showNotificationNow(" + identifier + ", " + body + ", " + userData + ")" + "; mActive = " + mActive);

        if (mActive)
        {
            if (userData != null)
            {
                if (remote)
                {
                    nativeReceiveRemoteNotification(userData);
                }
                else
                {
                    nativeReceiveLocalNotification(identifier, userData);
                }
            }
            else
            {
                if (remote)
                {
                    nativeReceiveRemoteNotification(null);
                }
                else
                {
                    nativeReceiveLocalNotification(identifier, null);
                }
            }
        }
        else
        {
            NotificationCompat.Builder builder = getNotificationBuilder(identifier, body, userData, remote);

            getNotificationManager().notify(identifier, 0, builder.build());
        }
    }

    // Notification scheduling interface.
    //
    public void showNotificationAtUnixTime(String identifier, long unixTime, String body, String userData)
    {
        logMsg("DMNotifications.showNotificationAtUnixTime(" + identifier + ", " + unixTime + ", " + body + ", " + userData + ")");

        // Use the current time as the broadcast id.
        //
        int id = (int)System.currentTimeMillis();

        showNotificationAtUnixTime(identifier, unixTime, body, userData, id);
    }

    /**
     * unixTime is in milliseconds since the Unix epoch, as RTC_WAKEUP expects. The alarm is set
     * before the entry is stored so the entry holds the PendingIntent needed to cancel it.
     */
    public void showNotificationAtUnixTime(String identifier, long unixTime, String body, String userData, int id)
    {
        logMsg("DMNotifications.showNotificationAtUnixTime(" + identifier + ", " + unixTime + ", " + body + ", " + userData + ", " + id + ")");

		PendingIntent pendingIntent = getAlarmPendingIntent(identifier, body, userData, id);

		getAlarmManager().set(AlarmManager.RTC_WAKEUP, unixTime, pendingIntent);

        storeNotification(identifier, unixTime, body, userData, id, pendingIntent);
    }

    public void showNotificationAtTime(String identifier, long dmSecondsTime, String body, String userData)
    {
        logMsg("DMNotifications.showNotificationAtTime(" + identifier + ", " + dmSecondsTime + ", " + body + ", " + userData + ")");

        // Convert from Distinctive time (starting 2001.01.01) to OS time (Starting 1970.01.01) and convert to milliseconds
        //
        long unixTime = (dmSecondsTime + SECONDS_TO_DISTINCTIVE_EPOCH) * 1000L;

        showNotificationAtUnixTime(identifier, unixTime, body, userData);
    }

    public void showNotificationDelayed(String identifier, long delaySeconds, String body, String userData)
    {
        // Use the current time as the broadcast id.
        //
        int id = (int)System.currentTimeMillis();

        logMsg("DMNotifications.showNotificationDelayed(" + identifier + ", " + delaySeconds + ", " + body + ", " + userData + ")");

        // Example: delaySeconds 90 fires 90000 ms after the current wall-clock time.
        long delayMS = delaySeconds * 1000;
        long applicationTime = System.currentTimeMillis() + delayMS;

        PendingIntent pendingIntent = getAlarmPendingIntent(identifier, body, userData, id);

        getAlarmManager().set(AlarmManager.RTC_WAKEUP, applicationTime, pendingIntent);

        storeNotification(identifier, applicationTime, body, userData, id, pendingIntent);
    }

    /**
     * The file is rewritten on both paths, even when nothing was tracked.
     */
    public void cancelNotification(String identifier)
    {
        logMsg("DMNotifications.cancelNotification(" + identifier + ")");

        // Tracked notifications also have their alarm cancelled; posted ones always use id 0.
        //
        if (mNotifications.containsKey(identifier))
        {
            // Cancel outstanding events
            //
            StoredNotification entry = mNotifications.get(identifier);
            if (entry.mPendingIntent != null)
            {
                getAlarmManager().cancel(entry.mPendingIntent);
            }

            // Remove our internal stored notification from internal map / stored pending list.
            //
            mNotifications.remove(identifier);
        }

        // Notifications posted by showNotificationNow() use id 0, not the broadcast id.
        getNotificationManager().cancel(identifier, 0);

        saveNotifications();
    }

    public void cancelAllNotifications()
    {
        logMsg("DMNotifications.cancelAllNotifications()");

        // Clear out tracked ones.
        //
        Set<String> keys = mNotifications.keySet();

        Iterator<String> i = keys.iterator();
        while (i.hasNext())
        {
            String key = i.next();

            StoredNotification entry = mNotifications.get(key);

            // Entries normally carry a live PendingIntent, because loadNotifications() either
            // cancels or reschedules every restored entry. Rescheduling attaches a fresh intent.
            getAlarmManager().cancel(entry.mPendingIntent);
            getNotificationManager().cancel(key, 0);
        }

        // Entries are cleared only after the loop, since removing during keySet iteration would
        // break the iterator.
        mNotifications.clear();

        saveNotifications();
    }

    // Dispatches a notification received at startup to native code.
    //
    public void processStartup()
    {
        logMsg("DMNotifications.processStartup()");

        // Startup data waits here until resume(), so native code receives it only while active.
        // mStartupRemote is not reset, but processBundle() always sets it together with the
        // identifier.
        if (mStartupNotificationID != null)
        {
            // Dispatch any deferred notifications to native code.
            //
            if (mStartupUserData != null)
            {
                if (mStartupRemote)
                {
                    nativeReceiveRemoteNotification(mStartupUserData);
                }
                else
                {
                    nativeReceiveLocalNotification(mStartupNotificationID, mStartupUserData);
                }
            }
            else
            {
                if (mStartupRemote)
                {
                    nativeReceiveRemoteNotification(null);
                }
                else
                {
                    nativeReceiveLocalNotification(mStartupNotificationID, null);
                }
            }

            mStartupNotificationID = null;
            mStartupUserData       = null;
        }
    }

    public boolean isActive()
    {
        return mActive;
    }

    /**
     * Only intents that carry extras replace the startup state. Dispatch then happens on the next
     * resume().
     */
    public void newIntent(Activity activity, Intent intent)
    {
        if (intent != null)
        {
            Bundle bundle = intent.getExtras();

            if (bundle != null)
            {
                processBundle(bundle, intent.getAction());
            }
        }
    }

    public void pause(Activity activity)
    {
        logMsg("DMNotifications.pause(" + activity + ")");
        // While inactive, showNotificationNow() posts to the system tray instead of calling native
        // code.
        mActive = false;
    }

    public void resume(Activity activity)
    {
        logMsg("DMNotifications.resume(" + activity + ")");

        mActive = true;

        // mActive is set first so that later notifications, like this deferred one, go straight to
        // native code.
        processStartup();
    }

    /**
     * Any non-null bundle overwrites all three startup fields, even one without the identifier
     * key; missing keys read as null. Cancelling removes the tracked entry so loadNotifications()
     * will not fire it again.
     */
    private void processBundle(Bundle bundle, String action)
    {
        logMsg("DMNotifications.processBundle(" + bundle + ", " + action + ")");

        if (bundle != null)
        {
            mStartupNotificationID = bundle.getString(IDENTIFIER_KEY);
            mStartupUserData = bundle.getString(USER_DATA_KEY);
            // Matches the action set in getImmediatePendingIntent() for remote notifications.
            mStartupRemote = REMOTE_NOTIFY_ACTION_NAME.equals(action);

            cancelNotification(mStartupNotificationID);
        }
    }

    /**
     * The entry replaces any earlier one for the same identifier, and the file is rewritten
     * immediately.
     */
    private void storeNotification(String identifier, long notifyTime, String body, String userData, int ID, PendingIntent pendingIntent)
    {
        logMsg("DMNotifications.storeNotification(" + identifier + ", " + body + ", " + userData + ", " + ID + ", " + pendingIntent + ")");

        StoredNotification notification = new StoredNotification();
        notification.mDesiredTime = notifyTime;
        notification.mBody = body;
        notification.mUserData = userData;
        notification.mID = ID;
        notification.mPendingIntent = pendingIntent;

        // The alarm of a replaced entry would fire as well, untracked, so it is cancelled unless
        // the new alarm already took its place.
        StoredNotification previous = mNotifications.put(identifier, notification);
        if (previous != null && previous.mPendingIntent != null && !previous.mPendingIntent.equals(pendingIntent))
        {
            getAlarmManager().cancel(previous.mPendingIntent);
        }

        saveNotifications();
    }

    @SuppressWarnings("unchecked")
    private void loadNotifications()
    {
        // Reset first so a missing or unreadable file leaves an empty map. The stored map is only
        // assigned after readObject() succeeds.
        mNotifications = new HashMap<String, StoredNotification>();

        // Load pending notification list from disk. The streams are closed on every path; any
        // failure is swallowed and leaves whatever map state was reached.
        //
        try (FileInputStream fis = mContext.openFileInput(PENDING_NOTIFICATIONS_FILENAME);
             ObjectInputStream ois = new ObjectInputStream(fis))
        {
            mNotifications = (HashMap<String, StoredNotification>)ois.readObject();

            // If any stored notifications should have been fired since we last check, then fire them now with the specified
            // user data, otherwise, reschedule them.
            //
            long now = System.currentTimeMillis();

            // Iterate over a copy, as expired entries are removed from the map inside the loop.
            //
            Set<String> keys = new HashSet<String>(mNotifications.keySet());

            Iterator<String> i = keys.iterator();
            while (i.hasNext())
            {
                String key = i.next();

                StoredNotification entry = mNotifications.get(key);

                // mDesiredTime is in Unix milliseconds, the same scale as now.
                if (entry.mDesiredTime < now)
                {
                    // Fire overdue notifications now with the specified user data.
                    //
                    if (entry.mUserData != null)
                    {
                        nativeReceiveLocalNotification(key, entry.mUserData);
                    }
                    else
                    {
                        nativeReceiveLocalNotification(key, null);
                    }

                    // Removes the entry and rewrites the file with the map as it stands at this
                    // point.
                    cancelNotification(key);
                }
                else
                {
                    // Reschedule notifications that haven't fired yet using stored data.
                    //
                    showNotificationAtUnixTime(key, entry.mDesiredTime, entry.mBody, entry.mUserData, entry.mID);
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * MODE_PRIVATE replaces the previous file contents. Failures are ignored, so the file can fall
     * behind the in-memory map.
     */
    private void saveNotifications()
    {
        // Save pending notification list to disk. The streams are closed on every path.
        //
        try (FileOutputStream fos = mContext.openFileOutput(PENDING_NOTIFICATIONS_FILENAME, Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos))
        {
            oos.writeObject(mNotifications);
        }
        catch (Exception ex)
        {
        }
    }

    private NotificationCompat.Builder getNotificationBuilder(String identifier, String body, String userData, boolean remote)
    {
        logMsg("DMNotifications.getNotificationBuilder(" + identifier + ", " + body + ", " + userData + ", " + remote + ")");

        @SuppressWarnings("deprecation")
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID);

        // Set up icons; the large icon is only set if its resource was found.
        //
        builder.setSmallIcon(mSmallNotificationIconResource);

        // A resource id of 0 means the drawable was not found, so the large icon is left unset.
        if (mLargeNotificationIconResource != 0)
        {
            builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), mLargeNotificationIconResource));
        }

        // Metadata settings
        //
        builder.setContentTitle(getAppFullName());
        builder.setContentText(body);
        builder.setTicker(body);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Attach a pending intent that gets called when clicked.
        //
        builder.setContentIntent(getImmediatePendingIntent(identifier, userData, remote));

        return builder;
    }

    /**
     * Returns null when mStartupActivity is null or not a loadable class. The notification then
     * has no tap action.
     */
    private PendingIntent getImmediatePendingIntent(String identifier, String userData, boolean remote)
    {
        logMsg("DMNotifications.getImmediatePendingIntent(" + identifier + ", " + userData + ", " + remote + ")");

        PendingIntent pendingIntent = null;

        try
        {
            Class<?> launchClass = Class.forName(mStartupActivity);

            Intent intent = new Intent(mContext, launchClass);
            intent.setAction(remote ? REMOTE_NOTIFY_ACTION_NAME : LOCAL_NOTIFY_ACTION_NAME);
            if (identifier != null)
            {
                intent.putExtra(IDENTIFIER_KEY, identifier);
            }
            if (userData != null)
            {
                intent.putExtra(USER_DATA_KEY, userData);
            }
            // Intents that differ only in extras match, so each identifier takes its own request
            // code; a call replaces the extras only of the tap intent for the same identifier.
            int requestCode = identifier != null ? REQUEST_CODE + identifier.hashCode() : REQUEST_CODE;
            pendingIntent = PendingIntent.getActivity(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        catch (Exception e)
        {
        }

        return pendingIntent;
    }

    /**
     * The extras are added only when non-null. A missing key reads back as null.
     */
    private PendingIntent getAlarmPendingIntent(String identifier, String body, String userData, int id)
    {
        logMsg("DMNotifications.getAlarmPendingIntent(" + identifier + ", " + body + ", " + userData + ")");

        // Create pending intent for alarm state generation
        //
        Intent intent = new Intent(mContext, DMNotificationsAlarmReceiver.class);
        intent.setAction(ALARM_NOTIFY_ACTION_NAME);
        if (identifier != null)
        {
            intent.putExtra(IDENTIFIER_KEY, identifier);
            // Extras don't tell intents apart; the identifier in the data does.
            intent.setData(Uri.fromParts("phoenix", identifier, null));
        }
        if (body != null)
        {
            intent.putExtra(BODY_KEY, body);
        }
        if (userData != null)
        {
            intent.putExtra(USER_DATA_KEY, userData);
        }

		// The broadcast id is used as the request code, and the identifier is in the data, so each
		// alarm gets its own pending intent, even two scheduled in the same millisecond.
		//
        return PendingIntent.getBroadcast(mContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns the application label, replaced by the AppNameFull meta-data value when present.
     * Returns null if the package lookup fails before a label is read.
     */
    private String getAppFullName()
    {
        String title = null;

        try
        {
            PackageManager packageManager = mContext.getPackageManager();

            if (packageManager != null)
            {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);

                title = (String)packageManager.getApplicationLabel(applicationInfo);

                // If the meta data keys/values are present, override the default title with the full-length name if present
                //
                Bundle bundle = applicationInfo.metaData;

                if (bundle != null)
                {
                    String nameFull = bundle.getString("com.elritia.phoenix.AppNameFull");

                    if (nameFull != null)
                    {
                        title = nameFull;
                    }
                }
            }
        }
        catch (Exception ex)
        {
        }

        return title;
    }

    private NotificationManager getNotificationManager()
    {
        return (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private AlarmManager getAlarmManager()
    {
        return (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
    }

    private native void nativeInit();
    private native void nativeReceiveLocalNotification(String identifier, String data);
    private native void nativeReceiveRemoteNotification(String data);
}
