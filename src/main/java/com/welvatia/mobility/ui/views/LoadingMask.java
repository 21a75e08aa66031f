package com.welvatia.mobility.ui.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import com.welvatia.mobility.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows a loading mask with a progress bar
 *
 */
public class LoadingMask {

    /**
     * Milliseconds the mask stays up once shown, so a quick load does not make it flash.
     */
    private static final int LOADING_MASK_MINIMUM_VISIBLE_TIME = 500;

    private AlertDialog dialog;
    private Timer hideTimer;
    private Activity activity;
    private long startTime;

    /**
     * Constructor - creates the loading dialog
     *
     * @param context Context the context of the parent activity
     */
    public LoadingMask(Context context) {
        // The context must be an Activity; any other Context fails this cast.
        activity = (Activity) context;
        dialog = new AlertDialog(context, R.style.loadingMaskTheme) {
            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                ProgressBar view = new ProgressBar(context);
                view.setIndeterminate(true);
                view.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.progressBarColor), PorterDuff.Mode.MULTIPLY);
                setContentView(view);
            }
        };
        // The mask can only be closed through hideLoadingMask, not by the back button or an
        // outside touch.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Hides the soft keyboard and shows the loading mask, cancelling any pending hide
     */
    public void showLoadingMask() {
        // Hides the soft keyboard before the mask covers the focused field.
        View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
        }
        dialog.show();
        startTime = System.currentTimeMillis();

        // Cancelling here stops a hide scheduled by an earlier hideLoadingMask from dismissing
        // this new showing.
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
    }

    /**
     * Dismisses the loading mask once it has been visible for at least the minimum time
     */
    public void hideLoadingMask() {
        long timeElapsed = System.currentTimeMillis() - startTime;
        // Example: a hide called 200 ms after show schedules the dismiss for 300 ms later.
        if (timeElapsed < LOADING_MASK_MINIMUM_VISIBLE_TIME) {
            // A hide scheduled by an earlier call is cancelled, so the timer that showLoadingMask
            // cancels is the only one left.
            if (hideTimer != null) {
                hideTimer.cancel();
            }
            hideTimer = new Timer();
            hideTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            }, LOADING_MASK_MINIMUM_VISIBLE_TIME - timeElapsed);
        } else {
            dialog.dismiss();
        }
    }

}
