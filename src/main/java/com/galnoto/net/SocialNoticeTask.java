/*
 * Network task that sends a prebuilt params string as the body to the server URL plus
 * SOCIAL_NOTICE_PATH; PinSharer uses it for the FACEBOOK_POST_NOTICE request. Only that request
 * type has its reply read, as plain text into mResponseString; any other type leaves the stream
 * unread.
 */
package com.galnoto.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SocialNoticeTask extends NetworkTask {
	private static final String TAG = "SocialNoticeTask";
	
	private String mResponseString;
	
	protected SocialNoticeTask(RequestInfo request) {
		mRequestInfo = request;
	}
	
	@Override
	protected String getRequestUrl() {
		String serverName = NetworkVariables.getServerUrl();
        return serverName + NetworkVariables.SOCIAL_NOTICE_PATH;
	}

	@Override
	protected String getRequestBody() {
		return mRequestInfo.params;
	}
	
	@Override
	protected void parseResponse(InputStream responseStream) throws IOException {
		switch (mRequestInfo.type) {
		case FACEBOOK_POST_NOTICE:
			getResponseString(responseStream);
			break;
		default:
			break;
		}
	}
	
	private void getResponseString(InputStream in) throws IOException {
		// Same reader as PinSharingTask's plain-text path: line terminators are dropped and lines
		// are joined without separators, using the platform default charset.
		BufferedReader buffer_reader = new BufferedReader(new InputStreamReader(in));
		StringBuffer buffer = new StringBuffer ();
		String line;
        while ((line = buffer_reader.readLine()) != null) buffer.append(line);
        mResponseString = buffer.toString();
		
	}
	
	public void clearResponseString() {
		mResponseString = "";
		System.gc();
	}
	
	
	public void setIsPost() {
		mIsPost = true;
	}
}
