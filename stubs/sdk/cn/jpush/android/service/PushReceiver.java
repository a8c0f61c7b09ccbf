// Stand-in for JPush 3.x cn.jpush.android.service.PushReceiver (no registry serves the JPush SDK), the
// receiver the SDK declares in the app's manifest. With no push service behind it, a push reaches it
// as a broadcast (README, "Send a push"). It does JPush's own part only: it shows the push as a
// notification, and opening the notification starts the intent the push names.
package cn.jpush.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URISyntaxException;

public class PushReceiver extends BroadcastReceiver {

    /**
     * A push: extra {@link #EXTRA_PUSH}, the Android notification of a push as JPush's push API takes
     * it: {"title":..,"alert":..,"intent":{"url":"intent:#Intent;component=..;S.key=value;end"}}.
     * Without "intent" the app's launcher activity is opened.
     */
    public static final String ACTION_PUSH = "cn.jpush.android.intent.NOTIFICATION_RECEIVED_PROXY";
    public static final String EXTRA_PUSH = "push";
    private static final String CHANNEL = "jpush";
    private static int sNotificationId;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            JSONObject push = new JSONObject(intent.getStringExtra(EXTRA_PUSH));
            JSONObject named = push.optJSONObject("intent");
            Intent open = named != null ? Intent.parseUri(named.getString("url"), 0)
                    : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(context);
            if (Build.VERSION.SDK_INT >= 26) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL, "JPush", NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, CHANNEL);
            }
            int id = ++sNotificationId;
            builder.setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(push.optString("title", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString()))
                    .setContentText(push.optString("alert"))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, id, open,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            nm.notify(id, builder.build());
        } catch (JSONException | URISyntaxException e) {
            Log.e("JPush", "push not shown: " + e);
        }
    }
}
