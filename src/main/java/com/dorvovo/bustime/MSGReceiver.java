/*
 * Copies a fixed set of string extras from an incoming broadcast into a local "Msg" broadcast for
 * listeners inside the app. It then passes the same intent on to MSGService as a wakeful service.
 * Any key missing from the incoming extras is copied as null.
 */
package com.dorvovo.bustime;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;

public class MSGReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // The incoming intent must carry extras; if getExtras returns null, the first getString
        // throws.
        Bundle extras = intent.getExtras();
        Intent msgrcv = new Intent("Msg");
        msgrcv.putExtra("msg", extras.getString("msg"));
        msgrcv.putExtra("stationName", extras.getString("stationName"));
        msgrcv.putExtra("title", extras.getString("title"));
        msgrcv.putExtra("stationId", extras.getString("stationId"));
        msgrcv.putExtra("lat", extras.getString("lat"));
        msgrcv.putExtra("long", extras.getString("long"));
        msgrcv.putExtra("activity", extras.getString("activity"));
        msgrcv.putExtra("busName", extras.getString("busName"));
        msgrcv.putExtra("to", extras.getString("to"));
        msgrcv.putExtra("frm", extras.getString("frm"));
        msgrcv.putExtra("time", extras.getString("time"));
        msgrcv.putExtra("approval", extras.getString("approval"));
        msgrcv.putExtra("sino", extras.getString("sino"));
        LocalBroadcastManager.getInstance(context).sendBroadcast(msgrcv);
        ComponentName comp = new ComponentName(context.getPackageName(), MSGService.class.getName());
        // setComponent changes the received intent itself so it targets MSGService.
        // startWakefulService holds a wake lock until MSGService calls completeWakefulIntent.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }
}
