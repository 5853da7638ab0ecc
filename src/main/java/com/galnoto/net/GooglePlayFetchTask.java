/*
 * Fetches the details page for one app id and reports the page text to a GooglePlayFetchListener.
 * The overridden hooks supply the URL and the request body, parseResponse collects the reply into
 * mResponseString, and onFinish reports either that text or an error.
 */
package com.galnoto.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GooglePlayFetchTask extends NetworkTask {
    private static final String TAG = "GooglePlayFetchTask";

    private String mAppId;

    private GooglePlayScraper.GooglePlayFetchListener mFetchListener;
    private String mResponseString;

    public GooglePlayFetchTask(String app_id, GooglePlayScraper.GooglePlayFetchListener listener) {
        super();
        mAppId = app_id;
        mFetchListener = listener;
    }

    @Override
    protected String getRequestUrl() {
        return NetworkVariables.getStoreUrl() + "/store/apps/details";
    }

    @Override
    protected String getRequestBody() {
        // The app id is appended as given, without URL encoding.
        return "id=" + mAppId;
    }

    @Override
    protected void parseResponse(InputStream responseStream) throws IOException {
        // readLine strips line terminators, so the lines are joined with no separator: a reply
        // "a\nb" becomes "ab".
        BufferedReader buffer_reader = new BufferedReader(new InputStreamReader(responseStream));
        StringBuffer buffer = new StringBuffer();
        String line;
        while ((line = buffer_reader.readLine()) != null)
            buffer.append(line);
        mResponseString = buffer.toString();
    }

    public String getTaskResponse(){
        return mResponseString;
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        // A null string means parseResponse never stored a reply, and this is treated like a
        // reported error.
        if (hasError() || mResponseString == null) {
            mFetchListener.onError();
        } else {
            mFetchListener.onSuccess(mResponseString);
            // After success the text is replaced with "", so getTaskResponse then returns an empty
            // string rather than the page.
            mResponseString = "";
        }
    }
}
