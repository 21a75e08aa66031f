package com.welvatia.mobility.networking;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.welvatia.mobility.MobileToolsApplication;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.login.ILoginProvider;
import com.welvatia.mobility.login.IRequestHandler;
import com.welvatia.mobility.networking.cognos.CognosLoginProvider;
import com.welvatia.mobility.networking.cps.CPSCustomerRecord;
import com.welvatia.mobility.networking.gcp.GcpLoginProvider;
import com.welvatia.mobility.networking.jda.JdaLoginProvider;
import com.welvatia.mobility.networking.openaccess.OpenAccessLoginProvider;
import com.welvatia.mobility.networking.refs.RefsLoginProvider;
import com.welvatia.mobility.session.ISessionCacheHandler;
import com.welvatia.mobility.session.SessionCacheManager;
import com.welvatia.mobility.ui.models.NotificationCenter;
import com.welvatia.mobility.util.EncryptionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

/**
 * The user account is an abstraction depending on the login provider.
 * Some login providers will have an account back end, some will not, so this class
 * is to manage a common interface of a user account between the environments
 */
public class UserAccount
{
	public static final String MFUSER_ACCOUNT_LOGGED_IN = "MFUserAccountLoggedIn";
	public static final String MFUSER_ACCOUNT_LOGGED_OUT = "MFUserAccountLoggedOut";

	private static final String TAG = UserAccount.class.getName();

	private boolean _autoDetect = false;
	private CPSCustomerRecord _customerRecord;
	private ILoginProvider _loginProvider;
	private boolean _loggedIn;
	private List<String> _roles;
	private boolean _isLoggingIn;

	private boolean _isPreviousCustomer;

	public void logout(final Context context)
	{
		// The demo check reads _customerRecord, so it must run before the record is cleared below.
		// Demo records skip the provider logout, and so does a second logout, which finds the
		// record already cleared while the provider stays set.
		if (null != _loginProvider && null != _customerRecord && !_customerRecord.isDemo())
		{
			_loginProvider.logout(context);
		}
		setPassword(null);
		_customerRecord = null;
		_roles = null;
		// This runs last so that listeners of the logged-out notification already see the
		// password, record and roles cleared.
		setLoggedIn(false);
	}

	/**
	 * Detects to see if the login provider can be determined for the customer record
	 *
	 * @param customerRecord
	 * 		the customer record of which to detect
	 *
	 * @return true if the login provider could be determined, else false of there was a problem
	 */
	public boolean detectLoginProvider(CPSCustomerRecord customerRecord)
	{
		boolean result = false;
		if (null != customerRecord)
		{
			/*
			 * Auto-detect version - try each login provider and see if any accepts the customer record
			 */
			if (_autoDetect)
			{
				// Add new login providers here
				ILoginProvider[] loginProviders = new ILoginProvider[]{
						new RefsLoginProvider(),
						new JdaLoginProvider(),
						new GcpLoginProvider(),
						new OpenAccessLoginProvider(),
						new CognosLoginProvider()
				};

				// The first provider in array order that accepts the record wins, so the order
				// above decides ties. SSO records are accepted only through
				// isValidSsoCustomerRecord.
				for (ILoginProvider loginProvider : loginProviders)
				{
					if ((loginProvider.isValidCustomerRecord(customerRecord) && !customerRecord.isSso()) ||
							loginProvider.isValidSsoCustomerRecord(customerRecord))
					{
						_customerRecord = customerRecord;
						_loginProvider = loginProvider;
						return true;
					}
				}
				// When no provider matches, the record and provider keep their earlier values.
				Log.e(TAG, "Failed to determine the login provider");
			}
			else
			{
				//we don't need to detect the login provider because we know it already in this environment
				result = true;
				// The login provider is not touched here; it has to be set separately through
				// setLoginProvider.
				_customerRecord = customerRecord;
			}
		}
		return result;
	}


	/**
	 * Obtains the environment and associated customer record
	 *
	 * @param customerId
	 *        customer ID of the customer record to return
	 *
	 * @param forceUpdate
	 *        true to force an update to the session cache, else false to use the default logic
	 *
	 * @param completionHandler
	 *        completion handler in which to be called at the completion of running
	 */
	public void obtainCustomerRecordForCustomer(String customerId, final boolean forceUpdate, final IRequestHandler completionHandler)
	{
		// The session cache response string is dropped; the handler only learns success or the
		// error message.
		SessionCacheManager scManager = new SessionCacheManager();
		scManager.obtainEnvironmentForCustomer(customerId, forceUpdate, new ISessionCacheHandler()
		{
		   @Override
		   public void onSuccess(String response)
		   {
				   completionHandler.requestSucceeded();
		   }

		   @Override
		   public void onFailure(String errorMessage)
		   {
			   completionHandler.requestFailed(errorMessage);
		   }
	   }
		);
	}

