/*
 * Builds a non-cancelable update dialog around one inflated layout that the Builder and its Handle
 * both hold. The Builder setters fill the title, version and message texts. create wraps the view
 * in the dialog and links the dialog into the Handle. The Handle then shows or hides the buttons
 * and progress views, updates the progress and dismisses. Because the Handle edits the shared view
 * directly, its calls work before or after create. dismiss does nothing until create has run.
 */
package com.brivilio.lib.updater;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivilio.airoomyun.R;

/**
 * The update dialog: title, version, message, a progress bar and two buttons.
 * Its views are made by the Builder, so a Handle can set them up before the dialog is created
 * and change them while it shows.
 */
public class UpdateDialog extends Dialog {

    private UpdateDialog(Activity activity, View view) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        // Back presses and outside taps cannot close it, so it ends only through code such as
        // Handle.dismiss.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public static class Builder {
        private final Activity mActivity;
        private final View mView;
        private final Handle mHandle;

        public Builder(Activity activity) {
            mActivity = activity;
            // Inflated with no parent, so the root's layout params are not applied. This same view
            // goes to the Handle now and to the dialog in create.
            mView = LayoutInflater.from(activity).inflate(R.layout.dialog_update, null);
            mHandle = new Handle(mView);
        }

        public Builder setTitle(String title) {
            ((TextView) mView.findViewById(R.id.update_title)).setText(title);
            return this;
        }

        public Builder setMessage(String message) {
            ((TextView) mView.findViewById(R.id.update_message)).setText(message);
            return this;
        }

        public Builder setVersion(String version) {
            ((TextView) mView.findViewById(R.id.update_version)).setText("新版本：" + version);
            return this;
        }

        public Handle getHandle() {
            return mHandle;
        }

        public UpdateDialog create() {
            UpdateDialog dialog = new UpdateDialog(mActivity, mView);
            // Until this link is made, Handle.dismiss has no dialog to close.
            mHandle.mDialog = dialog;
            return dialog;
        }
    }

    public static class Handle {
        private final View mView;
        private Dialog mDialog;

        private Handle(View view) {
            mView = view;
        }

        public void setConfirmButton(String text, View.OnClickListener listener) {
            setButton(R.id.update_confirm, text, listener);
        }

        /**
         * A null text keeps the button's text.
         */
        public void setCancelButton(String text, View.OnClickListener listener) {
            setButton(R.id.update_cancel, text, listener);
        }

        public void setConfirmEnable(boolean enable) {
            show(R.id.update_confirm, enable);
        }

        public void setCancelEnable(boolean enable) {
            show(R.id.update_cancel, enable);
        }

        public void setProgressEnable(boolean enable) {
            show(R.id.update_progress, enable);
            show(R.id.update_progress_text, enable);
        }

        public void setProgress(int percent, String text) {
            ((ProgressBar) mView.findViewById(R.id.update_progress)).setProgress(percent);
            ((TextView) mView.findViewById(R.id.update_progress_text)).setText(text);
        }

        /**
         * Fills the bar to 100 and reuses the confirm button as the finish button with the given
         * listener. This also makes the button visible.
         */
        public void setProgressComplete(View.OnClickListener listener) {
            setProgress(100, "更新完成");
            setConfirmButton("完成", listener);
        }

        public void dismiss() {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }

        /**
         * Setting a button always makes it visible, so it undoes an earlier
         * setConfirmEnable(false) or setCancelEnable(false).
         */
        private void setButton(int id, String text, View.OnClickListener listener) {
            Button button = mView.findViewById(id);
            if (text != null) {
                button.setText(text);
            }
            button.setOnClickListener(listener);
            button.setVisibility(View.VISIBLE);
        }

        /**
         * GONE rather than INVISIBLE, so a hidden view takes no layout space. UpdaterTest checks
         * the cancel button for exactly GONE.
         */
        private void show(int id, boolean visible) {
            mView.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
