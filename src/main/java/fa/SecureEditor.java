/*
 * Adds putSecureString to the standard preferences editor and returns an editor, so calls can
 * chain.
 */
package fa;

import android.content.SharedPreferences;

/**
 * An editor that also stores values encrypted.
 */
public interface SecureEditor extends SharedPreferences.Editor {
    SharedPreferences.Editor putSecureString(String key, String value);
}
