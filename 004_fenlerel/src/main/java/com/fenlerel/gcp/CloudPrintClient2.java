/*
 * Sends POST requests to a cloud print server and turns the replies into JSON objects. Each
 * request goes to serverUrl followed by command and carries an Authorization header when a token
 * is given. Its body is either URL-encoded form fields (buildPost) or multipart parts
 * (postMultipart). A reply first passes through readResponse, which keeps only a 200 body, then
 * through parseResponse, which demands a true "success" field. The last built request is kept in
 * pendingPost so that cancel can abort it from another thread.
 */
package com.fenlerel.gcp;

import com.fenlerel.office.exceptions.InvalidTokenException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudPrintClient2 implements CloudPrintClient.CancelListener {
    /**
     * A single DefaultHttpClient per instance, reused for every request.
     */
    private HttpClient httpClient;
    /**
     * Each buildPost or postMultipart call overwrites this field, so cancel reaches only the
     * newest request.
     */
    private HttpPost pendingPost;
    private final String authPrefix;

    public CloudPrintClient2(String authPrefix) {
        httpClient = new DefaultHttpClient();
        this.authPrefix = authPrefix;
    }

    public JSONObject postJson(String serverUrl, String command, String accessToken, Map<String, String> params) throws IOException {
        return parseResponse(postForText(serverUrl, command, accessToken, params));
    }

    public String postForText(String serverUrl, String command, String accessToken, Map<String, String> params) throws IOException {
        return readResponse(execute(buildPost(serverUrl, command, accessToken, params)));
    }

    public HttpPost buildPost(String serverUrl, String command, String accessToken, Map<String, String> params) throws IOException {
        pendingPost = new HttpPost(serverUrl + command);
        if (accessToken != null) {
            // The prefix is joined to the token with nothing between them, so any separator must
            // already be part of authPrefix.
            pendingPost.addHeader(new BasicHeader("Authorization", authPrefix + accessToken));
        }
        // With null or empty params, the post is sent with no body at all.
        if (params != null && params.size() > 0) {

            List<NameValuePair> qparams = new ArrayList<NameValuePair>();
            for (String key : params.keySet()) {
                qparams.add(new BasicNameValuePair(key, params.get(key)));
            }
            pendingPost.setEntity(new UrlEncodedFormEntity(qparams));
        }
        // The post is returned without being executed, so a caller can send it itself; postForText
        // executes it straight away.
        return pendingPost;
    }

    public JSONObject postMultipart(String serverUrl, String command, String accessToken, Map<String, ?> params) throws IOException {
        pendingPost = new HttpPost(serverUrl + command);
        if (accessToken != null) {
            pendingPost.addHeader(new BasicHeader("Authorization", authPrefix + accessToken));
        }
        MultipartEntity data = buildMultipart(params);
        pendingPost.setEntity(data);
        return parseResponse(readResponse(execute(pendingPost)));
    }

    private HttpResponse execute(HttpPost post) throws IOException {
        return httpClient.execute(post);
    }

    private MultipartEntity buildMultipart(Map<String, ?> params) throws IOException {
        MultipartEntity data = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        // Values that are not a String, File or InputStream are skipped without error and never
        // reach the server.
        for (String key : params.keySet()) {
            Object value = params.get(key);
            if (value instanceof String) {
                data.addPart(key, new StringBody((String) value));
            } else if (value instanceof File) {
                data.addPart(key, new FileBody((File) value));
            } else if (value instanceof InputStream) {
                // The stream part is sent with an empty file name.
                data.addPart(key, new InputStreamBody((InputStream) value, ""));
            }
        }
        return data;
    }

    private String readResponse(HttpResponse response) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == HttpStatus.SC_OK) {
            try {
                return EntityUtils.toString(response.getEntity());
            } catch (ParseException e) {
                // A body that cannot be read as text is reported as a GCloudPrintException with no
                // message.
                throw new GCloudPrintException();
            }
        }
        // For any status other than 200, the body is consumed first so the connection is released
        // before the exception is thrown.
        if (response.getEntity() != null) {
            try {
                response.getEntity().consumeContent();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A 403 becomes InvalidTokenException; every other status becomes a GCloudPrintException.
        if (statusCode == HttpStatus.SC_FORBIDDEN) {
            throw new InvalidTokenException();
        }
        throw new GCloudPrintException();
    }

    private JSONObject parseResponse(String response) {
        try {
            JSONObject json = null;
            boolean success = true;
            String message = null;
            json = new JSONObject(response);
            if (json != null) {
                // getBoolean throws a JSONException when "success" is absent or cannot be read as
                // a boolean. The outer catch turns that into a GCloudPrintException with no
                // message.
                success = json.getBoolean("success");
                try {
                    // An unreadable message does not hide a failure; it only leaves message null.
                    if (json.has("message")) {
                        message = json.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // For example, {"success":false,"message":"x"} throws GCloudPrintException("x"), while
            // {"success":true} is returned whole.
            if (!success) {
                throw new GCloudPrintException(message);
            }
            return json;
        } catch (JSONException e) {
            throw new GCloudPrintException();
        }
    }

    @Override
    public void cancel() {
        // The abort runs on a new thread so that cancel returns at once. The thread blocked in
        // execute then ends with an IOException.
        new Thread() {
            public void run() {
                if (pendingPost != null) {
                    pendingPost.abort();
                }
            };
        }.start();
    }
}
