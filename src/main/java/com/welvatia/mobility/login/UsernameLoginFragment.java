/*
 * Runs a username and password login screen whose ViewFlipper holds two pages: the login page and
 * a password-reset page. onCreateViewContent binds the fields, fills them from saved state or the
 * shared UserAccount, and starts a login at once when the account still holds a stored password. A
 * login is validated in attemptLogin, which locks the buttons, shows the loading mask and sets the
 * account's logging-in flag, then fetches the customer record if it is missing before performLogin
 * calls the login provider. On success the hosting Listener is told, either directly or after a
 * remote session store is fetched. An expired-password failure offers the reset page, and a
 * successful reset logs in again with the new password. The UserAccount from MainApplication holds
 * the shared state: the stored password, the customer record and the logging-in flag.
 */
package com.welvatia.mobility.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welvatia.mobility.MobileToolsApplication;
import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.networking.HttpClientWrapper;
import com.welvatia.mobility.networking.IHttpClient;
import com.welvatia.mobility.networking.UserAccount;
import com.welvatia.mobility.networking.cps.CPSCustomerRecord;
import com.welvatia.mobility.session.ISessionCacheHandler;
import com.welvatia.mobility.session.SessionCacheManager;
import com.welvatia.mobility.ui.views.LoadingMask;
import com.welvatia.mobility.util.ToastUtils;
import com.welvatia.mobility.util.ViewUtils;

import java.util.Calendar;

/**
 * Fragment for UsernameLogin activity
 */
