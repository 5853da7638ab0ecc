// Stand-in for the Facebook SDK, which no registry here serves: it takes the activity's lifecycle
// calls and does nothing else.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
    }

    public void onCreate(Bundle saved_instance_state) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle out_state) {
    }

    /**
     * Empty, unlike the SDK, which passes results to the session and tracked dialogs.
     */
    public void onActivityResult(int request_code, int result_code, Intent data) {
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pending_call) {
    }
}
