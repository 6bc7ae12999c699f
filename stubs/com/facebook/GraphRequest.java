/* Stand-in for the Facebook SDK's GraphRequest (stubs/): the "me" request. It answers, later on the main thread,
 * from its token's user: "id" and, when the "fields" parameter asks for it, "name". A missing or expired token
 * gets no answer (null). */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * The SDK's executeAsync returns a GraphRequestAsyncTask; this one returns nothing.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me(), new GraphResponse());
            }
        });
    }

    private JSONObject me() {
        if (accessToken == null || accessToken.isExpired()) {
            return null;
        }
        List<String> fields = Arrays.asList(parameters.getString("fields", "id,name").split(","));
        JSONObject me = new JSONObject();
        try {
            me.put("id", accessToken.getUserId());
            if (fields.contains("name")) {
                me.put("name", accessToken.userName);
            }
        } catch (JSONException e) {
            return null;
        }
        return me;
    }
}
