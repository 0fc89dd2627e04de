/*
 * Registers this device for push delivery. In an AsyncTask, doInBackground posts a UTF-8 form to
 * the URL stored under registrationPath in the bundled Parameters.plist. The form carries the
 * Firebase token, the fixed os value and five values from the default SharedPreferences. The
 * result is true only for an HTTP 200 reply; an IOException or any other status gives false.
 * onPostExecute, on the main thread, then sets FCMregistered to true, while a failed attempt
 * leaves the flag as it was, so the call can be repeated.
 */
package jp.selmetia.app.Selmetia0179.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * プッシュ通知の登録
 * トークンと配信条件(属性・カテゴリー・地域・誕生日)をサーバーに送る
 */
public class FcmIntentService {

    public void updateRegistration(final Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                HttpClient httpClient = new DefaultHttpClient();
                HttpParams httpParameters = httpClient.getParams();
                // 120000 ms is two minutes, for both connecting and waiting on data.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 120000);
                HttpConnectionParams.setSoTimeout(httpParameters, 120000);

                try {
                    HashMap<String, String> parameters = (HashMap<String, String>) new PlistParser().parse(context.getAssets().open("plist/Parameters.plist"));

                    ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
                    pairs.add(new BasicNameValuePair("token", FirebaseInstanceId.getInstance().getToken()));
                    pairs.add(new BasicNameValuePair("os", "android"));
                    // A missing preference is sent as an empty string, so every request carries
                    // all five keys.
                    for (String key : new String[]{"attribute", "category", "areaID", "birthday0", "birthday"}) {
                        pairs.add(new BasicNameValuePair(key, sp.getString(key, "")));
                    }

                    HttpPost httpPost = new HttpPost(parameters.get("registrationPath"));
                    httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
                    HttpResponse response = httpClient.execute(httpPost);
                    // Any status other than 200 counts as not registered.
                    return response.getStatusLine().getStatusCode() == 200;

                } catch (IOException e) {
                } finally {
                    // Runs on every path, success included, to release the client's connections.
                    httpClient.getConnectionManager().shutdown();
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean registered) {
                // Only success writes the flag; nothing here resets it to false.
                if (registered) {
                    sp.edit().putBoolean("FCMregistered", true).apply();
                }
            }
        }.execute();
    }
}
