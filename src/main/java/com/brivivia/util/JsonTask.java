/*
 * Posts one JSON object to a URL off the UI thread and hands the response body to the fragment
 * that started the task, which must implement JSONResponseListener.
 */
package com.brivivia.util;

import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class JsonTask extends AsyncTask<String, String, Object> {
    Fragment f;
    JSONObject jsonObject;

    public JsonTask(Fragment f, JSONObject jsonObject) {
        super();
        this.f = f;
        this.jsonObject = jsonObject;
    }

    // posts the JSON object to the given URL and returns the response body, or null on failure
    @Override
    protected Object doInBackground(String... urlLink) {
        String response = null;
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(urlLink[0]);
        try {
            // The body is encoded as UTF-8 and labelled application/json; only urlLink[0] is used.
            StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
            entity.setContentType("application/json");
            post.setEntity(entity);
            HttpResponse execute = client.execute(post);
            // EntityUtils reads the whole body as a string, using the response's charset or
            // ISO-8859-1 when none is declared; any exception leaves response null.
            response = EntityUtils.toString(execute.getEntity());
        } catch (Exception e) {

        }
        return response;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        try {
            // A null result, from any failure, never reaches the fragment; a fragment that is not
            // a JSONResponseListener throws ClassCastException, which the catch below prints,
            // along with anything the listener itself throws.
            if (f != null && result != null) {
                ((JSONResponseListener) f).onJSONResponseListener(result);
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    public interface JSONResponseListener {
        public void onJSONResponseListener(Object response);
    }
}
