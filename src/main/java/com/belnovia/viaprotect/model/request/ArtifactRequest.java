/*
 * A POST request that uploads one artifact, either plain or in its encrypted wrapper, depending on
 * which constructor was used. The constructor sets the encrypted flag, and getPayload uses that
 * flag to decide which of the two fields to serialize; the other field stays null. In debug mode a
 * preference can swap the target for a fixed test endpoint.
 */
package com.belnovia.viaprotect.model.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.belnovia.viaprotect.model.Artifact;
import com.belnovia.viaprotect.model.EncryptedArtifactWrapper;

import sensors.AppEnvironment;
import sensors.DebugMode;

public class ArtifactRequest extends BasePostRequest {

	private static final Uri TARGET_URI = Uri.withAppendedPath(BASE_URI, "artifact/create");

	private Artifact mArtifact;
	private EncryptedArtifactWrapper mArtifactWrapper;
	private boolean encrypted = false;

	public ArtifactRequest(Artifact artifact) {
		this.mArtifact = artifact;
	}

	public ArtifactRequest(EncryptedArtifactWrapper artifactWrapper) {
		this.mArtifactWrapper = artifactWrapper;
		this.encrypted = true;
	}

	@Override
	public Uri getTargetUri() {
		// In debug mode a preference can redirect uploads to a test endpoint to simulate upload errors
		if(DebugMode.isEnabled()) {
			Context context = AppEnvironment.getInstance().getContext();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if(prefs.getBoolean("PREF_SIMULATE_UPLOAD_ERROR", false))
				return Uri.withAppendedPath(Uri.parse("https://qa-api.example:44300"),
						"artifact/create");
		}
		return TARGET_URI;
	}

	@Override
	public String toString() {
		return super.toString() + mArtifactWrapper + "]";
	}

	@Override
	public String getPayload() {
		// The flag, not a null check, picks the branch. Both branches go through the app-wide
		// serializer.
		if(this.encrypted)
			return AppEnvironment.getInstance().getSerializer().serialize(mArtifactWrapper);
		else
			return AppEnvironment.getInstance().getSerializer().serialize(mArtifact);
	}

}
