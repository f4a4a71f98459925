/*
 * Logs in to a ConnectLife account in five HTTP calls and returns its tokens and air conditioners.
 * login posts the email and password to Gigya, trades the session cookie value for a JWT id_token,
 * swaps that for an OAuth authorization code and then for access and refresh tokens. With the
 * access token it then lists the account's devices. Each call needs a value from the previous
 * response, so the order is fixed. All requests go through open, write and read, which share
 * timeouts and a User-Agent. The device request also carries a signature that sign computes over
 * its sorted parameters.
 */
package com.velnelix.lightspeed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Acha o(s) ar(es)-condicionado(s) pelo login ConnectLife:
 *  Gigya -> JWT -> OAuth -> lista de dispositivos, com o pedido assinado em RSA. */
final class ConnectLifeLogin {

    /**
     * Keys and client credentials sent to Gigya and the OAuth endpoints. REDIRECT_URI is sent in
     * both the authorize and the token request.
     */
    private static final String GIGYA_KEY = "YOUR_GIGYA_API_KEY";
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    private static final String REDIRECT_URI =
        "https://api.connectlife.io/swagger/oauth2-redirect.html";
    /**
     * App credentials that go into the signed device-list query.
     */
    private static final String APP_ID = "YOUR_APP_ID";
    private static final String APP_SECRET = "YOUR_APP_SECRET";
    private static final String LOGIN_URL = "https://accounts.eu1.gigya.com/accounts.login";
    private static final String JWT_URL = "https://accounts.eu1.gigya.com/accounts.getJWT";
    private static final String AUTHORIZE_URL = "https://oauth.hijuconn.com/oauth/authorize";
    private static final String TOKEN_URL = "https://oauth.hijuconn.com/oauth/token";
    private static final String DEVICE_LIST_URL =
        "https://clife-eu-gateway.hijuconn.com/clife-svc/pu/get_device_status_list";
    /**
     * Base64 of an X.509 SubjectPublicKeyInfo. sign decodes it to encrypt the request digest.
     */
    private static final String PUBLIC_KEY =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyyWrNG6q475HIHu7sMVuv"
        + "Hof6vlgPeixmxa4EL/UsvVvHPz33NnWoQetQqit9TBNzUjMXw0KlY9PXM4iqHUUU+dS"
        + "yNDq1jZWIiJ2C2FccppswJtIKL3NRMFvT9PFh6NlP/4FUcQKojgKFbF7KaccJPKYHlw"
        + "aO7qgoIjLxAHlSOXGpucJcOkPzT2EqsSVnW8sn8kenvNmghXDayhgxsh6AyxK4kehJp"
        + "lEnmX/iYCfNoFXknGcLqFWYccgBz3fybvx30C/0IgU1980L8QsUAv5esZmN8ugnbRgL"
        + "RxKRlkQQLxQAiZMZdKTAx665YflT3YMHJvEFE8c2XFgoxHzSMc4BwIDAQAB";
    /**
     * Appended to the joined parameters before hashing, so it changes the digest but is never sent
     * itself.
     */
    private static final String SIGN_SUFFIX = "YOUR_SIGN_SUFFIX";

    /** Tipo de dispositivo no campo deviceTypeCode do ConnectLife: 008 = ar-condicionado. */
    static final String AC_TYPE = "008";

    /** Conta ConnectLife com seus ares. */
    static final class Account {
        String accessToken;
        String refreshToken;
        /** Cada ar da conta: nome no app e puid. */
        final List<String[]> acs = new ArrayList<>();
    }

    /** Login completo -> tokens + os ares da conta. Bloqueante (rede): fora da main thread. */
    static Account login(String email, String password) throws IOException {
        try {
            // Gigya
            JSONObject login = form(LOGIN_URL,
                    "loginID=" + enc(email) + "&password=" + enc(password) + "&APIKey=" + enc(GIGYA_KEY));
            // optInt gives 0 when errorCode is missing, so such a response counts as success. If
            // UID is then absent, getString throws and the generic JSON error follows.
            int code = login.optInt("errorCode");
            if (code != 0) {
                // Two known codes get specific messages. Any other code reports the server's
                // errorMessage or, if that is missing, the number.
                throw new IOException(code == 403042
                        ? "E-mail ou senha do ConnectLife errados."
                        : code == 206001
                        ? "A conta ainda precisa aceitar os termos no app ConnectLife."
                        : "O ConnectLife recusou o login (" + login.optString("errorMessage", "erro " + code) + ").");
            }
            String uid = login.getString("UID");
            // The session cookieValue is the value passed to getJWT as login_token.
            String loginToken = login.getJSONObject("sessionInfo").getString("cookieValue");
            JSONObject jwt = form(JWT_URL, "APIKey=" + enc(GIGYA_KEY) + "&login_token=" + enc(loginToken));
            String idToken = jwt.getString("id_token");
            // OAuth: id_token por authorization code
            JSONObject auth = json(AUTHORIZE_URL, new JSONObject()
                    .put("client_id", CLIENT_ID)
                    .put("redirect_uri", REDIRECT_URI)
                    .put("idToken", idToken)
                    .put("response_type", "code")
                    .put("thirdType", "CDC")
                    .put("thirdClientId", uid));
            // The authorize call posts a JSON body, unlike the form posts around it, and sends the
            // Gigya UID as thirdClientId. Only the returned code is used.
            String authCode = auth.getString("code");
            // code por access token + refresh token
            JSONObject tok = form(TOKEN_URL,
                    "client_id=" + CLIENT_ID
                            + "&client_secret=" + enc(CLIENT_SECRET)
                            + "&redirect_uri=" + enc(REDIRECT_URI)
                            + "&grant_type=authorization_code&code=" + enc(authCode));
            Account account = new Account();
            // getString throws when either token is absent, which ends in the generic error
            // message.
            account.accessToken = tok.getString("access_token");
            account.refreshToken = tok.getString("refresh_token");
            // ares da conta
            JSONArray devices = devices(account.accessToken);
            // devices returns null when deviceList is absent. The account then comes back with no
            // ACs instead of failing.
            for (int i = 0; devices != null && i < devices.length(); i++) {
                JSONObject d = devices.optJSONObject(i);
                // Skips non-object entries and any device whose deviceTypeCode is not exactly
                // "008".
                if (d == null || !AC_TYPE.equals(d.optString("deviceTypeCode"))) continue;
                // Tries deviceNickName, then the deviceNickname spelling, then a default. A
                // nickname that is present but empty does not fall back to the other key, so the
                // isEmpty check replaces it.
                String nick = d.optString("deviceNickName",
                        d.optString("deviceNickname", "Ar-condicionado"));
                account.acs.add(new String[]{nick.isEmpty() ? "Ar-condicionado" : nick, d.optString("puid")});
            }
            return account;
        } catch (JSONException e) {
            // A missing or mistyped field in any of the responses lands here with one fixed
            // message.
            throw new IOException("Resposta estranha do ConnectLife.");
        }
    }

