/*
 * A fragment for one route that borrows the shared Cordova WebView. When its view is created, it
 * makes sure the activity has loaded that WebView. It takes the view from any earlier parent and
 * puts it as the second child of a new ViewFlipper, behind an empty LinearLayout. The WebView is
 * shown only when this fragment's route is the active one, after which the fragment navigates to
 * its route. The route must come from setRoute or from saved state before onCreateView, which
 * calls equals on it. onDetach flips back to the empty layout.
 */
package com.welvatia.mobility;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.welvatia.mobility.analytics.AnalyticsProxy;

import org.apache.cordova.CordovaWebView;

public class SenchaWebViewFragment extends Fragment
{
    private static final String TAG = SenchaWebViewFragment.class.getName();

    /**
     * Bundle key under which onSaveInstanceState stores the route and onCreateView reads it back.
     */
    private static final String ROUTE_KEY = "Route";

    private String _route;

    private ViewFlipper _flipper;

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // * * * * *
        //  we need to store the _route of this fragment as the
        //  _route gets lost on rotation.
        // * * * * *
        outState.putString(ROUTE_KEY, _route);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // * * * * *
        //  Restore the _route from the saved state if it hasn't been set
        // * * * * *
        if (_route == null)
        {
            // Saved state is read only when setRoute has not already given a route, as for a
            // fragment recreated after rotation.
            _route = (String) savedInstanceState.get(ROUTE_KEY);
        }

        // * * * * *
        //  Fragment should attach to active Cordova WebView.
        // * * * * *
        ApplicationActivity activity = (ApplicationActivity) getActivity();

        // Must come before getSharedCordovaWebView below, whose result is used without a null
        // check.
        activity.loadWebViewIfNecessary();

        // * * * * *
        //  Hide the application bar to leave more room for the Sencha content.
        // * * * * *
        activity.getSupportActionBar().hide();

        // * * * * *
        //  Sending a screen on Google Analytics
        // * * * * *
        final String initialLoadMessageText = "User has landed on initial application screen";

        final AnalyticsProxy analyticsProxy = new AnalyticsProxy();
        analyticsProxy.sendScreenName(initialLoadMessageText);

        Log.v(TAG, "GoogleAnalytics: sendScreenName");
        Log.i(TAG, initialLoadMessageText);

        CordovaWebView cordovaWebView = MobileToolsApplication.getSharedCordovaWebView();

        // A View can have only one parent, so the shared view is taken out of any other fragment's
        // flipper before it is added here.
        ViewGroup cordovaWebViewParent = (ViewGroup) cordovaWebView.getView().getParent();

        if (cordovaWebViewParent != null)
        {
            cordovaWebViewParent.removeView(cordovaWebView.getView());
        }

        _flipper = new ViewFlipper(activity);

        LinearLayout linearLayout = new LinearLayout(activity);

        _flipper.addView(linearLayout);

        _flipper.addView(cordovaWebView.getView());

        String activeRoute = MobileToolsApplication.getActiveRoute();

        // The flipper shows child 0, the empty layout, by default, and switches to the WebView
        // only when this route is already the active one. navigateToRoute then makes this route
        // active.
        if (_route.equals(activeRoute))
        {
            int index = _flipper.indexOfChild(cordovaWebView.getView());
            _flipper.setDisplayedChild(index);
        }

        MobileToolsApplication.navigateToRoute(_route);

        return _flipper;
    }

    @Override
    public void onDetach()
    {
        // Returns the flipper to child 0, the empty layout. It relies on onCreateView having
        // created _flipper.
        getFlipper().setDisplayedChild(0);

        super.onDetach();
    }

    public void setRoute(String route)
    {
        _route = route;
        // Registers this fragment in the static map so that
        // MobileToolsApplication.fragmentForRoute can find it by route.
        MobileToolsApplication.setFragmentForRoute(this, _route);
    }

    public ViewFlipper getFlipper()
    {
        return _flipper;
    }
}