public class UsernameLoginFragment extends AbstractBrandedLoginFragment implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Used as the log tag and inside the ClassCastException message thrown by onAttach.
     */
    private static final String TAG = UsernameLoginFragment.class.getSimpleName();
    /**
     * Bundle key for the username; onSaveInstanceState writes it and setCurrentUsernamePassword
     * reads it back after the view is recreated.
     */
    private static final String CURRENT_USERNAME_KEY = "CurrentUsernameKey";
    /**
     * Bundle key for the password; it is read back only when the saved username is non-empty.
     */
    private static final String CURRENT_PASSWORD_KEY = "CurrentPasswordKey";

    /**
     * Host activity, cast in onAttach; it is told of a successful login and handles the analytics
     * and customer-change links.
     */
    private Listener listener;
    private TextView incorrectCredentialsText;
    private TextView passwordIncorrectCredentialsText;
    private Button loginButton;
    private Button customerButton;
    private Button updateButton;
    /**
     * Created anew in each onCreateViewContent; it is shown while a request runs and hidden by the
     * failure paths and onDetach.
     */
    private LoadingMask loadingMask;
    private SwitchCompat rememberMeField;
    /**
     * Holds login_dialog and password_reset_dialog; onFocusChange and the login failure handler
     * check its current view to tell which page is showing.
     */
    private ViewFlipper usernameLoginFlipper;
    private EditText usernameTextField, passwordTextField, oldPasswordTextField, newPasswordTextField, confirmPasswordTextField;
    private View usernameSeparator, passwordSeparator, oldPasswordSeparator, newPasswordSeparator, confirmPasswordSeparator;
    /**
     * Becomes true only after a successful password reset, and makes performLogin send the
     * new-password field instead of the password field; it is cleared only when the view is
     * created.
     */
    private boolean isPasswordReset;


    /**
     * Assigns convenience pointers for layout components
     *
     * @param view UsernameLoginFragment layout
     */
    private void setInstanceVariables(View view) {
        incorrectCredentialsText = (TextView) view.findViewById(R.id.login_incorrect_credentials);
        loginButton = (Button) view.findViewById(R.id.login);
        updateButton = (Button) view.findViewById(R.id.pwd_update);
        rememberMeField = (SwitchCompat) view.findViewById(R.id.remember_me);
        usernameLoginFlipper = (ViewFlipper)view.findViewById(R.id.username_login_flipper);
        passwordIncorrectCredentialsText = (TextView)view.findViewById(R.id.pwd_incorrect_credentials);
        usernameTextField = (EditText) view.findViewById(R.id.username);
        passwordTextField = (EditText) view.findViewById(R.id.password);
        oldPasswordTextField = (EditText) view.findViewById(R.id.old_password);
        newPasswordTextField = (EditText) view.findViewById(R.id.new_password);
        confirmPasswordTextField = (EditText) view.findViewById(R.id.confirm_password);
        usernameSeparator = view.findViewById(R.id.username_separator_line);
        passwordSeparator = view.findViewById(R.id.password_separator_line);
        oldPasswordSeparator = view.findViewById(R.id.old_password_separator_line);
        newPasswordSeparator = view.findViewById(R.id.new_password_separator_line);
        confirmPasswordSeparator = view.findViewById(R.id.confirm_password_separator_line);
        customerButton = (Button) view.findViewById(R.id.customer);
    }

    /**
     * Links the UI components to their xml counterparts, initializes values,
     * and sets up listeners.
     *
     * @param inflater           default
     * @param container          default
     * @param savedInstanceState default
     * @return Initiated view from layout xml
     */
    @Override
    public View onCreateViewContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.username_login_fragment, container, false);
        // Must run first, because every step below uses the fields it assigns.
        setInstanceVariables(view);
        // The shared account's stored username, password, customer id and logging-in flag decide
        // how this view starts.
        UserAccount userAccount = MainApplication.getInstance().getUserAccount();

        TextView loginTitle = (TextView) view.findViewById(R.id.login_title);
        loginTitle.setText(MainApplication.getInstance().getAppTitle());

        // Alpha 0 hides the error text but keeps its layout space, so markFieldAsInvalid only has
        // to raise alpha to 1 to show a message.
        incorrectCredentialsText.setAlpha(0f);
        // The remember-me switch is offered only when the app configuration enables it; otherwise
        // its container keeps the layout's own visibility.
        if (MobileToolsApplication.isRememberMeEnabled()) {
            (view.findViewById(R.id.remember_me_container)).setVisibility(View.VISIBLE);
        }
        passwordIncorrectCredentialsText.setAlpha(0f);
        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from switching to a full-screen editor, for
        // example in landscape.
        usernameTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        passwordTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        oldPasswordTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        newPasswordTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        confirmPasswordTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // The analytics link and its joining "and" text appear only when analytics is enabled, and
        // only then does a click reach onClick and listener.onShowAnalytics.
        if (MobileToolsApplication.isAnalyticsEnabled()) {
            TextView analyticsButton = (TextView) view.findViewById(R.id.login_analytics_link);
            TextView andText = (TextView) view.findViewById(R.id.login_analytics_and_text);
            analyticsButton.setVisibility(View.VISIBLE);
            analyticsButton.setOnClickListener(this);
            andText.setVisibility(View.VISIBLE);
        }

        TextView privacyPolicyButton = (TextView) view.findViewById(R.id.login_privacy_policy_link);
        // LinkMovementMethod makes the anchor built by ViewUtils.fromHtml tappable; its visible
        // text comes from a string resource.
        privacyPolicyButton.setMovementMethod(LinkMovementMethod.getInstance());
        privacyPolicyButton.setText(ViewUtils.fromHtml("<a href='https://www.vendor.example/privacy-policy'>" + this.getString(R.string.mf_generic_privacy_link_text) + "</a>"));

        TextView copyrightYear = (TextView) view.findViewById(R.id.copyright);
        copyrightYear.setText(copyrightYear.getText().toString().replace("{YEAR}", (String.valueOf(Calendar.getInstance().get(Calendar.YEAR)))));
        if (!MobileToolsApplication.isUseVerboseLoginCopyright()) {
            view.findViewById(R.id.confidentiality).setVisibility(View.GONE);
        }
        // A fresh view starts on the normal login path, so performLogin reads the password field
        // rather than the new-password field.
        isPasswordReset = false;
        // The password fields get the default typeface so they match the username field, and the
        // explicit PasswordTransformationMethod keeps the password characters masked.
        passwordTextField.setTypeface(Typeface.DEFAULT);
        passwordTextField.setTransformationMethod(new PasswordTransformationMethod());
        oldPasswordTextField.setTypeface(Typeface.DEFAULT);
        newPasswordTextField.setTypeface(Typeface.DEFAULT);
        confirmPasswordTextField.setTypeface(Typeface.DEFAULT);
        // Must come before the stored-password block below, which may overwrite the password field
        // this call has filled.
        setCurrentUsernamePassword(savedInstanceState, userAccount, usernameTextField, passwordTextField);

        // The underline flag is ORed in, so the button's other paint flags are kept.
        customerButton.setPaintFlags(customerButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // With no stored customer the button shows the generic change-customer label; otherwise
        // the label's format string takes the id, so an id of "C42" is put into the string where
        // its format specifier stands.
        String customerIdString = userAccount.getStoredCustomerId();
        if (customerIdString == null) {
            customerButton.setText(getString(R.string.mf_cps_ChangeCustomerButton));
        } else {
            String customerButtonLabelText = getActivity().getString(R.string.mf_cps_NotWithCustomerLabel);
            String label = String.format(customerButtonLabelText, customerIdString);
            customerButton.setText(label);
        }

        // Listeners are attached only after the fields have been filled and focused above.
        setListeners();

        // Needs the activity, and must exist before the logging-in check and attemptLogin below,
        // since both show it.
        loadingMask = new LoadingMask(getActivity());

        // a login may still be in progress when the view is recreated
        if (userAccount.isLoggingIn()) {
            loadingMask.showLoadingMask();
        }
        // A non-null stored password is present only when an earlier login succeeded with
        // remember-me on, so the field is filled, the switch is turned on and the login starts
        // without a tap.
        if (userAccount.getPassword() != null) {
            passwordTextField.setText(userAccount.getPassword());
            rememberMeField.setChecked(true);
            attemptLogin();
        }
        return view;
    }

    /**
     * The fragment itself handles clicks and focus changes; the analytics link's click listener is
     * set separately in onCreateViewContent, and only when that link is shown.
     */
    private void setListeners() {
        loginButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        customerButton.setOnClickListener(this);

        usernameTextField.setOnFocusChangeListener(this);
        passwordTextField.setOnFocusChangeListener(this);
        oldPasswordTextField.setOnFocusChangeListener(this);
        newPasswordTextField.setOnFocusChangeListener(this);
        confirmPasswordTextField.setOnFocusChangeListener(this);

        passwordTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action or a hardware Enter key-down submits, and true
                // consumes the event; the Enter key-up and any other action return false.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    attemptLogin();
                   return true;
                }
                return false;
            }
        });
    }

    /**
     * Chooses the username by priority: a non-empty saved username wins, and a non-empty saved
     * password comes back with it; otherwise the account's stored username is used and focus moves
     * to the password field. For example, after a rotation with "user1" typed, "user1" is restored
     * even if the account stores another name.
     */
    private void setCurrentUsernamePassword(Bundle savedInstanceState, UserAccount userAccount, EditText usernameTextField, EditText passwordTextField) {
        String currentUserNameText = "", currentPasswordText;

        if (savedInstanceState != null) {
            currentUserNameText = savedInstanceState.getString(CURRENT_USERNAME_KEY, "");
        }

        // When the saved username is empty, any saved password is ignored and the account's
        // username is used instead.
        if (savedInstanceState != null && !currentUserNameText.isEmpty()) {
            currentPasswordText = savedInstanceState.getString(CURRENT_PASSWORD_KEY, "");
            if (!currentPasswordText.isEmpty()) {
                passwordTextField.setText(currentPasswordText);
            }

        } else {
            // With no stored username, currentUserNameText stays "" and the field is cleared.
            if (userAccount.getUserName() != null && !userAccount.getUserName().isEmpty()) {

                currentUserNameText = userAccount.getUserName();
                focusOnPasswordEditText();
            }
        }

        usernameTextField.setText(currentUserNameText);
        // When the activity was started with the FROM_LOGOUT extra set to true, focus returns to
        // the username field with the cursor at its end, overriding the password focus set above.
        if (getActivity().getIntent() != null && getActivity().getIntent().getBooleanExtra("FROM_LOGOUT", false)) {
            usernameTextField.requestFocus();
            usernameTextField.setSelection(usernameTextField.getText().length());
        }
    }

    /**
     * toggleSoftInput flips the keyboard's visibility, so it opens the keyboard when the keyboard
     * is hidden.
     */
    private void focusOnPasswordEditText() {
        passwordTextField.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }


    /**
     * Saves both fields so setCurrentUsernamePassword can restore them when the view is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(CURRENT_USERNAME_KEY, usernameTextField.getText().toString());
        outState.putString(CURRENT_PASSWORD_KEY, passwordTextField.getText().toString());
    }

    /**
     * Recolors the separator under the field whose focus changed, choosing it by the flipper's
     * current page. On the login page any view other than the username field maps to the password
     * separator; on the reset page an unmatched id leaves the username separator chosen. For
     * example, the old-password field gaining focus on the reset page turns oldPasswordSeparator
     * to the focus color.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        View currentSeparator = usernameSeparator;
        if(usernameLoginFlipper.getCurrentView().getId() == R.id.login_dialog) {
            if(view.getId() == R.id.username) {
                currentSeparator = usernameSeparator;
            }else {
                currentSeparator = passwordSeparator;
            }
        } else if(usernameLoginFlipper.getCurrentView().getId() == R.id.password_reset_dialog) {
            if(view.getId() == R.id.old_password) {
                currentSeparator = oldPasswordSeparator;
            }else if(view.getId() == R.id.new_password) {
                currentSeparator = newPasswordSeparator;
            }else if(view.getId() == R.id.confirm_password) {
                currentSeparator = confirmPasswordSeparator;
            }
        }

        if(hasFocus) {
            currentSeparator.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.loginFieldSeparatorFocusColor));
        } else {
            currentSeparator.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.loginFieldSeparatorDefaultColor));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hides the mask when the fragment leaves its activity; loadingMask is set in
        // onCreateViewContent.
        loadingMask.hideLoadingMask();
    }


    /**
     * Override of onClickListener.onClick.
     *
     * @param view default
     */
    @Override
    public void onClick(View view) {
        // Only the four wired ids act; clicks from any other view are ignored.
        int id = view.getId();

        if (id == R.id.login) {
            attemptLogin();
        } else if (id == R.id.customer) {
            listener.onShowCustomerChange();
        } else if (id == R.id.login_analytics_link) {
            listener.onShowAnalytics();
        } else if (id==R.id.pwd_update) {
            attemptPasswordReset();
        }
    }


    private void attemptLogin() {
        // Clears the previous attempt's error text and red separators before validating again.
        incorrectCredentialsText.setAlpha(0f);
        usernameSeparator.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.loginFieldSeparatorDefaultColor));
        passwordSeparator.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.loginFieldSeparatorDefaultColor));

        UserAccount userAccount = MainApplication.getInstance().getUserAccount();
        String customerId = userAccount.getStoredCustomerId();
        // Trimming makes a whitespace-only entry count as empty, so "  " fails validation.
        String username = usernameTextField.getText().toString().trim();
        String password = passwordTextField.getText().toString().trim();


        // Checks run in order: a missing customer id gives only a toast and leaves the fields
        // unmarked; then both fields empty, then the username alone, then the password alone.
        if (customerId == null || customerId.isEmpty()) {
            ToastUtils.makeText(getActivity(), R.string.mf_cps_PleaseEnterCustomer);
        } else if (username.isEmpty() && password.isEmpty()) {
            // Both calls write the same message; only the highlighted separator differs.
            markFieldAsInvalid(incorrectCredentialsText, usernameSeparator, R.string.mf_login_UsernamePasswordIsRequired);
            markFieldAsInvalid(incorrectCredentialsText, passwordSeparator, R.string.mf_login_UsernamePasswordIsRequired);

        } else if (username.isEmpty()) {
            markFieldAsInvalid(incorrectCredentialsText, usernameSeparator, R.string.mf_login_UsenameIsRequired);
        } else if (password.isEmpty()) {
            markFieldAsInvalid(incorrectCredentialsText, passwordSeparator, R.string.mf_login_PasswordIsRequired);
        } else {
            // The buttons stay disabled until a failure handler re-enables them; success hands
            // control to the listener instead.
            loginButton.setEnabled(false);
            customerButton.setEnabled(false);
            loadingMask.showLoadingMask();

            // This flag lets a recreated view show the mask again; the failure paths clear it.
            userAccount.setLoggingIn(true);

            // The customer record is kept on the account, so only the first login fetches it;
            // performLogin then runs from the fetch's success callback.
            if (userAccount.getCustomerRecord() == null) {
                obtainCustomerEnvironment(userAccount);
            } else {
                performLogin(userAccount);
            }
        }
    }

    private void markFieldAsInvalid(TextView errorTextView, View separator, int messageText) {
        errorTextView.setAlpha(1f);
        errorTextView.setText(messageText);
        separator.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.incorrectCredentialsTextColor));
    }

    /**
     * A failed fetch goes to onRequestFailure, which shows an error dialog rather than the inline
     * error text.
     */
    private void obtainCustomerEnvironment(final UserAccount userAccount) {
        final IRequestHandler obtainHandler = new IRequestHandler() {
            @Override
            public void requestSucceeded() {
                performLogin(userAccount);
            }

            @Override
            public void requestFailed(String errorMessage) {
                Log.e(TAG, "CPS Request Failed: " + errorMessage);
                onRequestFailure(errorMessage);
            }
        };

        userAccount.obtainCustomerRecordForCustomer(userAccount.getStoredCustomerId(), false, obtainHandler);
    }

    /**
     * Sends the new-password field when isPasswordReset is set and the password field otherwise,
     * after clearing the shared HTTP client's cache when one exists. On success without the
     * delayed-config option, the password is stored only when remember-me is both checked and
     * enabled, and the listener is told; with the option, the listener is told only after
     * mdcRemoteRequest succeeds.
     */
    private void performLogin(final UserAccount userAccount) {
        CPSCustomerRecord customerRecord = userAccount.getCustomerRecord();
        final String username = usernameTextField.getText().toString().trim();
        final String password = (isPasswordReset) ? newPasswordTextField.getText().toString().trim() : passwordTextField.getText().toString().trim();

        IHttpClient webClient = HttpClientWrapper.getSharedClient();
        if (webClient != null) {
            webClient.clearCache();
        }

        final IRequestHandler loginHandler = new IRequestHandler() {

            @Override
            public void requestSucceeded() {
                if(!MobileToolsApplication.isDelayAppRequestConfig()) {
                    if(rememberMeField.isChecked() && MobileToolsApplication.isRememberMeEnabled()) {
                        userAccount.setPassword(password);
                    } else {
                        userAccount.setPassword(null);
                    }
                    listener.onLoginSuccessful(username);
                }
                else{
                    mdcRemoteRequest(username);
                }
            }

            @Override
            public void requestFailed(String errorMessage) {
                // Clearing the stored password keeps onCreateViewContent from starting another
                // automatic login with credentials that just failed.
                userAccount.setPassword(null);
                loginButton.setEnabled(true);
                customerButton.setEnabled(true);
                // The update button is re-enabled too, because this login may have followed a
                // password reset.
                updateButton.setEnabled(true);
                // A login that follows a password reset fails on the reset page: the login page,
                // which shows the message, comes back.
                if (usernameLoginFlipper.getCurrentView().getId() == R.id.password_reset_dialog) {
                    usernameLoginFlipper.showPrevious();
                }
                // A null message becomes the generic failure text; a message equal to the
                // expired-password string opens the reset prompt, and that message is still shown
                // inline behind it.
                if (errorMessage == null) {
                    errorMessage = getString(R.string.mf_login_GenericAuthenticationFailed);
                } else if(errorMessage.equals(getString(R.string.PASSWORD_EXPIRED_EXCEPTION))) {
                    showPasswordResetDialog();
                }
                incorrectCredentialsText.setAlpha(1f);
                incorrectCredentialsText.setText(errorMessage);
                usernameSeparator.setBackgroundColor(ContextCompat.getColor(UsernameLoginFragment.this.getContext(), R.color.incorrectCredentialsTextColor));
                passwordSeparator.setBackgroundColor(ContextCompat.getColor(UsernameLoginFragment.this.getContext(), R.color.incorrectCredentialsTextColor));
                // The mask is hidden and the logging-in flag cleared last, once the error is
                // shown.
                loadingMask.hideLoadingMask();
                userAccount.setLoggingIn(false);
            }
        };
        userAccount.getLoginProvider().login(username, password, customerRecord, loginHandler);
    }

    private void mdcRemoteRequest(final String username) {
        // A new SessionCacheManager serves each call; the success details are ignored and only the
        // username is passed on.
        SessionCacheManager cacheManager = new SessionCacheManager();

        final ISessionCacheHandler mdcHandler = new ISessionCacheHandler() {

            @Override
            public void onSuccess(String details) {
                listener.onLoginSuccessful(username);
            }

            @Override
            public void onFailure(String errorMessage) {

                Log.e(TAG, "MDC Request Failed: " + errorMessage);
                onRequestFailure(errorMessage);
            }
        };

        cacheManager.fetchRemoteMdcStore(mdcHandler);
    }

    /**
     * If a login request fails, display an error message and hide the loading mask.
     *
     * @param errorMessage the error message to display to the user
     */
    private void onRequestFailure(String errorMessage) {
        // Allow the user to login again
        MainApplication.getInstance().getUserAccount().setLoggingIn(false);
        // Re-enables the two login-page buttons that attemptLogin disabled.
        loginButton.setEnabled(true);
        customerButton.setEnabled(true);
        loadingMask.hideLoadingMask();
        // Display the error
        ViewUtils.createErrorDialog(errorMessage, getActivity());
    }

    /**
     * The OK button moves the flipper to the next page, the reset page; closing the dialog any
     * other way leaves the login page showing.
     */
    private void showPasswordResetDialog() {
        AlertDialog.Builder pwdResetAlertDialogBuilder = new AlertDialog.Builder(getActivity());
        pwdResetAlertDialogBuilder.setMessage(getString(R.string.mf_login_PasswordHasExpired));
        pwdResetAlertDialogBuilder.setPositiveButton(R.string.mf_login_Password_Reset_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface alertDialog, int which) {
                usernameLoginFlipper.showNext();
            }
        });
        AlertDialog alertDialog = pwdResetAlertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Validates the reset page in order. For example, old "a" with new and confirm empty marks new
     * and confirm; old empty with new "x" and confirm "x" marks old; old "a", new "x" and confirm
     * "" fails the match check.
     */
    private void attemptPasswordReset() {
        passwordIncorrectCredentialsText.setAlpha(0f);
        oldPasswordSeparator.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.loginFieldSeparatorDefaultColor));
        newPasswordSeparator.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.loginFieldSeparatorDefaultColor));
        confirmPasswordSeparator.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.loginFieldSeparatorDefaultColor));

        String oldPassword = oldPasswordTextField.getText().toString().trim();
        String newPassword = newPasswordTextField.getText().toString().trim();
        String confirmPassword = confirmPasswordTextField.getText().toString().trim();

        if(oldPassword.isEmpty() && newPassword.isEmpty() && confirmPassword.isEmpty()) {
            markFieldAsInvalid(passwordIncorrectCredentialsText, oldPasswordSeparator,R.string.mf_login_OldNewPasswordRequired);
            markFieldAsInvalid(passwordIncorrectCredentialsText, newPasswordSeparator,R.string.mf_login_OldNewPasswordRequired);
            markFieldAsInvalid(passwordIncorrectCredentialsText, confirmPasswordSeparator,R.string.mf_login_OldNewPasswordRequired);

        }else if(newPassword.isEmpty() && confirmPassword.isEmpty()) {
            markFieldAsInvalid(passwordIncorrectCredentialsText, newPasswordSeparator,R.string.mf_login_OldNewPasswordRequired);
            markFieldAsInvalid(passwordIncorrectCredentialsText, confirmPasswordSeparator,R.string.mf_login_OldNewPasswordRequired);

        } else if(oldPassword.isEmpty()) {
            markFieldAsInvalid(passwordIncorrectCredentialsText, oldPasswordSeparator,R.string.mf_login_OldNewPasswordRequired);

        } else if(!newPassword.equals(confirmPassword)) {
            markFieldAsInvalid(passwordIncorrectCredentialsText, newPasswordSeparator, R.string.mf_login_PasswordsDonotMatch);
            markFieldAsInvalid(passwordIncorrectCredentialsText, confirmPasswordSeparator,R.string.mf_login_PasswordsDonotMatch);

        } else {
            // Only the update button is disabled here, since the login and customer buttons belong
            // to the other page.
            updateButton.setEnabled(false);
            loadingMask.showLoadingMask();

            UserAccount userAccount = MainApplication.getInstance().getUserAccount();
            performPasswordReset(userAccount);
        }
    }

    /**
     * Reads the fields again rather than taking the values already checked. Success sets
     * isPasswordReset before performLogin, so that login sends the new password; failure shows the
     * error on the reset page and clears both the stored password and the login page's password
     * field.
     */
    private void performPasswordReset(final UserAccount userAccount) {
        CPSCustomerRecord customerRecord = userAccount.getCustomerRecord();
        final String oldPassword = oldPasswordTextField.getText().toString().trim();
        final String newPassword = newPasswordTextField.getText().toString().trim();

        final IRequestHandler resetPassHandler = new IRequestHandler() {

            @Override
            public void requestSucceeded() {
                isPasswordReset = true;
                performLogin(userAccount);
            }

            @Override
            public void requestFailed(String errorMessage) {
                userAccount.setPassword(null);
                passwordTextField.setText(null);
                updateButton.setEnabled(true);
                if (errorMessage == null) {
                    errorMessage = getString(R.string.mf_login_GenericAuthenticationFailed);
                }
                passwordIncorrectCredentialsText.setAlpha(1f);
                passwordIncorrectCredentialsText.setText(errorMessage);
                oldPasswordSeparator.setBackgroundColor(ContextCompat.getColor(UsernameLoginFragment.this.getContext(), R.color.incorrectCredentialsTextColor));
                newPasswordSeparator.setBackgroundColor(ContextCompat.getColor(UsernameLoginFragment.this.getContext(), R.color.incorrectCredentialsTextColor));
                confirmPasswordSeparator.setBackgroundColor(ContextCompat.getColor(UsernameLoginFragment.this.getContext(), R.color.incorrectCredentialsTextColor));
                loadingMask.hideLoadingMask();
            }
        };
        userAccount.getLoginProvider().resetPassword(oldPassword,newPassword, customerRecord, resetPassHandler);
    }


    /**
     * Verifies listener implementation
     *
     * @param context context expected to implement Listener
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement Listener; otherwise the cast fails and a
            // ClassCastException naming the host and TAG is thrown.
            listener = (Listener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement Listener for " + TAG);
        }
    }

    /**
     * Methods used by parent Activity
     */
    public interface Listener {
        /**
         * Receives the trimmed username, either straight from a successful login or after the
         * remote session store has been fetched.
         */
        void onLoginSuccessful(String username);

        /**
         * Called when the analytics link, shown only when analytics is enabled, is clicked.
         */
        void onShowAnalytics();

        /**
         * Called when the customer button is clicked.
         */
        void onShowCustomerChange();
    }

}