    private static JSONArray devices(String accessToken) throws IOException, JSONException {
        // TreeMap keeps the keys in alphabetical order, which both the signed string and the query
        // string rely on. sign runs before its own entry is added, so the signature covers every
        // other parameter.
        Map<String, Object> params = new TreeMap<>();
        params.put("accessToken", accessToken);
        params.put("appId", APP_ID);
        params.put("appSecret", APP_SECRET);
        params.put("languageId", "12");
        // 16 random bytes become a 32-character lowercase hex nonce; a byte of -1 formats as ff.
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) hex.append(String.format("%02x", b));
        params.put("randStr", hex.toString());
        params.put("timeStamp", String.valueOf(System.currentTimeMillis()));
        params.put("timezone", "1.0");
        params.put("version", "5.0");
        params.put("sign", sign(params));
        StringBuilder query = new StringBuilder();
        // The sign entry falls between randStr and timeStamp in key order. Unlike the signed
        // string, keys and values here are URL-encoded.
        for (Map.Entry<String, Object> e : params.entrySet()) {
            query.append(query.length() == 0 ? '?' : '&')
                    .append(enc(e.getKey())).append('=')
                    .append(enc(String.valueOf(e.getValue())));
        }
        HttpURLConnection con = open(DEVICE_LIST_URL + query, "GET");
        JSONObject body = new JSONObject(read(con));
        // getJSONObject throws when "response" is missing, while a missing deviceList yields null.
        return body.getJSONObject("response").optJSONArray("deviceList");
    }

    /** Assinatura do pedido: RSA/PKCS#1 sobre o SHA-256 dos parametros ordenados + sufixo. */
    private static String sign(Map<String, Object> params) throws IOException {
        try {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, Object> e : params.entrySet()) {
                if (query.length() > 0) query.append('&');
                // Keys and values are joined as key=value pairs separated by & without URL
                // encoding, so the digest covers the raw values.
                query.append(e.getKey()).append('=').append(e.getValue());
            }
            query.append(SIGN_SUFFIX);
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(query.toString().getBytes(StandardCharsets.UTF_8));
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(
                            Base64.getDecoder().decode(PUBLIC_KEY)));
            // PKCS#1 v1.5 encryption of the 32-byte digest with the public key. The Base64 of the
            // result becomes the sign parameter.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.getEncoder().encodeToString(cipher.doFinal(digest));
        } catch (Exception e) {
            // Any failure, from a bad key to a missing algorithm, becomes this one IOException.
            throw new IOException("Falha ao assinar o pedido ao ConnectLife.");
        }
    }

    private static JSONObject form(String url, String body) throws IOException, JSONException {
        HttpURLConnection con = open(url, "POST");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        write(con, body);
        return new JSONObject(read(con));
    }

    private static JSONObject json(String url, JSONObject body) throws IOException, JSONException {
        HttpURLConnection con = open(url, "POST");
        con.setRequestProperty("Content-Type", "application/json");
        write(con, body.toString());
        return new JSONObject(read(con));
    }

    private static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod(method);
        // 10 s to connect and 15 s per read. A SocketTimeoutException is an IOException and
        // reaches login's caller unchanged.
        con.setConnectTimeout(10000);
        con.setReadTimeout(15000);
        con.setRequestProperty("User-Agent", "TVLeve/1.0");
        return con;
    }

    private static void write(HttpURLConnection con, String body) throws IOException {
        // setDoOutput must come before getOutputStream. Closing the stream completes the request
        // body.
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(HttpURLConnection con) throws IOException {
        // Status codes of 400 and above read the error stream, so the server's JSON error can
        // still be parsed, as login does with errorCode. A null stream becomes an IOException that
        // reports the status.
        int http = con.getResponseCode();
        try (InputStream in = http >= 400 ? con.getErrorStream() : con.getInputStream()) {
            if (in == null) throw new IOException("O ConnectLife respondeu " + http + ".");
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
            return buf.toString("UTF-8");
        } finally {
            // Runs after try-with-resources has closed the stream, on both success and failure.
            con.disconnect();
        }
    }

    private static String enc(String s) {
        // Java requires UTF-8 support, so the catch branch does not run in practice.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (UnsupportedEncodingException e) { return s; }
    }
}
