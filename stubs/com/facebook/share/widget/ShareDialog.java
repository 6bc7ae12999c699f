/* Stand-in for the Facebook SDK's ShareDialog (stubs/): show starts FacebookActivity for a result with the link;
 * the result the host hands back becomes a Sharer.Result, a cancel, or an error (a FacebookDialogException when
 * it carries an error code). The stand-in shares links only. */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookDialogException;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private static final int DEFAULT_REQUEST_CODE = 0xFB02;

    private final Activity activity;
    private int requestCode = DEFAULT_REQUEST_CODE;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        registerCallback(callbackManager, callback, DEFAULT_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback,
                                 int requestCode) {
        this.requestCode = requestCode;
        callbackManager.registerCallback(requestCode, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String error = data.getStringExtra(FacebookActivity.EXTRA_ERROR_MESSAGE);
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else if (error == null) {
                    callback.onSuccess(new Sharer.Result(data.getStringExtra(FacebookActivity.EXTRA_POST_ID)));
                } else if (data.hasExtra(FacebookActivity.EXTRA_ERROR_CODE)) {
                    callback.onError(new FacebookDialogException(error,
                            data.getIntExtra(FacebookActivity.EXTRA_ERROR_CODE, 0)));
                } else {
                    callback.onError(new FacebookException(error));
                }
            }
        });
    }

    /**
     * Content goes to the share screen without validation here, and a null content URL goes as the
     * text "null"; the SDK's show validates the content first.
     */
    public void show(ShareLinkContent content) {
        Intent intent = new Intent(activity, FacebookActivity.class).setAction(FacebookActivity.ACTION_SHARE)
                .putExtra(FacebookActivity.EXTRA_CONTENT_URL, String.valueOf(content.getContentUrl()))
                .putExtra(FacebookActivity.EXTRA_CONTENT_TITLE, content.getContentTitle())
                .putExtra(FacebookActivity.EXTRA_CONTENT_DESCRIPTION, content.getContentDescription())
                .putExtra(FacebookActivity.EXTRA_IMAGE_URL, content.getImageUrl() == null ? null : content.getImageUrl().toString());
        activity.startActivityForResult(intent, requestCode);
    }
}
