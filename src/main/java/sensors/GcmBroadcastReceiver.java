/*
 * Forwards each incoming GCM broadcast to GcmRegisterService by copying the broadcast's extras
 * onto an explicit service intent and passing it to WakefulIntentService.sendWakefulWork.
 */
package sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belnovia.viaprotect.service.wakeful.WakefulIntentService;

/**
 * Receives GCM messages (com.google.android.c2dm.intent.RECEIVE) and hands each one, with its
 * extras, to GcmRegisterService as wakeful work.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent work = new Intent(context, GcmRegisterService.class);
        // A broadcast without extras still sends the work intent, just with nothing attached.
        if (intent.getExtras() != null) {
            work.putExtras(intent.getExtras());
        }
        WakefulIntentService.sendWakefulWork(context, work);
    }
}
