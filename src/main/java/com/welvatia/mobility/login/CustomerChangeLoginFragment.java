package com.welvatia.mobility.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.networking.UserAccount;
import com.welvatia.mobility.session.AppConfigManager;
import com.welvatia.mobility.ui.views.LoadingMask;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user type or pick a stored customer ID and checks it through UserAccount. The listener
 * is notified only on success. The host activity must implement Listener.
 */
public class CustomerChangeLoginFragment extends Fragment implements View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener {
    private static final String CURRENT_ERROR_MESSAGE_KEY = "CurrentErrorMessageKey";
    private static final String CURRENT_CUSTOMER_ID_KEY = "CurrentCustomerIdKey";
    private static final String TAG = CustomerChangeLoginFragment.class.getSimpleName();
    private EditText customerIdTextField;
    private TextView errorMessageTextView;
    private ListPopupWindow customerIdList;
    private List<String> customerIdListItems = new ArrayList<>();
    private Listener listener;
    private LoadingMask loadingMask;
    private String currentCustomerId;

    public interface Listener {
        void onCustomerChangeSuccess();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.customer_change_login_fragment, container, false);
        final UserAccount userAccount = MainApplication.getInstance().getUserAccount();

        errorMessageTextView = (TextView) view.findViewById(R.id.customerErrorMsg);
        customerIdTextField = (EditText) view.findViewById(R.id.customerIdField);

        // Show the drop down arrow in case there are more than 1 customer account on the device.
        if (userAccount.getStoredCustomerIdList() != null) {
            if (userAccount.getStoredCustomerIdList().size() > 1) {
                setDropDownIcon(R.drawable.drop_down_arrow_down);
                // The arrow and its touch handling appear only when more than one ID is stored.
                customerIdTextField.setOnTouchListener(this);
            }
            // A copy, so reordering for the popup leaves the UserAccount list unchanged. This
            // assignment must come before the adapter is created, because the adapter keeps this
            // reference.
            customerIdListItems = new ArrayList<>(userAccount.getStoredCustomerIdList());
        }

        customerIdList = new ListPopupWindow(getActivity());
        currentCustomerId = userAccount.getStoredCustomerId();