	public CPSCustomerRecord getCustomerRecord()
	{
		return _customerRecord;
	}

	public void setCustomerRecord(CPSCustomerRecord customerRecord)
	{
		this._customerRecord = customerRecord;
	}

	public void setAutoDetect(boolean autoDetect)
	{
		this._autoDetect = autoDetect;
	}

	public ILoginProvider getLoginProvider()
	{
		return _loginProvider;
	}

	public void setLoginProvider(ILoginProvider loginProvider)
	{
		_loginProvider = loginProvider;
	}

	public boolean isLoggedIn()
	{
		return _loggedIn;
	}

	public void setLoggedIn(boolean loggedIn)
	{
		_loggedIn = loggedIn;
		// Every call pushes a notification, even when the state has not changed.
		NotificationCenter.pushNotification(_loggedIn ? MFUSER_ACCOUNT_LOGGED_IN : MFUSER_ACCOUNT_LOGGED_OUT, this);
	}

	public boolean isLoggingIn()
	{
		return _isLoggingIn;
	}

	public void setLoggingIn(boolean isLoggingIn)
	{
		_isLoggingIn = isLoggingIn;
	}

	public String getStoredCustomerId ()
	{
		return MainApplication.getInstance().getPreferences().getString(CUSTOMER_ID_KEY, null);
	}

	public void setStoredCustomerId(String customerId)
	{
		// The comparison ignores case. On a match nothing is written, so the stored spelling is
		// kept and the customer counts as a previous one.
		String storedCustomerId = getStoredCustomerId();
		if(storedCustomerId != null && storedCustomerId.equalsIgnoreCase(customerId)){
			_isPreviousCustomer = true;
		}else {
			// Only make a shared preference edit if the whole critera isn't checked
			final SharedPreferences.Editor editor = MainApplication.getInstance().getPreferences().edit();
			editor.putString(CUSTOMER_ID_KEY, customerId);
			editor.apply();
			_isPreviousCustomer = false;
		}
	}

	private List<String> _customerIdList = new ArrayList<>();
	public void addToStoredCustomerIdList(String customerId)
	{
		// The list is rebuilt from the stored set on each call, and the set is copied because sets
		// returned by SharedPreferences must not be modified. The store is a HashSet, so order is
		// not kept. Duplicates are skipped without a write.
		if(getStoredCustomerIdList() != null)
		{
			_customerIdList = new ArrayList<>(getStoredCustomerIdList());
		}
		if (!_customerIdList.contains(customerId))
		{
			_customerIdList.add(customerId);
			//Save customer Id in a stack using sharedPreference.
			final SharedPreferences.Editor editor = MainApplication.getInstance().getPreferences().edit();
			Set<String> set = new HashSet<>();
			set.addAll(_customerIdList);
			editor.putStringSet(CUSTOMER_ID_LIST_KEY, set);
			editor.apply();
		}
	}

	public Set<String> getStoredCustomerIdList()
	{
		return MainApplication.getInstance().getPreferences().getStringSet(CUSTOMER_ID_LIST_KEY, null);
	}


	public boolean isStoredCustomerDemoFlag ()
	{
		return MainApplication.getInstance().getPreferences().getBoolean(CUSTOMER_DEMO_FLAG_KEY, false);
	}

	public void setStoredCustomerDemoFlag(boolean customerDemoFlag)
	{
		final SharedPreferences.Editor editor = MainApplication.getInstance().getPreferences().edit();
		editor.putBoolean(CUSTOMER_DEMO_FLAG_KEY, customerDemoFlag);
		editor.apply();
	}

	public String getUserName ()
	{
		return MainApplication.getInstance().getPreferences().getString(USERNAME_KEY, null);
	}

	public void setUserName(final String userName)
	{
		final SharedPreferences.Editor editor = MainApplication.getInstance().getPreferences().edit();
		editor.putString(USERNAME_KEY, userName);
		editor.apply();
	}

	public String getPassword() {
		String password = null;

		// With remember-me off, reading also erases any stored password and always returns null.
		if (!MobileToolsApplication.isRememberMeEnabled()) {
			setPassword(null);
		} else {
			if (_crypt == null) {
				_crypt = new EncryptionUtils(ENCRYPT_KEY);
			}
			final String passwordEncrypt = MainApplication.getInstance().getPreferences().getString(PASSWORD_KEY, null);
			if (passwordEncrypt != null) {
				password = _crypt.cipherOperation(Cipher.DECRYPT_MODE, passwordEncrypt);
			}
		}

		return password;
	}

