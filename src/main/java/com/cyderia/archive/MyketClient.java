/*
 * Runs a one-time purchase or restore of a single lifetime product through the store's bound
 * in-app billing service (API version 3), reporting progress to the activity as status text.
 * request binds the service when needed, and begin then runs either from request or from
 * onServiceConnected. On a worker thread, begin first scans owned purchases to restore an existing
 * one; only for the "buy" action does it fetch the price and show a confirmation dialog. checkout
 * launches the store's buy intent, the activity's result comes back through result, and confirm
 * stores and activates the receipt. The busy flag keeps flows from overlapping, and closed
 * silences UI callbacks after close.
 */
package com.cyderia.archive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

final class MyketClient {
    /**
     * The only product id bought or restored; owned receipts for other ids are skipped, and
     * confirm rejects them.
     */
    static final String SKU = "hs_archive_lifetime";
    /**
     * Request code given to startIntentSenderForResult, so the purchase outcome reaches the
     * activity's onActivityResult under this code.
     */
    static final int REQUEST = 830;
    final MainActivity activity;
    /**
     * Null until connected; bound says whether bindService succeeded, so binding is not repeated
     * and unbinding happens at most once.
     */
    IInAppBillingService service;
    boolean bound, busy, closed;
    /**
     * Remembers the requested action so onServiceConnected can start it once the deferred
     * connection arrives.
     */
    String action = "";
    MyketClient(MainActivity activity){this.activity=activity;}

