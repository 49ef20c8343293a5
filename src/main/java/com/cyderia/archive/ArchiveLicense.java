/*
 * Checks and stores a signed license token tied to this device. activate and activateMyket post a
 * code or a store receipt, together with the device hash, through exchange. Each then hands the
 * returned token to save, which stores it only if valid accepts it. isPro checks the stored token
 * again on every call. ready must succeed before a payment starts.
 */
package com.cyderia.archive;

import android.content.Context;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ArchiveLicense {
    /**
     * The store-specific ready/ and activate/ endpoints are added to this base.
     */
    private static final String BASE = "https://licensing.example/api/hs-archive/myket/";

    /**
     * The key is read from assets on every call. It is trimmed so that a trailing newline does not
     * change it.
     */
    private static String publicKey(Context context) throws Exception {
        try (InputStream input = context.getAssets().open("license-public-key.txt");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            MainActivity.copy(input, output, 4096);
            return output.toString("UTF-8").trim();
        }
    }

    /**
     * Returns the SHA-256 of a fixed prefix plus ANDROID_ID as 64 lowercase hex characters. A null
     * ID, or one shorter than 8 characters, throws instead.
     */
    static String device(Context context) throws Exception {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.length() < 8) throw new IOException("شناسه امن گوشی در دسترس نیست.");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(("hs-archive:" + id).getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        // Masking makes each byte unsigned before formatting, for example -1 becomes 255, which
        // becomes "ff".
        for (byte b : digest) hex.append(String.format(Locale.US, "%02x", b & 0xff));
        return hex.toString();
    }

    /**
     * Every field must match, and the device hash must equal this phone's. Any exception, such as
     * a bad token, a missing key or an unavailable ID, yields false.
     */
    static boolean valid(Context context, String token) {
        try {
            JSONObject payload = new JSONObject(new String(LicenseVerifier.payload(token, publicKey(context)), "UTF-8"));
            String id = payload.getString("license");
            // Only expires == 0 is accepted. The UUID round-trip needs the canonical lowercase
            // form, so an uppercase license ID fails.
            return payload.getInt("v") == 1 && "hs-archive".equals(payload.getString("product"))
                    && "pro".equals(payload.getString("tier")) && payload.getLong("expires") == 0
                    && payload.getLong("generation") > 0 && device(context).equals(payload.getString("device"))
                    && UUID.fromString(id).toString().equals(id);
        } catch (Exception error) { return false; }
    }

    static boolean isPro(Context context) {
        // A missing token defaults to "", which fails validation and gives false.
        return valid(context, context.getSharedPreferences("archive_license", Context.MODE_PRIVATE).getString("token", ""));
    }

    static void save(Context context, String token) throws Exception {
        // Validating first means a rejected token never overwrites one already stored. commit is
        // synchronous and reports failure.
        if (!valid(context, token)) throw new IOException("امضای مجوز یا مشخصات گوشی تأیید نشد؛ مجوز ذخیره نشد.");
        if (!context.getSharedPreferences("archive_license", Context.MODE_PRIVATE)
                .edit().putString("token", token).commit()) throw new IOException("مجوز ذخیره نشد؛ دوباره تلاش کنید.");
    }

    static void activate(Context context, String code) throws Exception {
        JSONObject response = exchange("https://licensing.example/api/hs-licenses/hs-archive/activate/",
                new JSONObject().put("code", code.trim().toUpperCase(Locale.ROOT)).put("device", device(context)));
        save(context, response.getString("token"));
    }

    static void ready(Context context) throws Exception {
        JSONObject status = exchange(BASE + "ready/", null);
        // Missing keys throw JSONException. A mismatched package or SKU stops the purchase before
        // payment.
        if (!status.getBoolean("ready") || !context.getPackageName().equals(status.getString("package"))
                || !CommercialConfig.SKU.equals(status.getString("sku"))) {
            throw new IOException("تنظیمات خرید مایکت کامل نیست؛ پرداخت آغاز نشد.");
        }
    }

    static void activateMyket(Context context, String receipt, String signature) throws Exception {
        JSONObject response = exchange(BASE + "activate/", new JSONObject()
                .put("receipt", receipt).put("signature", signature).put("device", device(context)));
        save(context, response.getString("token"));
    }

    /**
     * Sends a POST when body is non-null and otherwise the default GET. The status is mapped to a
     * user message, and the body is returned as JSON.
     */
    static JSONObject exchange(String url, JSONObject body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            // Redirects are not followed, so any 3xx status falls through to the non-200 error.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] bytes = body.toString().getBytes("UTF-8");
                // A fixed length sends the body with a Content-Length instead of buffering or
                // chunking it.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            int status = connection.getResponseCode();
            // Any status other than 200 throws. 429, 409 and 403 get their own messages, and
            // everything else gets a generic "try again later" text.
            if (status != 200) throw new IOException(
                    status == 429 ? "تلاش‌ها زیاد است؛ کمی بعد دوباره امتحان کنید."
                    : status == 409 ? "لایسنس به گوشی دیگری متصل است؛ برای انتقال با پشتیبانی تماس بگیرید."
                    : status == 403 ? "مجوز یا خرید تأیید نشد؛ کد و وضعیت خرید را بررسی کنید."
                    : "سرویس فعال‌سازی فعلاً آماده نیست. اگر خرید کرده‌اید دوباره پرداخت نکنید؛ بعداً بازیابی را بزنید.");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                MainActivity.copy(input, output, 16 * 1024);
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }
}
