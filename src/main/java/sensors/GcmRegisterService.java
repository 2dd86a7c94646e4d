/*
 * Registers the app with GCM, records the registration in preferences and on the server, and acts
 * on pushed messages. doWakefulWork sends an intent carrying the INIT extra to registerWithGcm and
 * any other intent with a type extra to handlePushPayload. handlePushPayload dispatches on the
 * payload type to notifications, other wakeful services, device lock, a looping alert tone or
 * deletion from the security feed. The tone path shares the player field with ToneStopper, which
 * the static main-looper handler runs ten seconds later to stop and release the player. Checked
 * exceptions raised during registration leave unchecked through rethrowUnchecked.
 */
package sensors;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belnovia.viaprotect.admin.VPDeviceAdminReceiver;
import com.belnovia.viaprotect.agent.activities.NotificationDetailsActivity;
import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.model.PushMessagePayload;
import com.belnovia.viaprotect.model.reponse.BaseResponse;
import com.belnovia.viaprotect.model.request.NotifcationsRegPostRequest;
import com.belnovia.viaprotect.service.BaseService;
import com.belnovia.viaprotect.service.SensorDataCollectionService;
import com.belnovia.viaprotect.service.SensorDownloadService;
import com.belnovia.viaprotect.service.UploadService;
import com.belnovia.viaprotect.service.wakeful.WakefulIntentService;

import java.io.IOException;

/**
 * Registers with GCM, saves the registration ID on the server and handles incoming push payloads.
 */
public class GcmRegisterService extends BaseService {

    /**
     * Bound to the main looper, so the delayed tone stop is delivered on the main thread whichever
     * thread posts it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Written by playAlertTone and read by ToneStopper, and it holds only the most recently
     * created player.
     */
    MediaPlayer player;

    public GcmRegisterService() {

        super("GCMRegisterService");
    }

    /**
     * The INIT extra makes doWakefulWork register instead of treating the intent as a push.
     */
    public static Intent getStartingIntent(Context context) {

        Intent i = new Intent(context, GcmRegisterService.class);
        i.putExtra("INIT", true);
        return i;
    }

    private void registerWithGcm() {

        // The outer catch turns any throwable, including a checked one that the reflective lookup
        // rethrows, into an unchecked throw, so the method needs no throws clause.
        try {
            try {
                String appVersion = null;
                try {

                    PackageManager packageManager = getPackageManager();
                    String packageName = getPackageName();
                    PackageInfo packageInfo = null;
                    try {
                        //look up package info through reflection
                        packageInfo = (PackageInfo) Class.forName("android.content.pm.PackageManager")
                                .getMethod("getPackageInfo", String.class, int.class)
                                .invoke(packageManager, packageName, Integer.valueOf(0x0));
                    } catch (Throwable tbl) {
                        // Method.invoke wraps what getPackageInfo throws in an
                        // InvocationTargetException, and throwing its cause lets a
                        // NameNotFoundException reach the catch below.
                        throw tbl.getCause();
                    }

                    appVersion = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e1) {
                    Logger.error(e1);
                }
                // The stored default is "0.0", so on a first run any real version name counts as a
                // version change.
                String previouslyRegisteredVersion = PrefsManager.getInstance().getString("PREF_GCM_REGISTERED_APP_VERSION", "0.0");

                //check version of app to see if we need to re register
                if (appVersion != null && !appVersion.equals(previouslyRegisteredVersion)) {
                    // This is reached only when the version differs, for example stored "1.2"
                    // against installed "1.3", and the old ID is dropped only if one was saved. A
                    // null version skips the whole check.
                    String previousRegId = PrefsManager.getInstance().getStringOrNull("PREF_GCM_REG_ID");
                    if (!TextUtils.isEmpty(previousRegId)) {
                        //New app version so unregister
                        GcmClient.getInstance(getApplicationContext()).unregister();
                    }
                }

                final GcmClient gcmClient = GcmClient.getInstance(getApplicationContext());
                // The index comes from an entry of decodeTable and is passed as all three
                // arguments to decodeTableString, whose result is the only element of the array
                // given to register.
                int index = decodeTable[4] - 1;
                final String regId = gcmClient.register(new String[]{decodeTableString(index, index, index)});

                //Register succeeded so store app version and regid
                PrefsManager.getInstance().putString("PREF_GCM_REGISTERED_APP_VERSION", appVersion != null ? appVersion : "0.0");
                // The ID is saved even when empty, and a null version is stored as the "0.0"
                // default.
                PrefsManager.getInstance().putString("PREF_GCM_REG_ID", regId);

                // Only a non-empty ID is posted to the server, and a failure there is logged
                // without undoing the saved preferences.
                if (!TextUtils.isEmpty(regId)) {
                    NotifcationsRegPostRequest postRequest = new NotifcationsRegPostRequest(regId);
                    try {
                        BaseResponse response = ApiClient.getInstance().execute(postRequest, BaseResponse.class);
                        Logger.debug("Save gcm regid to server response= " + response);
                    } catch (IllegalStateException e) {
                        Logger.error("Error saving gcm id to server: " + e.getMessage(), e);
                    } catch (GcmIOException e) {
                        Logger.error("Error saving gcm id to server: " + e.getMessage(), e);
                    }
                }

            } catch (IOException e) {
                // An IOException from unregister or register comes before the preference writes,
                // so the stored version and ID stay unchanged.
                Logger.error("Error regisitering with gcm: " + e.getMessage(), e);
            }
        } catch (Throwable undeclared) {
            throw rethrowUnchecked(undeclared);
        }
    }