    final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IInAppBillingService.Stub.asInterface(binder);
            begin(action);
        }

        public void onServiceDisconnected(ComponentName name) {
            // bound stays set, so the next request skips bindService and relies on the system
            // reconnecting or on the timeout.
            service = null;
            busy = false;
            state("ارتباط با مایکت قطع شد؛ دوباره تلاش کنید.");
        }
    };

    /**
     * Posts to the UI thread because worker threads call this; messages are dropped once closed or
     * finishing.
     */
    void state(String message) {
        activity.runOnUiThread(() -> {
            if (!closed && !activity.isFinishing()) activity.billingState(message);
        });
    }

    /**
     * Ignored while a flow is running; an already connected service starts at once, otherwise
     * begin waits for onServiceConnected.
     */
    void request(String nextAction) {
        if (closed || busy) return;
        action = nextAction;
        if (service != null) {
            begin(action);
            return;
        }
        busy = true;
        state("در حال اتصال به مایکت…");
        try {
            Intent intent = new Intent("ir.mservices.market.InAppBillingService.BIND").setPackage("ir.mservices.market");
            // bindService returns false when no app handles the intent, which leads to the install
            // message below.
            if (!bound) bound = activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                busy = false;
                state("مایکت را نصب یا به‌روز کنید و وارد حساب خود شوید.");
                return;
            }
            // Give up if the billing service does not connect in time.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (service == null && busy) {
                    busy = false;
                    if (bound) {
                        try { activity.unbindService(connection); } catch (Exception ignored) {}
                        bound = false;
                    }
                    state("اتصال برقرار نشد؛ دوباره تلاش کنید.");
                }
            }, 12000);
        } catch (Exception e) {
            busy = false;
            state("اتصال به مایکت ممکن نشد.");
        }
    }

    /**
     * A null bundle gives -1, a missing RESPONSE_CODE counts as 0 (success), and a non-number
     * gives -1; an Integer 7 gives 7.
     */
    int code(Bundle result) {
        if (result == null) return -1;
        Object value = result.get("RESPONSE_CODE");
        if (value == null) return 0;
        return value instanceof Number ? ((Number) value).intValue() : -1;
    }

    /**
     * busy is set before the thread starts so a second request is refused; the billing calls
     * block, so they run off the main thread.
     */
    void begin(String nextAction) {
        busy = true;
        new Thread(() -> {
            try {
                ArchiveLicense.ready(activity);
                // A non-zero reply, or a lost connection, ends the flow through the catch below
                // with its message.
                if (service == null || service.isBillingSupported(3, activity.getPackageName(), "inapp") != 0)
                    throw new Exception("پرداخت مایکت در دسترس نیست.");
                String token = null;
                Set<String> tokens = new HashSet<>();
                // Page through owned purchases; an existing one is confirmed instead of buying again.
                for (int pages = 0; pages < 20; pages++) {
                    Bundle owned = service.getPurchases(3, activity.getPackageName(), "inapp", token);
                    if (code(owned) != 0) throw new Exception("خریدهای قبلی بررسی نشدند؛ پرداخت آغاز نشد.");
                    ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    if (purchases != null) {
                        // Purchases and signatures pair index by index, so the lists must match in
                        // length.
                        if (signatures == null || signatures.size() != purchases.size()) throw new Exception("پاسخ خرید معتبر نیست.");
                        for (int i = 0; i < purchases.size(); i++) {
                            JSONObject receipt = new JSONObject(purchases.get(i));
                            if (SKU.equals(receipt.optString("productId"))) {
                                // Restores the found purchase on this worker thread; returning
                                // here skips any new purchase.
                                confirm(purchases.get(i), signatures.get(i));
                                return;
                            }
                        }
                    }
                    token = owned.getString("INAPP_CONTINUATION_TOKEN");
                    if (token == null || token.isEmpty()) break;
                    if (!tokens.add(token) || pages == 19) throw new Exception("فهرست خرید کامل دریافت نشد؛ دوباره تلاش کنید.");
                }
                // For any action but "buy", the scan was the whole job, so busy is cleared here.
                if (!"buy".equals(nextAction)) {
                    busy = false;
                    state("خرید قبلی برای این حساب پیدا نشد.");
                    return;
                }
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Arrays.asList(SKU)));
                Bundle products = service.getSkuDetails(3, activity.getPackageName(), "inapp", query);
                if (code(products) != 0) throw new Exception("محصول مایکت در دسترس نیست.");
                ArrayList<String> details = products.getStringArrayList("DETAILS_LIST");
                JSONObject product = null;
                // If several entries match, the last one wins.
                if (details != null) for (String item : details) {
                    JSONObject json = new JSONObject(item);
                    if (SKU.equals(json.optString("productId"))) product = json;
                }
                if (product == null || product.optString("price").isEmpty()) throw new Exception("محصول یا قیمت مایکت تعریف نشده است.");
                String price = product.getString("price");
                // If the activity is gone, only busy is cleared; Cancel and a back dismissal clear
                // busy, and Continue keeps it set for checkout.
                activity.runOnUiThread(() -> {
                    if (closed || activity.isFinishing()) {
                        busy = false;
                        return;
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle("خرید دائمی بایگانی اسناد HS")
                            .setMessage("برداشتن محدودیت افزودن صفحه با پرداخت یک‌باره.\nقیمت فعلی مایکت: " + price + "\nمجوز برای یک گوشی است؛ انتقال با پشتیبانی انجام می‌شود.")
                            .setNegativeButton("انصراف", (d, w) -> { busy = false; state("خرید لغو شد."); })
                            .setOnCancelListener(d -> busy = false)
                            .setPositiveButton("ادامه در مایکت", (d, w) -> checkout()).show();
                });
            } catch (Exception e) {
                busy = false;
                state(e.getMessage() == null ? "ارتباط برقرار نشد؛ دوباره تلاش کنید." : e.getMessage());
            }
        }).start();
    }

    void checkout() {
        new Thread(() -> {
            try {
                ArchiveLicense.ready(activity);
                // The payload joins a fixed prefix, the device id and a random UUID, so each
                // attempt carries a distinct value.
                String developerPayload = "hsa1:" + ArchiveLicense.device(activity) + ":" + UUID.randomUUID();
                Bundle buy = service.getBuyIntent(3, activity.getPackageName(), SKU, "inapp", developerPayload);
                if (code(buy) != 0) throw new Exception("پرداخت آغاز نشد؛ اگر قبلاً خریده‌اید بازیابی خرید را بزنید.");
                PendingIntent pending = buy.getParcelable("BUY_INTENT");
                if (pending == null) throw new Exception("پاسخ پرداخت ناقص است.");
                activity.runOnUiThread(() -> {
                    try {
                        // On success busy stays true until result receives the activity outcome.
                        activity.startIntentSenderForResult(pending.getIntentSender(), REQUEST, new Intent(), 0, 0, 0);
                    } catch (Exception e) {
                        busy = false;
                        state("شروع پرداخت ممکن نشد.");
                    }
                });
            } catch (Exception e) {
                busy = false;
                state(e.getMessage() == null ? "پرداخت آغاز نشد." : e.getMessage());
            }
        }).start();
    }

    /**
     * Any non-OK result or missing data ends the flow; a complete receipt sets busy again and
     * confirms on a new thread.
     */
    void result(int code, Intent data) {
        busy = false;
        if (code != Activity.RESULT_OK || data == null) {
            state("پرداخت کامل نشد؛ اگر مبلغ کسر شده بازیابی خرید را بزنید.");
            return;
        }
        final String receipt = data.getStringExtra("INAPP_PURCHASE_DATA");
        final String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (receipt == null || signature == null) {
            state("رسید دریافت نشد؛ بازیابی خرید را بزنید.");
            return;
        }
        busy = true;
        new Thread(() -> confirm(receipt, signature)).start();
    }

    /**
     * Runs on worker threads from begin or result; getString or getInt throw on missing fields,
     * which lands in the catch below.
     */
    void confirm(String receipt, String signature) {
        try {
            JSONObject json = new JSONObject(receipt);
            // purchaseState must be 0, and the package must be this app.
            if (!SKU.equals(json.getString("productId")) || !activity.getPackageName().equals(json.getString("packageName")) || json.getInt("purchaseState") != 0)
                throw new Exception("رسید معتبر نیست.");
            // Keep the receipt until activation succeeds so it can be retried.
            if (!activity.getSharedPreferences("archive_pending", Context.MODE_PRIVATE).edit().putString("receipt", receipt).putString("signature", signature).commit())
                throw new Exception("ذخیره رسید ممکن نشد؛ خرید مجدد نکنید.");
            state("در حال تأیید خرید و دریافت مجوز…");
            ArchiveLicense.activateMyket(activity, receipt, signature);
            // Cleared only after activation returns without throwing.
            activity.getSharedPreferences("archive_pending", Context.MODE_PRIVATE).edit().clear().commit();
            busy = false;
            activity.runOnUiThread(() -> {
                if (!closed && !activity.isFinishing()) activity.activationCompleted();
            });
        } catch (Exception e) {
            // A failed activation leaves any saved receipt in place for a later retry.
            busy = false;
            state(e.getMessage() == null ? "فعال‌سازی انجام نشد؛ دوباره خرید نکنید، بازیابی را بزنید." : e.getMessage());
        }
    }

    /**
     * Running worker threads continue, but closed makes state and the completion callback drop
     * their UI updates.
     */
    void close() {
        closed = true;
        if (bound) {
            try {
                activity.unbindService(connection);
            } catch (Exception ignored) {}
            bound = false;
        }
    }
}