        // On drop down list popup window show, check Event.GetX() for whether the click was on arrow or customerID.
        // If customerID clicked then set the text on the field to the value.
        // If arrow was clicked then show the drop down list.
        customerIdList.setAdapter(new CustomerIdListAdapter(customerIdListItems));
        customerIdList.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.menu_dropdown_panel_jdatheme));
        customerIdList.setAnchorView(customerIdTextField);
        customerIdList.setModal(true);
        customerIdList.setOnItemClickListener(this);
        customerIdList.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Any dismissal, including selecting an item, turns the arrow back to pointing
                // down.
                setDropDownIcon(R.drawable.drop_down_arrow_down);
            }
        });

        final Button submitButton = (Button) view.findViewById(R.id.submitButton);
        submitButton.setOnClickListener(this);

        loadingMask = new LoadingMask(getActivity());
        String defaultCustomerId = "";
        if (currentCustomerId != null && !currentCustomerId.isEmpty()) {
            defaultCustomerId = currentCustomerId;
        }

        // Field text saved in the bundle wins over the stored ID. An empty saved value falls back
        // to the default.
        customerIdTextField.setText(getCustomerIdContents(savedInstanceState, defaultCustomerId));
        customerIdTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        customerIdTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Both the IME Done action and a hardware Enter key-down submit. Returning false
                // lets the default editor handling continue.
                if (actionId == EditorInfo.IME_ACTION_DONE || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    submitButton.performClick();
                }
                return false;
            }
        });

        restoreErrorMessage(savedInstanceState);
        AppConfigManager.getAppConfigModel().clearBrandingFromStatusBar(getActivity());
        return view;
    }

    /**
     * Fetch the current contents of the customer ID field from the saved bundle or use the default.
     *
     * @param savedInstanceState The saved state of the fragment.
     * @param defaultContents The default customer ID to use if one not found in the bundle.
     * @return The new contents that should be displayed on customer ID field.
     */
    private String getCustomerIdContents(Bundle savedInstanceState, String defaultContents) {
        String customerIdContents = defaultContents;
        if (savedInstanceState != null) {
            String savedCustomerId = savedInstanceState.getString(CURRENT_CUSTOMER_ID_KEY, "");
            if (!savedCustomerId.isEmpty()) {
                customerIdContents = savedCustomerId;
            }
        }

        return customerIdContents;
    }

    /**
     * If a saved error was present in the saved bundle then restore it.
     *
     * @param savedInstanceState The saved state of the fragment.
     */
    private void restoreErrorMessage(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String currentErrorMessage = savedInstanceState.getString(CURRENT_ERROR_MESSAGE_KEY);
            if (currentErrorMessage != null && !currentErrorMessage.isEmpty()) {
                showErrorMessage(currentErrorMessage);
            }
        }
    }

    /**
     * Wraps the fragment's list by reference, so changes to that list show on the next show().
     */
    private static final class CustomerIdListAdapter extends BaseAdapter implements ListAdapter {
        private List<String> customerIds;

        private CustomerIdListAdapter(List<String> customerIds) {
            this.customerIds = customerIds;
        }

        @Override
        public int getCount() {
            return customerIds.size();
        }

        @Override
        public Object getItem(int position) {
            return customerIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(parent.getContext());
                v = vi.inflate(R.layout.customer_change_list_item, parent, false);
            }

            // Set text for the current customer ID in the field.
            TextView customerIdText = ((TextView) v.findViewById(R.id.list_item_text));
            customerIdText.setText(customerIds.get(position));
            customerIdText.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.customerIdFontColor));

            // Position 0 holds the current ID after onTouch reorders the list, so it gets the
            // highlight colour.
            if (position == 0) {
                customerIdText.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.primary));
            }
            return v;
        }
    }

    /**
     * Sets the icon for the EditText drop down menu.
     * @param iconResource The resource ID of the drawable to use.
     */
    private void setDropDownIcon(int iconResource) {
        final Drawable dropDownArrow = ContextCompat.getDrawable(getContext(), iconResource);
        if (dropDownArrow != null) {
            dropDownArrow.setColorFilter(ContextCompat.getColor(getContext(), R.color.primary), PorterDuff.Mode.MULTIPLY);
            customerIdTextField.setCompoundDrawablesWithIntrinsicBounds(null, null, dropDownArrow, null);
        }
    }

    /**
     * Helper method that displays an error message below the customerIdField along with a red
     * border around the textfield.
     *
     * @param message The message that needs to be displayed
     */
    private void showErrorMessage(String message) {
        customerIdTextField.setBackgroundResource(R.drawable.edittext_error);
        errorMessageTextView.setVisibility(View.VISIBLE);
        errorMessageTextView.setText(message);
    }

    /**
     * Helper method that hides an error message below the customerIdField along with a red
     * border around the textfield.
     */
    private void hideErrorMessage() {
        customerIdTextField.setBackgroundResource(R.drawable.edittext_default);
        errorMessageTextView.setVisibility(View.GONE);
        errorMessageTextView.setText("");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString(CURRENT_CUSTOMER_ID_KEY, customerIdTextField.getText().toString());
        // The message is saved only while visible; otherwise null is stored and nothing is
        // restored.
        savedInstanceState.putString(CURRENT_ERROR_MESSAGE_KEY, errorMessageTextView.getVisibility()
                == View.VISIBLE ? errorMessageTextView.getText().toString() : null);
    }

    /**
     * Obtains the customer record for the entered customer ID and notifies the listener on success.
     * The customerID input is verified before doing so.
     *
     * @param view The view that was clicked
     */
    @Override
    public void onClick(View view) {
        // The ID is trimmed, so input that is only whitespace counts as empty.
        final String customerId = customerIdTextField.getText().toString().trim();
        if (customerId.isEmpty()) {
            showErrorMessage(getResources().getString(R.string.mf_cps_NoCustomerIdPresent));
        } else {
            // The mask covers the whole request. Both callbacks hide it before updating the UI.
            loadingMask.showLoadingMask();
            UserAccount userAccount = MainApplication.getInstance().getUserAccount();

            userAccount.obtainCustomerRecordForCustomer(customerId, true, new IRequestHandler() {
                @Override
                public void requestSucceeded() {
                    loadingMask.hideLoadingMask();
                    hideErrorMessage();
                    listener.onCustomerChangeSuccess();
                }

                @Override
                public void requestFailed(String message) {
                    loadingMask.hideLoadingMask();
                    showErrorMessage(message);
                }
            });
        }
    }

    /**
     * Sets the selected ID to the correct index from the drop down list.
     * @param parent The AdapterView where the click happened.
     * @param view The view within the AdapterView that was clicked (this
     *            will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id The row id of the item that was clicked.
     *
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Remembered so the next opening of the popup moves this ID to the top.
        currentCustomerId = customerIdListItems.get(position);
        customerIdTextField.setText(currentCustomerId);
        customerIdList.dismiss();
    }

    /**
     * Displays the drop down list on tapping on drop down arrow.
     * @param view The view the touch event has been dispatched to.
     * @param event The MotionEvent object containing full information about
     *              the event.
     * @return True if the listener has consumed the event, false otherwise.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean tap = event.getAction() == MotionEvent.ACTION_UP;
        // Index 2 is the right drawable, the arrow. With a view width of 600 and an arrow width of
        // 48, only x >= 552 counts as a tap on the arrow.
        boolean tapOnDropdownArrow = event.getX() >= view.getWidth()
                - ((EditText) view).getCompoundDrawables()[2].getBounds().width();
        // An empty list never opens the popup.
        boolean customerIdListPopulated = customerIdListItems.size() > 0;

        if (tap && tapOnDropdownArrow && customerIdListPopulated) {
            setDropDownIcon(R.drawable.drop_down_arrow_up);
            // The current ID, if the list holds it, is moved to the front before the popup opens.
            // The adapter holds this same list, so the popup shows the new order. The adapter
            // colours position 0 as current, and setSelection(0) points at it.
            int prevSelectedPosition = customerIdListItems.indexOf(currentCustomerId);

            if (prevSelectedPosition != -1) {
                customerIdListItems.remove(prevSelectedPosition);
                customerIdListItems.add(0, currentCustomerId);
            }

            // Fixed popup height, in pixels.
            customerIdList.setHeight(500);
            customerIdList.show();
            customerIdList.setSelection(0);
            view.performClick();
            return true;
        }

        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (Listener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement Listener for " + TAG);
        }
    }
}
