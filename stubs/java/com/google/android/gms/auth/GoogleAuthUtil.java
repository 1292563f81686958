// Stand-in for com.google.android.gms.auth.GoogleAuthUtil (play-services-auth-base, served only as
// an AAR). No network, no account check: getToken issues
//   "stub." + Base64-URL (no padding) of {"email":<account>,"iat":<now s>,"exp":<iat+3600>,"aud":<scope>}
// (the format the tokeninfo web stand-in decodes), cached per account and scope until cleared or
// expired, so the app gets the same token until then.
package com.google.android.gms.auth;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class GoogleAuthUtil {
    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    /** Issued tokens by account + "\n" + scope, with their expiry in seconds. */
    private static final Map<String, String> sTokens = new HashMap<>();
    private static final Map<String, Long> sExpiry = new HashMap<>();

    private GoogleAuthUtil() {
    }

    /**
     * Runs on any thread; the library's getToken throws IllegalStateException when called on the
     * main thread.
     */
    public static synchronized String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        String key = accountName + "\n" + scope;
        long now = System.currentTimeMillis() / 1000;
        String token = sTokens.get(key);
        if (token != null && sExpiry.get(key) > now) {
            return token;
        }
        try {
            JSONObject claims = new JSONObject();
            claims.put("email", accountName);
            claims.put("iat", now);
            claims.put("exp", now + TOKEN_LIFETIME_SECONDS);
            claims.put("aud", scope);
            token = "stub." + Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new GoogleAuthException(e.getMessage());
        }
        sTokens.put(key, token);
        sExpiry.put(key, now + TOKEN_LIFETIME_SECONDS);
        return token;
    }

    /** Drops token from the cache, so the next getToken issues a fresh one. */
    public static synchronized void clearToken(Context context, String token) throws GoogleAuthException, IOException {
        Iterator<Map.Entry<String, String>> it = sTokens.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> e = it.next();
            if (e.getValue().equals(token)) {
                sExpiry.remove(e.getKey());
                it.remove();
            }
        }
    }
}
