/*
 * Turns the result of a Facebook link share into SDK feedback. On success it builds JSON holding
 * the shared url and, when a result is present, the post id, and passes it to the SDK's
 * fbShareLinkCallback. A cancel does nothing. An error becomes a toast: dialog errors with a known
 * code get a localized message, and any other error shows its localized text.
 */
package com.privirix.qcsdk.core;

import com.facebook.FacebookCallback;
import com.facebook.FacebookDialogException;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.privirix.qcsdk.abroad.R;

import org.json.JSONObject;

/**
 * 分享回调
 */
public class ShareCallback implements FacebookCallback<Sharer.Result> {

    /**
     * The link that was shared, echoed back to the SDK callback as "url".
     */
    public final String url;

    public ShareCallback(FacebookLogin facebookLogin, String url) {
        this.url = url;
    }

    @Override
    public void onSuccess(Sharer.Result result) {
        // 触发原生回调
        JSONObject json = new JSONObject();
        // A failure while filling the JSON is only printed; the callback is still invoked with
        // whatever fields were added.
        try {
            json.put("url", url);
            // With a null result the JSON carries only the url and no post_id.
            if (result != null) {
                json.put("post_id", result.getPostId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        SdkCallbackHolder.callback.fbShareLinkCallback(json);
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onError(FacebookException error) {
        String errorMsg;
        // Only dialog exceptions carry an error code; the WebViewClient.ERROR_* codes from -2 to -16
        // map to localized messages.
        if (error instanceof FacebookDialogException) {
            int errorCode = ((FacebookDialogException) error).getErrorCode();
            // Each listed code selects one localized string; for example, an error code of -8
            // gives a short toast reading "Share err(-8) " followed by the
            // qc_err_fb_share_time_out text.
            switch (errorCode) {
                case -2:
                    errorMsg = UiHelper.getString(R.string.qc_err_fb_share_host_lookup);
                    break;
                case -3:
                    errorMsg = UiHelper.getString(R.string.qc_err_fb_share_unsupport_auth_scheme);
                    break;
                case -4:
                    errorMsg = UiHelper.getString(R.string.qc_err_fb_share_auth_fail);
                    break;
                case -5:
                    errorMsg = UiHelper.getString(R.string.qc_err_fb_share_proxy_auth_fail);
                    break;
                case -6:
                    errorMsg = UiHelper.getString(R.string.qc_err_fb_share_conn_to_server_fail);
                    break;
                case -7:
                    errorMsg = UiHelper.getString(R.string.qc_err_fb_share_io_err);
                    break;
                case -8:
                    errorMsg = UiHelper.getString(R.string.qc_err_fb_share_time_out);
                    break;
                case -9:
                    errorMsg = UiHelper.getString(R.string.qc_err_fb_share_redirect_loop);
                    break;
                case -10:
                    errorMsg = UiHelper.getString(R.string.qc_err_fb_share_unsupport_url_scheme);
                    break;
                case -11:
                    errorMsg = UiHelper.getString(R.string.qc_err_fb_share_ssl_fail);
                    break;
                case -12:
                    errorMsg = UiHelper.getString(R.string.qc_err_fb_share_bad_url);
                    break;
                case -13:
                    errorMsg = UiHelper.getString(R.string.qc_err_fb_share_file_err);
                    break;
                case -14:
                    errorMsg = UiHelper.getString(R.string.qc_err_fb_share_file_not_found);
                    break;
                case -15:
                    errorMsg = UiHelper.getString(R.string.qc_err_fb_share_too_many_req);
                    break;
                case -16:
                    errorMsg = UiHelper.getString(R.string.qc_err_fb_share_unsafe_res);
                    break;
                // A code outside -2 to -16, such as -20, falls back to the exception's own
                // message, giving "Share err(-20) Unknown error: " followed by that message.
                default:
                    errorMsg = "Unknown error: " + error.getLocalizedMessage();
                    break;
            }
            UiHelper.showShortToast("Share err(" + errorCode + ") " + errorMsg);
        } else {
            // Errors that are not dialog exceptions have no code, so they get a long toast with
            // the raw message instead.
            UiHelper.showToast("Share err " + error.getLocalizedMessage(), true);
        }
    }

}
