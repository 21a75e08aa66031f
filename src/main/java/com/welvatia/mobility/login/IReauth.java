/*
 * Contract for showing a dialog through a FragmentManager and closing it.
 */
package com.welvatia.mobility.login;

import android.support.v4.app.FragmentManager;

public interface IReauth {
    void showDialog(FragmentManager fragmentManager);
    void closeDialog();
}
