package com.galnoto.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Meant to run on a NetworkManager pool. run reads mResponseInfo, which only onStart creates, so
 * calling run directly ends in a NullPointerException.
 */
public abstract class NetworkTask implements Runnable {
    /**
     * These are negative so they never collide with HTTP status codes. TASK_OK matches HTTP 200,
     * so any other status, including other 2xx codes, counts as failure.
     */
    public static final int SERVER_NOT_RESPONDING = -2;
    public static final int UNSPECIFIED_ERROR_CODE = -1;
    public static final int TASK_OK = 200;
    
    // Type of task.
    public enum TaskType {
        MAP_INIT,
        POST_PIN_SHARE,
        GET_PIN_SHARE,
        POST_MESSAGES,
        GET_MESSAGES,
        POST_MESSAGE_READ,
        FACEBOOK_POST_NOTICE
    }
    
    // Information about requests that are being done.
    public static class RequestInfo {
        public TaskType type;
        public long timeStamp;
        public String params;
        
        public RequestInfo(TaskType type_in) {
            type = type_in;
            timeStamp = System.currentTimeMillis();
            params = null;
        }
    }
    
    // Converted representation of the response status (i.e. HTTP response codes) into more generalized codes for a given task.
    public static class ResponseInfo {
        public int responseCode;    
        
        public ResponseInfo() {
            responseCode = UNSPECIFIED_ERROR_CODE;
        }
        
        public boolean success() {
            return responseCode == TASK_OK;
        }      
    }
    
    private Object mStatusLock = new Object();

    
    private boolean mFinished;    
    
    protected boolean mIsPost = false;
        
    private Throwable mError;    
    
    protected RequestInfo mRequestInfo;
    private ResponseInfo mResponseInfo;
    
    // These functions are called by NetworkManager when the task starts up and finishes execution.
    public final void onStart() {
        synchronized(mStatusLock) {
            mFinished = false;
            mError = null;
            mResponseInfo = new ResponseInfo();
        }        
    }
    
    public final void run() {
        try {
            String url_str = getRequestUrl();            
            String request_body = this.getRequestBody();
            // add request body to URL if GET.
            if((!mIsPost) && (request_body != null) && (request_body.length() > 0)) {
                // The body is appended as is, so a GET body must already be an encoded query, e.g.
                // "a=1&b=2".
                url_str += "?" + request_body;
            }
            URL url = new URL(url_str);
            HttpURLConnection connection  = (HttpURLConnection) url.openConnection();
            if (mIsPost){
                // A POST task with a null body sends no body and keeps the connection's default
                // GET method.
                if (request_body != null){
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    OutputStream os = connection.getOutputStream();
                    // The writer uses the platform default charset.
                    OutputStreamWriter osw = new OutputStreamWriter(os);
                    osw.write(request_body);
                    osw.flush();
                    osw.close();
                }
            } else {
                connection.setRequestMethod("GET");
            }
            // A non-200 status is not an error. hasError stays false, and only the responseCode
            // of getResponseInfo tells the caller. The connection is let go once read.
            try {
                mResponseInfo.responseCode = connection.getResponseCode();
                if (mResponseInfo.success()){
                    parseResponse(connection.getInputStream());
                }
            } finally {
                connection.disconnect();
            }
        } catch (Throwable e) {            
            e.printStackTrace();
            // This is an exact class match, so subclasses of UnknownHostException map to
            // UNSPECIFIED_ERROR_CODE.
            if(e.getClass().equals(UnknownHostException.class))
                mResponseInfo.responseCode = SERVER_NOT_RESPONDING;
            else
                mResponseInfo.responseCode = UNSPECIFIED_ERROR_CODE;
            synchronized(mStatusLock) {
                mError = e;
            }
        }        
    }
    
    protected void onFinish() {
        synchronized(mStatusLock) {
            mFinished = true;
        }
    }
    
    // Returns true if network task has an error
    public final boolean hasError() {
        synchronized(mStatusLock) {
            return mError != null;
        }
    }
    
    public final Throwable getError() {
        synchronized(mStatusLock) {
            return mError;
        }
    }
    
    public final ResponseInfo getResponseInfo() {
        synchronized(mStatusLock) {
            return mResponseInfo;
        }
    }
    
    public final boolean isFinished() {
        synchronized(mStatusLock) {
            return mFinished;
        }
    }
    
    // ------------------------ Abstract methods ----------------------------
    protected abstract String getRequestUrl();
    
    // can return any HttpBody blob. For GETs, non-empty content will be appended as URL params.
    protected abstract String getRequestBody();

    // called to parse response. Will only be called when response status is 200.
    protected abstract void parseResponse(InputStream in) throws IOException;
    
    
}
