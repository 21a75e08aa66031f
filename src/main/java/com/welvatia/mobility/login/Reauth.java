/*
 * Shows the session-timeout dialog under a fixed tag and dismisses it on request.
 */
package com.welvatia.mobility.login;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.welvatia.mobility.ui.fragments.SessionTimeoutDialogFragment;

public class Reauth implements IReauth {

    private static final String SESSION_TIMEOUT_DIALOG_FRAGMENT_TAG = "SessionTimeoutDialogFragment";
    private DialogFragment reauthFragment;

    @Override
    public void showDialog(FragmentManager fragmentManager) {
        reauthFragment = new SessionTimeoutDialogFragment();
        reauthFragment.show(fragmentManager, SESSION_TIMEOUT_DIALOG_FRAGMENT_TAG);
    }

    @Override
    public void closeDialog() {
        // The field is cleared after dismissing, so a second call, or a call when no dialog was
        // shown, does nothing.
        if (reauthFragment != null) {
            reauthFragment.dismiss();
            reauthFragment = null;
        }
    }
}
