/*
 * Handles, on a worker thread, each intent MSGReceiver forwards, checking its GCM message type.
 * Send-error and deleted messages are only logged. For a regular message, the bus fields are
 * stored in instance fields and sendNotification is called. The tap target it builds opens
 * StationDetails or EditBusDetails with an "INFO" bundle. The instance fields are state shared
 * between the two methods: onHandleIntent sets them just before sendNotification reads them.
 */
package com.dorvovo.bustime;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class MSGService extends IntentService {

SharedPreferences prefs;
        NotificationCompat.Builder notification;
        NotificationManager manager;
    private static final String TAG_NAME = "name";
    private static final String TAG_TO = "to";
    private static final String TAG_PRED = "origin";
    /**
     * "frm" is the same key MSGReceiver copies for the origin.
     */
    private static final String TAG_FROM = "frm";
    private static final String TAG_TIME = "dept_time";
    private static final String TAG_APPROVAL = "approvals";
    private static final String TAG_ID = "bus_id";
    private static final String TAG_SERIAL_NO = "sino";
    /**
     * Written only in the regular-message branch of onHandleIntent and read in sendNotification's
     * bus branch.
     */
    String busName,to,from,time,approval,sino;

public MSGService() {
        super("MSGService");
        }

@Override
protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
// The getMessageType() intent parameter must be the intent you received
// in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

         prefs = this.getSharedPreferences(
                "Chat", Context.MODE_PRIVATE);
        // An intent with no extras at all makes getExtras return null and this call throw before
        // completeWakefulIntent is reached.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle


                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.e("TAG", "Error");

                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.e("TAG", "Error");

                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
              busName = extras.getString("busName");
                to = extras.getString(MSGService.TAG_TO);
                from = extras.getString(MSGService.TAG_FROM);
                time = extras.getString("time");
                sino = extras.getString(MSGService.TAG_SERIAL_NO);
                approval = extras.getString("approval");

                Log.i("TAG", "Received: " + busName + time + to + from + sino);

                sendNotification(extras.getString("msg"),extras.getString("stationName"),extras.getString("title"),extras.getString("stationId"),extras.getString("lat"),extras.getString("long"),extras.getString("activity"));
                Log.i("TAG", "Received: " + extras.getString("msg"));

                }

                }

        // Releases the wake lock taken by MSGReceiver's startWakefulService for this intent.
        MSGReceiver.completeWakefulIntent(intent);

        }

/**
 * Builds the shared station extras, picks the target activity, and posts a notification whose tap
 * opens it.
 */
private void sendNotification(String msg,String stationName,String title,String stationId,String lat,String lng,String activity) {

        Bundle args = new Bundle();
        args.putString("stationName", stationName);
        args.putString("stationId", stationId);
        args.putString("msg", msg);
        args.putString("lat", lat);
        args.putString("long", lng);


        Intent chat;

        // "st_comment" opens StationDetails with station data only; any other or no value also
        // adds the bus fields and opens EditBusDetails. Both use the "INFO" extra.
        if("st_comment".equals(activity)){
        chat = new Intent(this, StationDetails.class);
        chat.putExtra("INFO", args);
        } else{

        args.putString("to", to);
        args.putString("frm", from);
        args.putString("dept_time", time);
        args.putString("approvals", approval);
        args.putString("name", busName);
        args.putString("sino", sino);

        chat = new Intent(this, EditBusDetails.class);
        chat.putExtra("INFO", args);

        }


        // The vibration pattern starts with a wait: 1 s off, 1 s on, 1 s off, 1 s on, 1 s off. The
        // light is red, 3000 ms on and 3000 ms off.
        notification = new NotificationCompat.Builder(this);
        notification.setSmallIcon(R.mipmap.ic_launcher);
        notification.setContentTitle(title);
        notification.setContentText(msg);
        notification.setTicker("WikiBus");
        notification.setVibrate(new long[] {1000, 1000, 1000,
        1000, 1000 });
        notification.setLights(Color.RED, 3000, 3000);
        Uri uri = RingtoneManager
        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notification.setSound(uri);

        // Request code 1000 with FLAG_CANCEL_CURRENT cancels an earlier pending intent for the
        // same target before creating this one, so the new tap carries the latest extras.
        PendingIntent contentIntent = PendingIntent.getActivity(
        this, 1000, chat,
        PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setContentIntent(contentIntent);
        notification.setAutoCancel(true);

        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 0 means each new notification replaces the one shown before.
        manager.notify(0, notification.build());



        }
}
