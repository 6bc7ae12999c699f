/*
 * Does the work behind QCPlatform, mostly through static state in GlobalFlags, UiHelper, Session,
 * BillingManager, GoogleBilling, GoogleGamesHelper and FacebookLogin. init reads the login flags
 * from extra, builds the Google sign-in and Facebook clients, and restores saved and pending
 * orders from encrypted files into BillingManager. It then connects billing and verifies each
 * saved order again. Login and binding set GlobalFlags first and then go through Session.instance.
 * Google Games calls act only when GoogleGamesHelper reports a Games sign-in, and otherwise just
 * log a warning. A purchase posts a precharge request whose OrderCallback receives the activity
 * and a copy of the order.
 */
package com.privirix.qcsdk.abroad;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.facebook.CallbackManager;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.privirix.qcsdk.abroad.activity.AccountInfoActivity;
import com.privirix.qcsdk.core.AccountInfo;
import com.privirix.qcsdk.core.GlobalFlags;
import com.privirix.qcsdk.core.FacebookAccessTokenTracker;
import com.privirix.qcsdk.core.FacebookLogin;
import com.privirix.qcsdk.core.UiHelper;
import com.privirix.qcsdk.core.ShareCallback;
import com.privirix.qcsdk.core.OrderCallback;
import com.privirix.qcsdk.core.IntentResultListener;
import com.privirix.qcsdk.core.BillingManager;
import com.privirix.qcsdk.core.PendingIntentSuccessListener;
import com.privirix.qcsdk.core.LocalStorage;
import com.privirix.qcsdk.core.ResultIntentSuccessListener;
import com.privirix.qcsdk.core.CryptoUtil;
import com.privirix.qcsdk.core.GoogleGamesHelper;
import com.privirix.qcsdk.core.HttpClient;
import com.privirix.qcsdk.core.GoogleBilling;
import com.privirix.qcsdk.core.NoopTask;
import com.privirix.qcsdk.core.OwnedPurchasesQueryTask;
import com.privirix.qcsdk.core.SdkCallbackHolder;
import com.privirix.qcsdk.core.GoogleSignInHelper;
import com.privirix.qcsdk.core.Session;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QCPlatformEx {

    private static final QCPlatformEx ourInstance = new QCPlatformEx();

    public static QCPlatformEx getInstance() {
        return ourInstance;
    }

    private QCPlatformEx() {

    }

    public Activity getGameMainActivity() {
        return QCPlatform.gameMainActivity;
    }

    /**
     * Order matters: the application and callback are stored first because later steps read
     * UiHelper.application, and saved orders are loaded before the billing client connects and
     * before pending orders are verified.
     */
    public void init(Activity mainActivity, JSONObject extra, @NonNull QCSDKCallback callback) {

        // With extra null the flags keep their current values. With extra present, any missing key
        // resets its flag to the default: both logins shown and guestLogin 1.
        if(extra != null){
            GlobalFlags.showFacebookLogin = extra.optBoolean("login_facebook", true);
            GlobalFlags.showGoogleLogin = extra.optBoolean("login_google", true);
            GlobalFlags.guestLogin = extra.optInt("login_guest", 1);
        }

        UiHelper.application = mainActivity.getApplication();
        SdkCallbackHolder.callback = callback;

        Session session = Session.instance;

        // Google sign-in client
        GoogleSignInHelper signInHelper = GoogleSignInHelper.getInstance();
        // Stays null if the package lookup throws; the builder below then receives null for the ID
        // token request.
        String serverClientId = null;
        try {
            serverClientId = UiHelper.application.getPackageManager()
                    .getApplicationInfo(UiHelper.application.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .getString("GoogleClientServerID");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e("MetaData", e.getLocalizedMessage());
        }
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientId).requestEmail().requestProfile();
        // The Games scope is requested only when the "app_id" metadata exists;
        // isGoogleGameAvailable later checks for this same scope.
        if(UiHelper.getMetaData(UiHelper.application.getApplicationContext(), "app_id") != null){
            builder.requestScopes(Games.SCOPE_GAMES_LITE);
        }
        GoogleSignInOptions options = builder.build();
        signInHelper.signInClient = GoogleSignIn.getClient(UiHelper.application.getApplicationContext(), options);

        // Facebook login
        FacebookLogin facebookLogin = FacebookLogin.getInstance();
        // The guard keeps a repeated init from creating a second callback manager or registering
        // the login callback twice. fbShareLink also registers on this callbackManager.
        if(facebookLogin.callbackManager == null){
            facebookLogin.callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(facebookLogin.callbackManager, facebookLogin.loginCallback);
            facebookLogin.accessTokenTracker = new FacebookAccessTokenTracker(facebookLogin);
            facebookLogin.appEventsLogger = AppEventsLogger.newLogger(UiHelper.application.getApplicationContext());
        }

        // The stored account is restored before the order files are read and before billing
        // connects.
        session.account = session.loadAccount();

        // saved orders
        synchronized (BillingManager.class) {
            try {
                String path = BillingManager.getOrderDictPath();
                if(new File(path).exists()){
                    String json = CryptoUtil.aesDecrypt(LocalStorage.readTextFile(BillingManager.getOrderDictPath()), "ORDER_KEY_16BYTE");
                    JSONObject saved = new JSONObject(json);
                    Iterator<String> keys = saved.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        BillingManager.orders.put(key, saved.getJSONObject(key));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // pending orders
        synchronized (BillingManager.class) {
            // pendingPurchases is replaced with a new table on every init, whereas orders is
            // merged into; so a failed read here leaves it empty.
            BillingManager.pendingPurchases = new Hashtable<>();
            try {
                String path = BillingManager.getPendingDictPath();
                if(new File(path).exists()){
                    String json = CryptoUtil.aesDecrypt(LocalStorage.readTextFile(BillingManager.getPendingDictPath()), "ORDER_KEY_16BYTE");
                    JSONObject saved = new JSONObject(json);
                    Iterator<String> keys = saved.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        BillingManager.pendingPurchases.put(key, saved.getJSONObject(key));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Google billing client
        GoogleBilling billing = GoogleBilling.instance;
        BillingClient billingClient = billing.billingClient;
        // An existing client that is ready is kept. Otherwise a new client is built with this
        // billing object as its purchase listener, and a NoopTask is queued through runWhenReady.
        if(billingClient == null || !billingClient.isReady()){
            billing.billingClient = BillingClient.newBuilder(UiHelper.application.getApplicationContext())
                    .enablePendingPurchases().setListener(billing).build();
            billing.runWhenReady(new NoopTask(billing));
        }

        // Held under the same lock as the loads above, so the enumeration of orders runs only
        // after both blocks have finished filling the tables.
        synchronized (BillingManager.class) {
            Log.d("BillMgr", "verify pending orders");
            Enumeration<String> orderIds = BillingManager.orders.keys();
            while (orderIds.hasMoreElements()) {
                // Each saved order loaded from disk is verified again, with up to 3 retries.
                BillingManager.verifyPurchase(orderIds.nextElement(), 3);
            }
        }

        Log.i("QcPlat", "QCPlatform init over");
        Log.i("QcPlat", "Android" + Build.VERSION.SDK_INT + " " + System.getProperty("http.agent") + " SDK2.1.3-Slime ");
    }

    public void onStart() {
    }

    /**
     * Queries owned INAPP purchases once billing is ready, which picks up purchases completed
     * while the game was away.
     */
    public void onResume() {
        GoogleBilling billing = GoogleBilling.instance;
        billing.runWhenReady(new OwnedPurchasesQueryTask(billing, BillingClient.SkuType.INAPP));
    }

    public void onDestroy() {

    }

    /**
     * The billing connection is ended only if a client exists. accessTokenTracker is created in
     * init, so onExit expects init to have run first.
     */
    public void onExit() {
        BillingClient billingClient = GoogleBilling.instance.billingClient;
        if(billingClient != null){
            billingClient.endConnection();
        }
        FacebookLogin.getInstance().accessTokenTracker.stopTracking();
    }

    /**
     * login
     */
    public void login(Activity activity, JSONObject extra) {
        // Any mode other than exactly "legacy", including a missing one, gives normal mode.
        String mode = "normal";  // or legacy
        if(extra != null){
            mode = extra.optString("mode", "normal");
            // Unlike init, the has() checks leave a flag unchanged when its key is absent. For
            // example, extra {"login_google":false} changes only showGoogleLogin.
            if(extra.has("login_facebook")){
                GlobalFlags.showFacebookLogin = extra.optBoolean("login_facebook", true);
            }
            if(extra.has("login_google")){
                GlobalFlags.showGoogleLogin = extra.optBoolean("login_google", true);
            }
            if(extra.has("login_guest")){
                GlobalFlags.guestLogin = extra.optInt("login_guest", 1);
            }
        }
        GlobalFlags.legacyLoginMode = mode.equals("legacy");

        // Starts with type None, as opposed to legacyBindAccount, which passes a concrete type.
        Session.instance.loginWithType(activity, AccountInfo.AccountType.None);
    }

    /**
     * 弹出用户中心
     * */
    public void showUserCenter(Activity activity) {
        UiHelper.startActivity(activity, AccountInfoActivity.class);
    }

    /**
     * 绑定游客
     */
    public void bindAccount(Activity activity) {
        // Cleared so a flag left set by an earlier legacyBindAccount does not carry into this
        // prompt.
        GlobalFlags.legacyBinding = false;
        Session.instance.promptBindAccount(activity);
    }

    /**
     * logout
     */
    public void logout() {
        Session.instance.logout();
    }

    public void legacyBindAccount(Activity activity, String accoutType) {
        AccountInfo.AccountType type = AccountInfo.fromName(accoutType);
        // Only Facebook and Google continue; any other result of fromName returns without changing
        // legacyBinding.
        if(type != AccountInfo.AccountType.Facebook && type != AccountInfo.AccountType.Google){
            return;
        }

        GlobalFlags.legacyBinding = true;
        Session.instance.loginWithType(activity, type);
    }

    /**
     * Empties the LoginCache preferences and then explicitly nulls the saved guest account and
     * password.
     */
    public void debugClearData() {
        LocalStorage.replacePrefs("com.privirix.qcabroadsdk.LoginCache", null, null);
        LocalStorage.putPref("com.privirix.qcabroadsdk.LoginCache", "guest_acct", null);
        LocalStorage.putPref("com.privirix.qcabroadsdk.LoginCache", "guest_password", null);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        // Both handlers receive every result, Facebook first and then Google sign-in.
        FacebookLogin.getInstance().onActivityResult(requestCode, resultCode, data);
        GoogleSignInHelper.getInstance().onActivityResult(activity, requestCode, resultCode, data);

    }

    public AppEventsLogger getFbEventLogger() {
        return FacebookLogin.getInstance().appEventsLogger;
    }

    /* ******************* google play service ******************* */

    public boolean isGoogleGameAvailable() {
        // Returns false when there is no last signed-in account or it has expired. Otherwise it
        // returns whether that account holds the Games lite scope requested in init.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(UiHelper.application.getApplicationContext());
        boolean available = false;
        if(account == null || account.isExpired()){
            Log.d("GGame", "Google account not login");
        } else {
            available = GoogleSignIn.hasPermissions(
                    GoogleSignIn.getLastSignedInAccount(UiHelper.application.getApplicationContext()),
                    Games.SCOPE_GAMES_LITE);
        }
        return available;
    }

    public void showGoogleLeaderBoard(Activity activity, String lb_id) {
        GoogleGamesHelper games = GoogleGamesHelper.instance;
        // A non-null lb_id opens that single board through PendingIntentSuccessListener; null
        // opens the list of all boards through ResultIntentSuccessListener.
        if(lb_id != null){
            if(games.leaderboardsClient != null && games.isSignedInWithGames()){
                games.leaderboardsClient.getLeaderboardIntent(lb_id)
                        .addOnSuccessListener(new PendingIntentSuccessListener(games, activity));
            } else {
                Log.w("GGame", "unavailable, please check login type");
            }
        } else {
            if(games.leaderboardsClient != null && games.isSignedInWithGames()){
                games.leaderboardsClient.getAllLeaderboardsIntent()
                        .addOnSuccessListener(new ResultIntentSuccessListener(games, activity));
            } else {
                Log.w("GGame", "unavailable, please check login type");
            }
        }
    }

    public void submitGoogleLeaderBoardScore(String lb_id, long score) {
        GoogleGamesHelper games = GoogleGamesHelper.instance;
        // Unlike showGoogleLeaderBoard, there is no null check on lb_id; it is passed straight to
        // submitScore.
        if(games.leaderboardsClient != null && games.isSignedInWithGames()){
            games.leaderboardsClient.submitScore(lb_id, score);
        } else {
            Log.w("GGame", "unavailable, please check login type");
        }
    }

    public void showGoogleAchievements(Activity activity) {
        GoogleGamesHelper games = GoogleGamesHelper.instance;
        // The same guard is used by every achievement method: a client must exist and
        // isSignedInWithGames must hold.
        if(games.achievementsClient != null && games.isSignedInWithGames()){
            Log.d("GGame", "display achievements");
            games.achievementsClient.getAchievementsIntent()
                    .addOnSuccessListener(new IntentResultListener(games, activity));
        } else {
            Log.w("GGame", "unavailable, please check login type");
        }
    }

    public void unlockGoogleAchievement(String ach_id) {
        GoogleGamesHelper games = GoogleGamesHelper.instance;
        if(games.achievementsClient != null && games.isSignedInWithGames()){
            games.achievementsClient.unlock(ach_id);
        } else {
            Log.w("GGame", "unavailable, please check login type");
        }
    }

    public void unlockGoogleAchievement(String ach_id, int nsteps) {
        GoogleGamesHelper games = GoogleGamesHelper.instance;
        if(games.achievementsClient != null && games.isSignedInWithGames()){
            games.achievementsClient.increment(ach_id, nsteps);
        } else {
            Log.w("GGame", "unavailable, please check login type");
        }
    }

    public void revealGoogleAchievement(String ach_id) {
        GoogleGamesHelper games = GoogleGamesHelper.instance;
        if(games.achievementsClient != null && games.isSignedInWithGames()){
            games.achievementsClient.reveal(ach_id);
        } else {
            Log.w("GGame", "unavailable, please check login type");
        }
    }

    /* ******************* google iab ******************* */

    public void iabQuerySkuDetailsAsync(JSONObject bundle) {
        // Both keys are required. A missing "sku_type" or "sku_list" throws JSONException, which
        // is printed, and nothing is loaded.
        try {
            String skuType = bundle.getString("sku_type");
            JSONArray skuList = bundle.getJSONArray("sku_list");
            if(skuList != null){
                GoogleBilling.instance.loadSkuList(skuList, skuType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void iabPurchase(Activity activity, JSONObject bundle) {
        JSONObject order;
        try {
            // Rebuilding from toString yields an independent object, so later changes to the
            // caller's bundle do not reach the order handed to OrderCallback.
            order = new JSONObject(bundle.toString());
        } catch (JSONException e) {
            UiHelper.showDialog(UiHelper.getString(R.string.qc_err_giab_parameter_illegal), 0, activity);
            return;
        }
        Session session = Session.instance;
        // Without a login only a toast is shown; no request is sent and no callback fires.
        if(session.getLoginType() == AccountInfo.AccountType.None){
            UiHelper.showShortToast(R.string.qc_msg_need_login);
        } else {
            Log.d("BillMgr", "purchase");
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Accept-Language", UiHelper.getLocaleCode());
            headers.put("Authorization", "Bearer " + session.getAccessToken());
            HashMap<String, Object> params = new HashMap<>();
            try {
                // Renames bundle keys to request fields: sku becomes product_id, order_id becomes
                // trade_no, cny_cent becomes cny_price, and channel is fixed to google. Every key
                // is required; for example, a bundle missing "extra" throws here, shows the
                // parameter dialog and sends nothing.
                params.put("game_id", UiHelper.getAppId());
                params.put("server_id", order.getInt("server_id"));
                params.put("product_id", order.getString("sku"));
                params.put("channel", "google");
                params.put("trade_no", order.getString("order_id"));
                params.put("price", order.getInt("price"));
                params.put("currency", order.getString("currency_code"));
                params.put("cny_price", order.getInt("cny_cent"));
                params.put("notify_url", order.getString("notify_url"));
                params.put("extra", order.getString("extra"));
            } catch (JSONException e) {
                e.printStackTrace();
                UiHelper.showDialog(UiHelper.getString(R.string.qc_err_giab_parameter_illegal), 0, activity);
                return;
            }
            // The overlay is shown right before the request is posted; OrderCallback gets the
            // activity and the copied order for the response.
            UiHelper.showTopOverlay();
            HttpClient.post("https://sdk.example/pay/precharge", headers, params, new OrderCallback(activity, order));
        }
    }

    public void iabPurchaseUpdate() {
        GoogleBilling billing = GoogleBilling.instance;
        // The same owned-purchase query that onResume runs.
        billing.runWhenReady(new OwnedPurchasesQueryTask(billing, BillingClient.SkuType.INAPP));
    }

    public void iabConsume(JSONObject bundle) {
        JSONObject order;
        try {
            // The bundle is copied before it goes to BillingManager.consume; if the copy fails,
            // the error is printed and nothing is consumed.
            order = new JSONObject(bundle.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        BillingManager.consume(order);
    }

    public void fbShareLink(Activity activity, String link) {
        FacebookLogin facebookLogin = FacebookLogin.getInstance();
        // When the dialog cannot be shown the method returns silently, and ShareCallback is never
        // created, so no share callback follows.
        if(ShareDialog.canShow(ShareLinkContent.class)){
            ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(link)).build();
            ShareDialog dialog = new ShareDialog(activity);
            ShareCallback shareCallback = new ShareCallback(facebookLogin, link);
            // Registered on the shared callbackManager, so the result reaches ShareCallback only
            // if onActivityResult is forwarded from the activity.
            dialog.registerCallback(facebookLogin.callbackManager, shareCallback, 33);
            dialog.show(content);
        }
    }

}
