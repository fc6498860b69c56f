/*
 * Keeps a login flag, a user id and a PIN in one private SharedPreferences file, writing each
 * change asynchronously through a single shared editor. The PIN is stored only as a random 16-byte
 * salt and a SHA-256 digest of the salt followed by the UTF-8 PIN, both as Base64 text joined by a
 * colon. checkMPin recomputes that digest with the stored salt and compares the two. Logging out
 * erases every key, including the PIN, so checkMPin returns false until setMPin runs again.
 */
package com.alnodor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class SessionManager {
    private final SharedPreferences pref;
    private final SharedPreferences.Editor editor;

    private static final String PREF_NAME = "LaxmiMatkaPrefs";
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_MPIN = "mpin";

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    public void setLoggedIn(boolean isLoggedIn) {
        editor.putBoolean(KEY_IS_LOGGED_IN, isLoggedIn);
        editor.apply();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    /** Stores a salted hash of the PIN as "salt:hash", never the PIN itself. */
    public void setMPin(String mPin) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        editor.putString(KEY_MPIN, Base64.encodeToString(salt, Base64.NO_WRAP) + ":"
                + Base64.encodeToString(hashMPin(salt, mPin), Base64.NO_WRAP));
        editor.apply();
    }

    public String getMPin() {
        return pref.getString(KEY_MPIN, null);
    }

    /** Whether the PIN is the stored one; a PIN that an earlier version stored as it is still matches. */
    public boolean checkMPin(String mPin) {
        String saved = getMPin();
        if (saved == null) return false;
        // A stored value with no colon is compared as plain text. Base64 without wrapping never
        // produces a colon, so the first colon always separates the salt from the digest.
        int colon = saved.indexOf(':');
        if (colon < 0) return saved.equals(mPin);
        byte[] salt = Base64.decode(saved.substring(0, colon), Base64.NO_WRAP);
        // MessageDigest.isEqual compares the full arrays in a time that does not depend on where
        // they first differ.
        return MessageDigest.isEqual(hashMPin(salt, mPin), Base64.decode(saved.substring(colon + 1), Base64.NO_WRAP));
    }

    /**
     * Because the salt is fed in before the PIN, the same PIN stored under two different salts
     * gives unrelated digests.
     */
    private static byte[] hashMPin(byte[] salt, String mPin) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(mPin.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setUserId(String userId) {
        editor.putString(KEY_USER_ID, userId);
        editor.apply();
    }

    public String getUserId() {
        return pref.getString(KEY_USER_ID, null);
    }

    public void logout() {
        editor.clear();
        editor.apply();
    }
}
