// Stand-in for the Facebook SDK, which no registry here serves: as on a device without the
// Facebook app, the native share dialog is never available.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;

public class FacebookDialog {

    public enum ShareDialogFeature {
        SHARE_DIALOG
    }

    public static class PendingCall {
    }

    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        return false;
    }

    public static class ShareDialogBuilder {
        public ShareDialogBuilder(Activity activity) {
        }

        /**
         * Setters here drop their values, unlike the SDK.
         */
        public ShareDialogBuilder setCaption(String caption) {
            return this;
        }

        public ShareDialogBuilder setDescription(String description) {
            return this;
        }

        public ShareDialogBuilder setLink(String link) {
            return this;
        }

        public ShareDialogBuilder setName(String name) {
            return this;
        }

        public ShareDialogBuilder setPicture(String picture) {
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog();
        }
    }

    /**
     * Shows nothing; the SDK opens the Facebook app's share dialog.
     */
    public PendingCall present() {
        return new PendingCall();
    }
}
