/*
 * Turns the digest challenge of a 401 response into an Authorization header value.
 * getDigestAuthHeader finds the challenge among the response headers and reads its parameters with
 * parseChallenge. It then hashes the credentials with md5 and, when the server offers qop=auth,
 * adds a client nonce from newCnonce. A missing realm or nonce, an algorithm other than MD5, or
 * any exception yields null instead of a header, and nothing is kept between calls.
 */
package com.fenrivel.varta.adr.controller;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the Authorization header of HTTP digest authentication (RFC 2617, MD5 with or without
 * qop=auth) from the challenge of a 401 response.
 */
class HttpDigestAuth {

    private static final String TAG = HttpDigestAuth.class.getSimpleName();
    private static final String CHALLENGE_HEADER = "WWW-Authenticate";

    /**
     * Returns the full "Digest ..." header value for the method and URL of conn, or null when conn
     * carries no digest challenge.
     */
    String getDigestAuthHeader(HttpURLConnection conn, String userName, String password) {
        try {
            String challenge = null;
            // Header names are matched without case; servers differ in how they spell them.
            for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                if (!CHALLENGE_HEADER.equalsIgnoreCase(entry.getKey())) continue;
                // When several Digest challenges are present, the last one read wins, because each
                // match overwrites challenge.
                for (String header : entry.getValue()) {
                    if (header != null && header.trim().regionMatches(true, 0, "Digest ", 0, 7)) {
                        // The seven characters skipped are "Digest " with its space, leaving only
                        // the parameter list, e.g. realm="pbx", nonce="abc".
                        challenge = header.trim().substring(7);
                    }
                }
            }
            if (challenge == null) {
                return null;
            }
            Map<String, String> params = parseChallenge(challenge);
            String realm = params.get("realm");
            String nonce = params.get("nonce");
            if (realm == null || nonce == null) {
                return null;
            }
            String algorithm = params.get("algorithm");
            // A challenge without an algorithm parameter is treated as MD5, so only an explicitly
            // named other algorithm is refused.
            if (algorithm != null && !algorithm.equalsIgnoreCase("MD5")) {
                Log.w(TAG, "Unsupported digest algorithm : " + algorithm);
                return null;
            }

            URL url = conn.getURL();
            // The digest uri is the path plus any query, without scheme or host, e.g.
            // /cfg/a.xml?x=1.
            String uri = url.getPath() + (url.getQuery() != null ? "?" + url.getQuery() : "");
            String method = conn.getRequestMethod();
            // HA1 ties the credentials to the realm and HA2 ties the method to the uri; the
            // response hash combines both with the nonce.
            String ha1 = md5(userName + ":" + realm + ":" + password);
            String ha2 = md5(method + ":" + uri);

            StringBuilder header = new StringBuilder("Digest ");
            header.append("username=\"").append(userName).append("\", realm=\"").append(realm)
                    .append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri).append('"');
            String qop = params.get("qop");
            if (qop != null && hasAuthQop(qop)) {
                // Each header gets a fresh cnonce, so the nonce count starts at 1 every time.
                String nc = "00000001";
                String cnonce = newCnonce();
                String response = md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
                header.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce)
                        .append("\", response=\"").append(response).append('"');
            } else {
                // Without qop=auth the response is MD5(HA1:nonce:HA2), with no nonce count or
                // cnonce.
                header.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
            }
            if (params.containsKey("opaque")) {
                // opaque is sent back exactly as the challenge gave it.
                header.append(", opaque=\"").append(params.get("opaque")).append('"');
            }
            if (algorithm != null) {
                header.append(", algorithm=").append(algorithm);
            }
            return header.toString();
        } catch (Exception e) {
            Log.e(TAG, "Unable to build digest header : " + e);
            return null;
        }
    }

    private static boolean hasAuthQop(String qop) {
        // qop may list several options, such as "auth,auth-int"; a list without auth falls back to
        // the plain response.
        for (String option : qop.split(",")) {
            if (option.trim().equals("auth")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits name=value pairs separated by commas; values may be quoted and contain commas.
     */
    static Map<String, String> parseChallenge(String text) {
        Map<String, String> params = new HashMap<>();
        int i = 0, length = text.length();
        while (i < length) {
            while (i < length && (text.charAt(i) == ',' || Character.isWhitespace(text.charAt(i)))) i++;
            int eq = text.indexOf('=', i);
            // Once no '=' remains, parsing stops and any trailing text is dropped.
            if (eq < 0) break;
            // Names are lower-cased so "Realm" and "realm" both match; values keep their case.
            String name = text.substring(i, eq).trim().toLowerCase(Locale.ENGLISH);
            i = eq + 1;
            String value;
            // A quoted value ends at the next quote, so its commas stay in the value; a missing
            // closing quote runs it to the end of the text.
            if (i < length && text.charAt(i) == '"') {
                int end = text.indexOf('"', i + 1);
                if (end < 0) end = length;
                value = text.substring(i + 1, end);
                i = end + 1;
            } else {
                int end = text.indexOf(',', i);
                if (end < 0) end = length;
                value = text.substring(i, end).trim();
                i = end;
            }
            params.put(name, value);
        }
        return params;
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // Two lowercase hex digits per byte give the 32-character MD5 string the digest
            // exchange uses.
            hex.append(String.format(Locale.ENGLISH, "%02x", b & 0xFF));
        }
        return hex.toString();
    }

    private static String newCnonce() {
        byte[] bytes = new byte[8];
        // Eight random bytes become a 16-character hex cnonce.
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format(Locale.ENGLISH, "%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
