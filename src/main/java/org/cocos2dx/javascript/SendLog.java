/*
 * Posts an error report as JSON to a fixed endpoint on a background thread. A caller creates an
 * instance and calls the SendLog method, which stores the player number, product id, transaction
 * id and message in fields and starts the AsyncTask. doInBackground passes those fields to
 * sendPost, which builds the body, writes it and reads the reply. The reply is then discarded,
 * since onPostExecute does nothing.
 */
package org.cocos2dx.javascript;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class SendLog extends AsyncTask<Void, Void, String> {

    private static String TAG = "PlayLasVegas A";
    public static String JAVA_ERROR_URL = "https://common-gate.example/LGate/java_error/send_error.php";

    String url;
    Long sl64PlayerUniqueNumber;
    String strProductID;
    String strTransactionID;
    String strMsg;

    public SendLog() {
        url = JAVA_ERROR_URL;
    }

    /**
     * A method, not a constructor, despite its name. It calls execute, and an AsyncTask runs only
     * once, so each instance can send a single report.
     */
    public void SendLog(Long pn, String productID, String transactionID, String msg) {
        sl64PlayerUniqueNumber = pn;
        strProductID = productID;
        strTransactionID = transactionID;
        strMsg = msg;

        execute();
    }

    @Override
    protected String doInBackground(Void... params) {
        return sendPost(sl64PlayerUniqueNumber, strProductID, strTransactionID, strMsg);
    }

    @Override
    protected void onPostExecute(String result) {}

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Returns the response body, with a newline after each line, only for HTTP 200. Any other
     * status or any exception returns null. The writer, reader and connection are always closed.
     */
    public String sendPost(Long sl64PlayerUniqueNumber, String strProductID, String strTransactionID, String strMsg) {
        OutputStreamWriter wr = null;
        BufferedReader br = null;
        HttpURLConnection connection = null;
        try {
            // url is set to JAVA_ERROR_URL by the constructor.
            URL connectUrl = new URL(url);
            connection = (HttpURLConnection) connectUrl.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod("POST");

            // Example body:
            // {"sl64PlayerUniqueNumber":5,"strProductID":"p","strTransactionID":"t","strMsg":"m"}.
            // A null argument leaves its key out, because JSONObject.put removes the mapping for
            // null.
            JSONObject json = new JSONObject();
            json.put("sl64PlayerUniqueNumber", sl64PlayerUniqueNumber);
            json.put("strProductID", strProductID);
            json.put("strTransactionID", strTransactionID);
            json.put("strMsg", strMsg);


            wr = new OutputStreamWriter(connection.getOutputStream());
            wr.write(json.toString());
            wr.flush();

            StringBuilder sb = new StringBuilder();

            // getResponseCode completes the request and waits for the status, so it must come
            // after the body is flushed.
            int HttpResult = connection.getResponseCode();
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                br = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "utf-8"));

                String line = null;
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }


                br.close();
                return sb.toString();

            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Error:sendPurchaseProcess : " + e.getMessage());
        } finally {
            try {
                if (wr != null) wr.close();
                if (br != null) br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (connection != null) connection.disconnect();
        }
        return null;
    }
}
