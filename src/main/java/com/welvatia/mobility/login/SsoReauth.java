package com.welvatia.mobility.login;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.welvatia.mobility.R;

public class SsoReauth implements IReauth {

    private Fragment reauthFragment;

    /*
     Unlike the traditional reauth, the SSO re-login is different for a
     couple reasons.  With the SSO implementation we add the username
     authentication fragment to the main view of the drawer class so
     we can use the menu items while re-authenticating.  Aside from
     those differences this class still works in the same way as
     before.
     */

    @Override
    public void showDialog(FragmentManager fragmentManager) {
        // Only one re-login fragment is added at a time; calls made while it is shown do nothing.
        if (reauthFragment == null) {
            reauthFragment = new SsoUsernameLoginFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.disallowAddToBackStack();
            // Added over the drawer layout instead of replacing content, so the drawer menu stays
            // usable during re-login.
            transaction.add(R.id.drawer_layout, reauthFragment, SsoUsernameLoginFragment.class.getSimpleName());
            transaction.commit();
        }
    }

    @Override
    public void closeDialog() {
        if (reauthFragment != null) {
            // closeDialog receives no manager, so the fragment's own manager is used.
            FragmentManager fragmentManager = reauthFragment.getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(reauthFragment);
            transaction.commit();
            // Clearing the field lets the next showDialog add a new fragment.
            reauthFragment = null;
        }
    }
}
