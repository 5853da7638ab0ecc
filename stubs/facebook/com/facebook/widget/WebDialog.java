// Stand-in for the Facebook SDK, which no registry here serves: a plain feed dialog showing the
// story with Post and Cancel; nothing is sent to Facebook.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private OnCompleteListener mListener;
    private boolean mCompleted = false;

    private WebDialog(Context context, Bundle params, OnCompleteListener listener) {
        super(context);
        mListener = listener;
        setTitle("Facebook");
        // Shows name, caption and description as plain text, where the SDK loads a feed page from
        // the web.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (String key : new String[] { "name", "caption", "description" }) {
            TextView text = new TextView(context);
            text.setText(params.getString(key));
            layout.addView(text);
        }
        Button post = new Button(context);
        post.setText("Post");
        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle values = new Bundle();
                // The post_id is built from the clock here; the SDK gets it back from Facebook.
                values.putString("post_id", Long.toString(System.currentTimeMillis()) + "_" + Long.toString(System.nanoTime() % 100000));
                complete(values, null);
                dismiss();
            }
        });
        layout.addView(post);
        Button cancel = new Button(context);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                complete(new Bundle(), null);
                dismiss();
            }
        });
        layout.addView(cancel);
        setContentView(layout);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                complete(new Bundle(), new FacebookOperationCanceledException("User canceled the dialog"));
            }
        });
    }

    private void complete(Bundle values, FacebookException error) {
        if (!mCompleted && mListener != null) {
            mCompleted = true;
            mListener.onComplete(values, error);
        }
    }

    public static class FeedDialogBuilder {
        private Context mContext;
        private Bundle mParams;
        private OnCompleteListener mListener;

        /**
         * The session is ignored; the SDK posts with its token.
         */
        public FeedDialogBuilder(Context context, Session session, Bundle params) {
            mContext = context;
            mParams = params;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            mListener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(mContext, mParams, mListener);
        }
    }
}
