/*
 * Sends a form-encoded HTTP POST off the main thread and hands the response body back to whoever
 * started it. The constructor used picks the owner, which may be a Fragment, an Activity or any
 * other object, and sets whether a waiting dialog is shown. onPreExecute shows the dialog in the
 * owner's window, and doInBackground posts each key/value pair to the first URL argument.
 * onPostExecute then casts the owner to JSONResponseListener, passes it the body and dismisses the
 * dialog. When the request fails, the owner gets no callback.
 */
package com.brivivia.util;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;

import com.brivivia.dialogs.DialogAlert;
import com.brivivia.models.ModelCommunication;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ConnectionTask extends AsyncTask<String, String, Object> {
    /**
     * When true, onPreExecute shows a waiting dialog that onPostExecute dismisses.
     */
    Boolean waitingDialog = true;
    DialogAlert dialogWaiting;
    /**
     * Only one of context, f and syncData is set, by whichever constructor was used; it decides
     * where the dialog appears and who gets the result.
     */
    private Activity context = null;
    Fragment f = null;
    List<ModelCommunication> values;
    private Object syncData = null;

    public ConnectionTask(Activity context, List<ModelCommunication> values, Boolean loader) {
        super();
        this.context = context;
        this.values = values;
        this.waitingDialog = loader;
    }

    public ConnectionTask(Fragment f, List<ModelCommunication> values, Boolean loader) {
        super();
        this.values = values;
        this.f = f;
        this.waitingDialog = loader;
    }

    /**
     * For owners without a window: neither f nor context is set, so onPreExecute has nowhere to
     * build a dialog.
     */
    public ConnectionTask(Object syncData, List<ModelCommunication> values, Boolean loader) {
        super();
        this.syncData = syncData;
        this.values = values;
        this.waitingDialog = loader;
    }

    // posts the values as form data to the given URL and returns the response body, or null on failure
    @Override
    protected Object doInBackground(String... urlLink) {
        // Stays null if building, sending or reading the request throws. The exception is dropped,
        // and onPostExecute then calls no listener.
        String response = null;
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(urlLink[0]);
        try {
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
            // Each ModelCommunication becomes one form field in list order; repeated keys are sent
            // as repeated fields.
            for (int i = 0; i < values.size(); i++) {
                nameValuePairs.add(new BasicNameValuePair(values.get(i).getKey(), values.get(i).getValue()));
            }

            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse execute = client.execute(post);
            response = EntityUtils.toString(execute.getEntity());
        } catch (Exception e) {

        }
        return response;
    }

    @Override
    protected void onProgressUpdate(String... values) {

        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        try {
            // A Fragment owner is checked first, then the Activity, then syncData. The owner must
            // implement JSONResponseListener, or the cast throws and the catch below prints it.
            // The callback runs before the dialog is dismissed.
            if(this.f!=null && result != null) {
                ((JSONResponseListener) f).OnJSONResponse(result);
            } else if(result != null && context != null){
                ((JSONResponseListener) context).OnJSONResponse(result);
            } else if(syncData != null && result != null) {
                ((JSONResponseListener) syncData).OnJSONResponse(result);
            }

            if(dialogWaiting != null) {
                dialogWaiting.dismiss();
                dialogWaiting.hide();
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    @Override
    protected void onPreExecute() {
        try {
            if (waitingDialog) {
                if (f != null) {
                    dialogWaiting = new DialogAlert(
                            f.getActivity(), "Please wait! We are fetching information");
                } else if (context != null) {
                    dialogWaiting = new DialogAlert(
                            context, "Please wait! We are fetching information");
                }
                dialogWaiting.getWindow().setBackgroundDrawable(new ColorDrawable(
                        Color.TRANSPARENT));
                dialogWaiting.show();
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Implemented by owners to receive the response body. It arrives as an Object holding the
     * String read in doInBackground, and the listener is called only when that body is not null.
     */
    public interface JSONResponseListener{
        public void OnJSONResponse(Object response);
    }
}