    @Override
    protected void doWakefulWork(final Intent intent) {

        // INIT takes precedence over a push type. A null intent does nothing.
        if (intent != null && intent.getBooleanExtra("INIT", false)) {
            //Init call, do work of registering
            registerWithGcm();
        } else if (intent != null && intent.hasExtra("type")) {
            //GCM 'push' with payload
            handlePushPayload(intent);
        }
        // The IntentService stops itself once no intent is left in its queue.
    }

    /**
     * A parse failure is logged and the push is dropped, and an unknown type is only logged as a
     * warning.
     */
    private void handlePushPayload(Intent intent) {

        try {
            PushMessagePayload pushMessagePayload = new PushMessagePayload(intent);
            Logger.debug("Push payload:" + pushMessagePayload);
            // Alert pushes are dropped when the user has hidden notifications. The other types,
            // including vulnerability, ignore that preference.
            if ("alert".equals(pushMessagePayload.type) && !PrefsManager.getInstance().getBoolean("PREF_HIDE_NOTIFICATIONS", false)) {
                if (!TextUtils.isEmpty(pushMessagePayload.id)) {
                    showNotification(getString(R.string.push_alert_subject), pushMessagePayload.message, pushMessagePayload.id);
                } else {
                    Logger.error("payload.id null cannot show alert");
                }
            } else if ("sync".equals(pushMessagePayload.type)) {
                // Sync and config-update only queue wakeful work for another service and return.
                Intent i = UploadService.getStartingIntent(getApplicationContext(), true);
                WakefulIntentService.sendWakefulWork(getApplicationContext(), i);
            } else if ("config-update".equals(pushMessagePayload.type)) {
                //Sensor config updated
                Intent i = SensorDownloadService.getStartingIntent(getApplicationContext(), true, false);
                WakefulIntentService.sendWakefulWork(getApplicationContext(), i);
            } else if ("sensor".equals(pushMessagePayload.type)) {
                //Immediate sensor request
                if (!TextUtils.isEmpty(pushMessagePayload.id)) {
                    // The payload id is passed as the sensor to run, with no parameters bundle and
                    // with the force-send action.
                    Intent i = SensorDataCollectionService.getStartingIntent(getApplicationContext(), pushMessagePayload.id, null, "ACTION_FORCE_SEND_DATA_TO_SERVER");
                    WakefulIntentService.sendWakefulWork(getApplicationContext(), i);
                } else {
                    Logger.error("payload.id null cannot request immedate sensor");
                }
            } else if ("lock".equals(pushMessagePayload.type)) {
                //immediately lock the device
                lockDevice();
            } else if ("tone".equals(pushMessagePayload.type)) {
                //play audible tone and notify user
                playAlertTone();
            } else if ("vulnerability".equals(pushMessagePayload.type)) {
                //Vulnerability push received so show notification
                if (!TextUtils.isEmpty(pushMessagePayload.id)) {
                    // Unlike alert, this shows the payload subject rather than its message.
                    showNotification(getString(R.string.push_alert_subject), pushMessagePayload.subject, pushMessagePayload.id);
                } else {
                    Logger.error("payload.id null cannot show alert");
                }
            } else if ("action".equals(pushMessagePayload.type)) {
                //delete from notifications
                deleteNotification(pushMessagePayload.action, pushMessagePayload.id);
            } else {
                Logger.warn("Type not supported:" + pushMessagePayload.type);
            }

        } catch (PushParseException e) {
            Logger.error("Error parse push payload:" + e.getMessage(), e);
        }
    }

