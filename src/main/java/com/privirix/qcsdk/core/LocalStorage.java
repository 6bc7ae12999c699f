/*
 * Keeps SDK data on the device and requests verification codes. The preference helpers hash each
 * key with MD5 and AES-encrypt each value before writing to a private SharedPreferences file, and
 * readPref decrypts the value again. readTextFile and writeTextFile move whole text files, such as
 * the billing tables. sendCaptcha picks the email or SMS endpoint and builds headers and body for
 * the scene. After a good reply it starts a resend countdown on the main thread.
 */
package com.privirix.qcsdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.privirix.qcsdk.abroad.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONObject;

public final class LocalStorage {
    public enum CaptchaScene {
        BindAccountInfo,
        ChangePassword,
    }

    public enum CaptchaMethod {
        SMS,
        Email,
    }

    /**
     * Looks up the MD5 hex of key, so the key must be hashed the same way on write, as putPref and
     * replacePrefs do. A missing key or a decryption error returns null.
     */
    public static String readPref(String prefName, String key) {
        key = CryptoUtil.md5Hex(key);
        Context context = UiHelper.application.getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        try {
            String encryptStr = sharedPref.getString(key, null);
            if (encryptStr != null) {
                return CryptoUtil.aesDecrypt(encryptStr, "PREFS_KEY_16BYTE");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces the whole preference file with the given pairs. The keys and values arrays are
     * changed in place: each non-null value is encrypted and its key hashed. values needs at least
     * keys.length entries; otherwise the exception is caught before apply, and nothing is stored,
     * though earlier array slots may already be overwritten.
     */
    public static void replacePrefs(String prefName, String[] keys, String[] values) {
        try {
            if (keys != null) {
                for (int i = 0; i < keys.length; ++i) {
                    if (values[i] != null) {
                        keys[i] = CryptoUtil.md5Hex(keys[i]);
                        values[i] = CryptoUtil.aesEncrypt(values[i], "PREFS_KEY_16BYTE");
                    }
                }
            }
            Context context = UiHelper.application.getApplicationContext();
            SharedPreferences sharedPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // clear sits in the same editor as the puts, and Android applies it before them, so
            // apply commits a full replacement in one step.
            editor.clear();
            if (keys != null) {
                for (int i = 0; i < keys.length; ++i) {
                    if (values[i] == null)
                        editor.remove(keys[i]);
                    else
                        editor.putString(keys[i], values[i]);
                }
            }
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null value removes the hashed key. If encryption fails, the method returns before apply
     * and the stored value stays as it was.
     */
    public static void putPref(String prefName, String key, String value) {
        key = CryptoUtil.md5Hex(key);
        Context context = UiHelper.application.getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        if (value == null) {
            editor.remove(key);
        }
        else {
            try {
                String encryptStr = CryptoUtil.aesEncrypt(value, "PREFS_KEY_16BYTE");
                editor.putString(key, encryptStr);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        editor.apply();
    }

    /**
     * Lines are joined without their line breaks, so a file of several lines comes back as a
     * single string. A missing or unreadable file returns null, never partial text.
     */
    public static String readTextFile(String filePath) {
        String resultStr = null;
        BufferedReader reader = null;
        StringBuffer sb;
        try {
            FileInputStream input = new FileInputStream(filePath);
            reader = new BufferedReader(new InputStreamReader(input));
            sb = new StringBuffer();
            String tempStr = null;
            while ((tempStr = reader.readLine()) != null){
                sb.append(tempStr);
            }
            resultStr = sb.toString();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (reader != null)
                    reader.close();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        return resultStr;
    }

    /**
     * Creates the parent directories and the file if needed, then truncates it and writes the
     * content in the default charset. Errors are only printed, so a caller can't tell whether the
     * write succeeded.
     */
    public static void writeTextFile(String filePath, String fileContent) {
        Writer fileWriter = null;
        try {
            File file=new File(filePath);
            if(!file.getParentFile().exists()){
                file.getParentFile().mkdirs();
            }
            if(!file.exists()){
                file.createNewFile();
            }
            FileOutputStream output = new FileOutputStream(file);
            fileWriter = new OutputStreamWriter(output);
            fileWriter.write(fileContent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (fileWriter != null)
                    fileWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For BindAccountInfo, params must hold jwt plus email or phone to match method; for
     * ChangePassword, it must hold account.
     */
    public static void sendCaptcha(CaptchaScene scene, CaptchaMethod method, HashMap<String, String> params, final String timerText, final TaskCallback callback) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept-Language", UiHelper.getLocaleCode());
        String url = null;
        HashMap<String, Object> postParams = new HashMap<>();
        switch (method) {
            case Email:
                url = "https://api.example/email";
                break;

            case SMS:
                url = "https://api.example/sms";
                break;

            default:
                Log.e("CAPTCHA", "Unknown method");
                return;
        }
        // BindAccountInfo authenticates with the caller's jwt and sends the address that matches
        // method. ChangePassword sends only the account, with no Authorization header.
        switch (scene) {
            case BindAccountInfo:
                headers.put("Authorization", "Bearer " + params.get("jwt"));
                postParams.put("channel", "bind");
                switch (method) {
                    case Email:
                        postParams.put("email", params.get("email"));
                        break;
                    case SMS:
                        postParams.put("phone", params.get("phone"));
                        break;
                }
                break;

            case ChangePassword:
                postParams.put("account", params.get("account"));
                postParams.put("channel", "password");
                break;
        }

        UiHelper.showTopOverlay();
        HttpClient.post(url, headers, postParams, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(HttpClient.HttpResponse response) {
                UiHelper.dismissTopOverlay();
                // response is used without a null check here.
                if (response.code != HttpURLConnection.HTTP_OK) {
                    // Server respond error
                    UiHelper.showAlert(UiHelper.getString(R.string.qc_err_send_CAPTCHA_code_failed) + response.code);
                    return;
                }

                // If parseResponse returns null, the handling ends with no countdown and no
                // callback.
                JSONObject respJson = HttpClient.parseResponse(response.body, null);
                if (respJson == null) {
                    return;
                }

                // Email resend uses a count of 60 and SMS 120. CountdownTask gets
                // ResendButtonController's matching control and timerText.
                switch (method) {
                    case Email:
                        UiHelper.runOnMainThread(new CountdownTask(ResendButtonController.email, 60, timerText));
                        break;
                    case SMS:
                        UiHelper.runOnMainThread(new CountdownTask(ResendButtonController.sms, 120, timerText));
                        break;
                }
                // callback runs only after a 200 reply that parseResponse accepts.
                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void onError(String reason) {
                // A network error only shows a timeout alert on the main thread; callback is not
                // called.
                UiHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        UiHelper.showAlert(UiHelper.getString(R.string.qc_err_connection_timeout));
                    }
                });
            }
        });
    }
}