	private EncryptionUtils _crypt;
	public void setPassword(final String password)
	{
		if (_crypt == null) {
			_crypt = new EncryptionUtils(ENCRYPT_KEY);
		}

		String passwordEncrypt = null;
		// With remember-me off, null is written, and putString(null) removes the stored password.
		if (MobileToolsApplication.isRememberMeEnabled()) {
			passwordEncrypt = _crypt.cipherOperation(Cipher.ENCRYPT_MODE, password);
		}

		// A null password also clears the encryption helper through delete(), so the next
		// password is encrypted under a new key.
		if (password == null)
		{
			_crypt.delete();
			_crypt = null;
		}

		final SharedPreferences.Editor editor = MainApplication.getInstance().getPreferences().edit();
		editor.putString(PASSWORD_KEY, passwordEncrypt);
		editor.apply();
	}

	/**
	 * Get the current user's last logged in date.
	 *
	 * @return The date the user last logged in, or the current
	 * date if the last logged in date doesn't exist.
	 */
	public long getUserLastLoggedInDate()
	{
		final SharedPreferences sharedPreferences = MainApplication.getInstance().getPreferences();
		// The entry is keyed by the user name itself. It holds List.toString output such as
		// "[false, 1690000000000]", which is stripped of its brackets and split on ", ". Index 1
		// holds the time in milliseconds.
		String dateEntry = sharedPreferences.getString(getUserName(), null);
		long returnDate;
		if (dateEntry != null)
		{
			List<String> dateList = Arrays.asList(dateEntry.substring(1, dateEntry.length() - 1).split(", "));
			returnDate = Long.parseLong(dateList.get(1));
		}
		else
		{
			// A missing entry yields the current time, so a user with no record is never reported
			// as inactive.
			returnDate = new Date().getTime();
		}
		return returnDate;
	}

	/**
	 * Set the current user's last logged in date and the first time user flag.
	 *
	 * @param date The date to set.
	 * @param firstTimeUser value to set 'isFirstTimeUser' flag
	 */
	public void setUserLastLoggedInDateAndFirstTimeUser(Date date, final boolean firstTimeUser)
	{
		final SharedPreferences.Editor editor = MainApplication.getInstance().getPreferences().edit();
		List<String> dateList = new ArrayList<>();
		// Index 0 is the first-time flag and index 1 the epoch milliseconds. isFirstTimeUser and
		// getUserLastLoggedInDate parse exactly this List.toString format, so the layout must stay
		// in step with them.
		dateList.add(0, String.valueOf(firstTimeUser));
		dateList.add(1, String.valueOf(date.getTime()));
		editor.putString(getUserName(), dateList.toString());
		editor.apply();
	}

	/**
	 * Determines if the current user is inactive. Inactive meaning they haven't
	 * logged in for 90 days.
	 *
	 * @param currentDateTime The current time to check if the user is inactive.
	 */
	public boolean isUserInActive(Date currentDateTime)
	{
		long diff = currentDateTime.getTime() - getUserLastLoggedInDate();
		// The conversion truncates: 89 days and 23 hours gives 89, which is not inactive. A
		// last-login time in the future gives a negative value and also counts as active.
		long duration = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
		return duration >= 90;
	}

	/**
	 * Determines if the current user is a first time user.
	 *
	 * @return true if the user is a first time user, false otherwise.
	 */
	public boolean isFirstTimeUser()
	{
		final SharedPreferences sharedPreferences = MainApplication.getInstance().getPreferences();
		String dateEntry = sharedPreferences.getString(getUserName(), null);
		// A user with no stored entry counts as a first-time user.
		boolean isFirstTimeUser = true;
		if (dateEntry != null)
		{
			final List<String> dateList = Arrays.asList(dateEntry.substring(1, dateEntry.length() - 1).split(", "));
			isFirstTimeUser = Boolean.parseBoolean(dateList.get(0));
		}
		return isFirstTimeUser;
	}

	public boolean isPreviousCustomer() {
		return _isPreviousCustomer;
	}


	////////////////////////////////////////////////////////////////////////////////////////////////
	// Security related information

	private static final String CUSTOMER_ID_KEY = "customerId";
	private static final String CUSTOMER_DEMO_FLAG_KEY = "customerDemoFlag";
	private static final String CUSTOMER_ID_LIST_KEY = "customerIdList";
	private static final String USERNAME_KEY = "username";
	private static final String PASSWORD_KEY = "password";
	private static final String ENCRYPT_KEY = "JDAPasswordKey";

	public String getPreferredLanguageCode() {
		// This needs a login provider to be set. Only the language part is returned, such as "en".
		Locale locale = _loginProvider.getUserLocale();
		return locale.getLanguage();
	}

	public String getPreferredLocale() {
		Locale locale = _loginProvider.getUserLocale();
		// This returns the full form such as "en_US", unlike getPreferredLanguageCode.
		return locale.toString();
	}

	public List<String> getRoles() {
		return _roles;
	}

	public void setRoles(List<String> roles) {
		this._roles = roles;
	}
}