    private void deleteNotification(String action, String id) {
        // Only the "delete" action, in any letter case, does anything, and every other action is
        // ignored.
        if (action.equalsIgnoreCase("delete")) {
            //execute only id is different than null and isn't empty
            if (id != null && !id.isEmpty()) {
                // Removes the security feed rows whose uid equals the payload id, and the id is
                // bound as a selection argument rather than placed in the selection text.
                int result = getContentResolver().delete(SecurityFeedContract.CONTENT_URI, "uid=?", new String[]{id});

                //if something got deleted then inform results
                if (result > 0) {
                    // The event is posted only when at least one row was removed, so a repeated or
                    // unknown id posts nothing.
                    EventBus.getInstance().post(new AppEvents.AlertDeleted());
                }
            }
        }
    }

    private void lockDevice() {

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // lockNow needs this app to be an active device admin, and otherwise the request is only
        // written to the audit log.
        if (devicePolicyManager.isAdminActive(new ComponentName(getApplicationContext(), VPDeviceAdminReceiver.class))) {
            devicePolicyManager.lockNow();
        } else {

            AuditLog.log(3, "Lock", "Lock GCM sent to a device that does't have device admin active");
        }
    }

    private void playAlertTone() {

        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (alert == null) {
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        }
        try {
            player = new MediaPlayer();
            // Playing on the music stream ties the tone to the volume that is raised below.
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.critical);
            try {
                // The finally closes the descriptor whether or not setDataSource succeeds.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
            // Because the tone loops, it ends only when ToneStopper runs.
            player.setLooping(true);

            //Ensure music stream is not mute
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // With flags 0 the volume changes without showing the volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

            player.prepare();
            player.start();

            //Show notification as well in case user did not hear tone
            UiUtils.showNotification(getApplicationContext(),
                    0, getString(R.string.notification_tone_title),
                    getString(R.string.notification_tone_title), null);

            //Stop the tone after 10 seconds
            mainHandler.postDelayed(new ToneStopper(this), 10000);

        } catch (IllegalStateException e) {
            // On failure the player is released here, and no stop is scheduled for it.
            Logger.error("error handling 'TONE' " + e.getMessage(), e);
            player.release();
        } catch (IOException e) {
            Logger.error("error handling 'TONE' " + e.getMessage(), e);
            player.release();
        }
    }

    private void showNotification(String title, String message, String id) {

        // With a fixed ID, each new alert or vulnerability notification replaces the one shown
        // before it.
        int messageId = 1001;
        Intent intent = NotificationDetailsActivity.getStartingIntent(getApplicationContext(), id);

        // The same request code with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites
        // its extras, so tapping opens the details for the latest id.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), messageId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        UiUtils.showNotification(getApplicationContext(), messageId, title, message, pi);
    }

    /**
     * The decode table.
     */
    private final static byte[] decodeTable = {0x30, 0x12, 0x15, -0x12, 0x1, 0x6, -0x6, 0x4, 0x4, 0x2, 0x2, -0x5, 0x8, -0x8, 0x6};

    private static int revision = 11;

    /**
     * Decodes a string from the decode table.
     */
    private static String decodeTableString(int depth, int bar, int baz) {

        byte[] decodeTable = GcmRegisterService.decodeTable;
        // The output length drops by three bytes for each unit of bar, and reading of the table
        // starts at an offset that grows by three for each unit of depth.
        int decodeTableLength = 12-bar*3;
        int lengthToDecode = decodeTableLength;
        byte []decodeBuf = new byte[lengthToDecode];
        int posBuf = 0;
        int yy = 4+depth*3;
        int pp = 50-baz*2;
        if (decodeTable == null) {
            pp = (yy-1)+pp;
            yy = yy+1;
        }
        // The first byte comes from baz alone, and each later byte is the previous byte plus the
        // next table entry minus one, kept as a running total in pp.
        decodeBuf[posBuf++] = (byte)pp;
        while (posBuf!=lengthToDecode) {
            byte z = decodeTable[yy++];
            decodeBuf[posBuf++] = (byte)(pp=pp+z-1);
        }
        // This String constructor takes a high byte, so with 0 each byte becomes one char
        // directly, with no charset decoding.
        return new String(decodeBuf, 0);
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked and erased, so the throwable is thrown as it
        // is. Callers infer an unchecked T, and the declared return type only lets them write
        // throw at the call site.
        throw (T) thrown;
    }
}
