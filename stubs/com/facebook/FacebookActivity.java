/* Stand-in for the Facebook SDK's sign-in and share screen (stubs/). LoginManager and ShareDialog start it for a
 * result; the host hands that result back to CallbackManager.onActivityResult. The extras below are what the
 * screen is given and what its result carries. Leaving it (Back) gives RESULT_CANCELED, a cancel. */
package com.facebook;

import android.app.Activity;

public class FacebookActivity extends Activity {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String ACTION_SHARE = "com.facebook.SHARE";

    // asked: the read permissions of a login; the link of a share
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_CONTENT_URL = "content_url";
    public static final String EXTRA_CONTENT_TITLE = "content_title";
    public static final String EXTRA_CONTENT_DESCRIPTION = "content_description";
    public static final String EXTRA_IMAGE_URL = "image_url";

    // answered (with RESULT_OK): the signed-in user and token, the shared post, or an error
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_USER_NAME = "user_name";
    /** Seconds the token lives; without it the token does not expire. */
    public static final String EXTRA_EXPIRES_IN = "expires_in";
    public static final String EXTRA_POST_ID = "post_id";
    public static final String EXTRA_ERROR_MESSAGE = "error_message";
    /** With an error message: a share dialog's error code, which makes the error a FacebookDialogException. */
    public static final String EXTRA_ERROR_CODE = "error_code";
}
