/*
 * Sends one queued artifact and, only when the server accepts it, deletes its row and file and
 * chains to the next upload. For the length of the request, execute sets the shared AppEnvironment
 * flags to uploading and busy. It clears both whatever the outcome, before any cleanup or
 * follow-up starts.
 */
package com.belnovia.viaprotect.service.queue;

import android.content.Context;

import com.belnovia.viaprotect.model.EncryptedArtifactWrapper;
import com.belnovia.viaprotect.model.reponse.ArtifactCreatedResponse;
import com.belnovia.viaprotect.model.request.ArtifactRequest;
import com.belnovia.viaprotect.service.UploadService;
import com.belnovia.viaprotect.service.wakeful.WakefulIntentService;

import java.io.File;

import sensors.ApiClient;
import sensors.AppEnvironment;
import sensors.AppEvents;
import sensors.ArtifactContract;
import sensors.EventBus;
import sensors.Logger;
import sensors.PrefsManager;

/**
 * Uploads one queued artifact to artifact/create. On success the row and its file go, the upload
 * time is stamped and UploadService goes on with the next row; a failure leaves the row queued for
 * UploadService's next run or retry.
 */
public class SensorDataUploadAction
{
	/**
	 * id is the ArtifactContract row _ID; the key and the path are handed unchanged to
	 * EncryptedArtifactWrapper.fromFile.
	 */
	private final long id;
	private final String ephemeralKey;
	private final String encryptedBinFilePath;

	public SensorDataUploadAction(long id, String ephemeralKey, String encryptedBinFilePath)
	{
		this.id = id;
		this.ephemeralKey = ephemeralKey;
		this.encryptedBinFilePath = encryptedBinFilePath;
	}

	/**
	 * @param manualUpload carried on to the next rows, so a forced upload empties the whole queue
	 */
	public void execute(boolean manualUpload)
	{
		AppEnvironment environment = AppEnvironment.getInstance();
		Context context = environment.getContext();
		// Stays false on any exception or rejected response, so execute returns before touching
		// the row, the file or the queue.
		boolean sent = false;

		environment.setUploading(true);
		environment.setBusy(true);
		try
		{
			EncryptedArtifactWrapper wrapper = EncryptedArtifactWrapper.fromFile(ephemeralKey, encryptedBinFilePath);
			ArtifactCreatedResponse response = ApiClient.getInstance().execute(new ArtifactRequest(wrapper), ArtifactCreatedResponse.class);
			sent = response.isSuccessful();
			if (!sent)
				Logger.warn("artifact " + id + " not accepted: " + response.getCode() + " " + response.getMessage());
		}
		catch (Exception e)
		{
			Logger.error("artifact " + id + " upload failed", e);
		}
		finally
		{
			// In finally, so a thrown read or request still clears both flags.
			environment.setUploading(false);
			environment.setBusy(false);
		}

		// A failed or rejected upload ends here with nothing removed, so the same row is sent
		// again on the next run.
		if (!sent)
			return;

		// The id is bound as a selection argument; the row goes before its file, so the queue
		// never lists a row whose file was already removed by this method.
		context.getContentResolver().delete(ArtifactContract.CONTENT_URI, ArtifactContract._ID + "=?", new String[]{String.valueOf(id)});
		new File(encryptedBinFilePath).delete();
		// Stamped only after a successful upload, so the stored time means the last accepted
		// artifact, not the last attempt.
		PrefsManager.getInstance().setUploadDataLastUploaded(System.currentTimeMillis());
		EventBus.getInstance().post(new AppEvents.QueueChangedEvent(System.currentTimeMillis(), ""));

		// Sent through sendWakefulWork, so the next upload also holds its own wake-lock count.
		// EXTRA_FORCE carries manualUpload on to the next row.
		WakefulIntentService.sendWakefulWork(context,
				UploadService.getStartingIntent(context, id).putExtra(UploadService.EXTRA_FORCE, manualUpload));
	}
}
