/*
 * Lets the user turn analytics opt-in on or off, either inline on phones or in a pop-up dialog on
 * tablets. onCreateView chooses the path with isTabletView. On tablets it defers to the
 * superclass, and onCreateViewContent builds the dialog. Both paths run prepareSharedView, which
 * binds the switch to the stored AnalyticsProxy opt-in and sets the policy links and button label.
 * The host Activity must implement Listener, checked in onAttach. The BACK_ENABLED intent extra
 * decides whether leaving the screen reports back or continue.
 */
package com.welvatia.mobility.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welvatia.mobility.R;
import com.welvatia.mobility.analytics.AnalyticsProxy;
import com.welvatia.mobility.util.ViewUtils;

public class AnalyticsOptInFragment extends AbstractBrandedLoginFragment implements View.OnTouchListener,
        CompoundButton.OnCheckedChangeListener {
    private static final String TAG = AnalyticsOptInFragment.class.getSimpleName();

    /**
     * Bound in prepareSharedView and read by colorSwitchButton, so the colouring can only run
     * after a layout has been prepared.
     */
    private SwitchCompat analyticsSwitch;
    private Listener listener;
    /**
     * Stays null on the phone path; only onCreateViewContent assigns it.
     */
    private Dialog analyticsDialog;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        // If the current view is a tablet then create a dialog for it.
        if (isTabletView()) {
            view = super.onCreateView(inflater, container, savedInstanceState);
        } else {
            // For phones inflate a new view with the required features.
            Log.d(TAG, "Showing Analytics Phone view");
            view = inflater.inflate(R.layout.analytics_opt_in_fragment, container, false);
            prepareSharedView(view);
            Button continueButton = (Button) view.findViewById(R.id.analytics_continue_button);

            // When back is enabled the phone layout drops the continue button, and the back arrow
            // drawn at the title's left edge becomes the only exit, handled in onTouch.
            if (isBackEnabled()) {
                continueButton.setVisibility(View.GONE);
                TextView analyticsTitle = (TextView) view.findViewById(R.id.analytics_title);
                analyticsTitle.setOnTouchListener(this);
                analyticsTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_back, 0, 0, 0);
            } else {
                // listener is assigned in onAttach, which the Fragment lifecycle runs before
                // onCreateView, so it is set by the time this click arrives.
                continueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onAnalyticsContinue();
                    }
                });
            }
        }
        return view;
    }

    @Override
    public View onCreateViewContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // For tablets the view is shown in a dialog so that it appears as a pop up.
        Log.d(TAG, "Showing Analytics Tablet view");
        // Inflated with the container as parent only for layout params; the view ends up inside
        // the dialog, not the fragment's hierarchy.
        View view = inflater.inflate(R.layout.analytics_opt_in_fragment, container, false);
        prepareSharedView(view);
        analyticsDialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
        analyticsDialog.setContentView(view);
        Button continueButton = (Button) analyticsDialog.findViewById(R.id.analytics_continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before notifying, and the same BACK_ENABLED flag that
                // chose the button label picks which callback runs.
                analyticsDialog.dismiss();
                if (isBackEnabled()) {
                    listener.onAnalyticsBack();
                } else {
                    listener.onAnalyticsContinue();
                }
            }
        });
        // The dialog cannot be cancelled by touching outside it or by the back key. The button is
        // the only way out, and the only path that notifies the listener.
        analyticsDialog.setCanceledOnTouchOutside(false);
        analyticsDialog.setCancelable(false);
        analyticsDialog.show();
        // No fragment view is returned because all the content lives in the dialog window.
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The tablet dialog goes with the view; a recreated view shows a new one.
        if (analyticsDialog != null) {
            analyticsDialog.dismiss();
        }
    }

    private void prepareSharedView(View view) {
        // To be prepared and shared between phone and tablet views.
        boolean analyticsOptIn = AnalyticsProxy.isOptIn();
        analyticsSwitch = (SwitchCompat) view.findViewById(R.id.analytics_selection_switch);
        // The state is set before the change listener is attached, so showing the stored value
        // does not call onCheckedChanged or write it back to AnalyticsProxy.
        analyticsSwitch.setChecked(analyticsOptIn);
        colorSwitchButton(analyticsOptIn);
        analyticsSwitch.setOnCheckedChangeListener(this);

        TextView policyJdaText = (TextView) view.findViewById(R.id.analytics_terms_jda_link);
        policyJdaText.setMovementMethod(LinkMovementMethod.getInstance());
        policyJdaText.setText(ViewUtils.fromHtml("<a href='http://vendor.example/privacy-policy//'>"
                + this.getString(R.string.mf_analytics_screen_policy_jda_link_text) + "</a>"));
        // Runs after setText because the link spans to restyle only exist once the HTML has been
        // converted.
        URLSpanNoUnderline.stripUnderlines(policyJdaText);

        TextView policyGoogleText = (TextView) view.findViewById(R.id.analytics_terms_google_link);
        policyGoogleText.setMovementMethod(LinkMovementMethod.getInstance());
        policyGoogleText.setText(ViewUtils.fromHtml("<a href='https://www.google.com/policies/privacy/partners/'>"
                + this.getString(R.string.mf_analytics_screen_policy_google_link_text) + "</a>"));
        URLSpanNoUnderline.stripUnderlines(policyGoogleText);

        Button continueButton = (Button) view.findViewById(R.id.analytics_continue_button);
        // The label reads OK when back is enabled and continue otherwise, matching which Listener
        // callback the button leads to.
        continueButton.setText(isBackEnabled() ? this.getString(R.string.mf_analytics_screen_ok_button) :
                this.getString(R.string.mf_analytics_screen_continue_button));
    }

    private boolean isTabletView() {
        // Get the screen size of the phone.
        int screenSizeLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The mask keeps only the size bits, so LARGE (3) and XLARGE (4) count as tablet, while
        // SMALL (1) and NORMAL (2) give the phone layout.
        return screenSizeLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public boolean isBackEnabled() {
        // Extract the intent values from the Activity and return the status of the BACK_ENABLED key.
        Activity activity = this.getActivity();
        Intent intent = activity.getIntent();
        Bundle bundle = intent.getExtras();

        // Missing extras or a missing key both yield false, since getBoolean defaults to false.
        return ((bundle != null) && bundle.getBoolean("BACK_ENABLED"));
    }

    /**
     * The thumb always gets thumbColor; only the text and track colours follow the checked state,
     * each tinted with MULTIPLY.
     */
    private void colorSwitchButton(Boolean isChecked) {
        /*
         Provide the styling to the switch button based on setting.
        */
        int textColor = (ContextCompat.getColor(getContext(), isChecked ? R.color.textOnColor : R.color.black));
        int switchTrackColor = (ContextCompat.getColor(getContext(), isChecked ? R.color.trackOnColor : R.color.trackOffColor));

        analyticsSwitch.setTextColor(textColor);
        analyticsSwitch.getThumbDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.thumbColor), PorterDuff.Mode.MULTIPLY);
        analyticsSwitch.getTrackDrawable().setColorFilter(switchTrackColor, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // This touch listener is registered for the View that holds the back arrow drawable.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // performClick runs on every release for accessibility, before the hit test decides
            // whether to go back.
            view.performClick();

            // The hit zone is the left drawable's width plus the left padding: with a 48 px arrow
            // and 16 px padding, releases at x ≤ 64 go back, and touches elsewhere are consumed
            // without action.
            if (event.getX() <= ((TextView) view).getCompoundDrawables()[0].getBounds().width() + view.getPaddingLeft()) {
                listener.onAnalyticsBack();
            }
        }
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.v(TAG, "GoogleAnalytics: set optIn to " + isChecked);
        // Each toggle is written straight to AnalyticsProxy; there is no separate save step on
        // continue.
        AnalyticsProxy.setOptIn(isChecked);
        colorSwitchButton(isChecked);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (AnalyticsOptInFragment.Listener) context;
        } catch (ClassCastException e) {
            // Rethrows with the context's name and TAG so a host missing the interface fails at
            // attach time with a readable message.
            throw new ClassCastException(context.toString()
                    + " must implement Listener for " + TAG);
        }
    }

    /**
     * Continue is reported when BACK_ENABLED is false and back when it is true, from the tablet
     * button or the phone back arrow.
     */
    public interface Listener {
        void onAnalyticsContinue();
        void onAnalyticsBack();
    }
}
