/*
 * Collects first name, last name, SSN and date of birth, checks each is filled and the date valid,
 * then runs RegistrationTask to post them to the login server's registerUser/ endpoint with the
 * SSN encrypted by AESCipher. The task writes the reply into this activity's fields from the
 * background thread, and onPostExecute reads them on the UI thread. An already registered user
 * goes on to LoginActivity, a new one to RegisterCredentialsActivity, and a failure shows its
 * message in the error view. A session key in the reply is stored as a webview cookie and on
 * MhcUser.
 */
package com.obberex.mhc;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.obberex.mhcsdk.AESCipher;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.RootCheckUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class RegisterNameActivity extends Activity {

    private static final String TAG = "RegisterNameActivity";

    /**
     * username and email come from the server reply in RegistrationTask and are forwarded to the
     * next screen; the other strings are captured from the form by initiateRegistrationStep1.
     */
    String username;
    String email;
    String firstName;
    String lastName;
    String ssn;
    /**
     * Holds the form's MM/dd/yyyy text, replaced by the yyyy-MM-dd form once validation passes.
     */
    String dob;
    /**
     * Shows server-side failures; field problems are reported with setError on the fields instead.
     */
    TextView errorMsgView;
    /**
     * Set from the reply's userIsAlreadyRegistered; true routes to LoginActivity instead of
     * RegisterCredentialsActivity.
     */
    boolean userAlreadyRegistered = false;

    /**
     * Stays empty unless the reply carries passwordPolicy; passed on to
     * RegisterCredentialsActivity as password_policy.
     */
    String passwordPolicy = "";
    /**
     * Only set when the reply contains disallowRootedDevices; when true, onPostExecute runs the
     * root check before any navigation, even if the request failed.
     */
    boolean disallowRootedDevices = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.register_name_layout);

        // Tablets are locked to landscape, everything else to portrait.
        if (MhcUIHelper.isTablet(RegisterNameActivity.this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Button mRegStep1SignInButton = (Button) findViewById(R.id.reg_step1_button);
        mRegStep1SignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initiateRegistrationStep1();
            }
        });

        errorMsgView = (TextView) findViewById(R.id.reg_step1_errorView);

        final TextView dobView = (TextView) findViewById(R.id.reg_dob);
        dobView.setTag(dobView.getText().toString());
        dobView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is split on '/' and each part parsed as an int, so it must be empty or
                // MM/dd/yyyy; the listener below only ever writes that format.
                String dobVal = ((TextView) v).getText().toString();
                //  Default date to set if none has been set
                if (dobVal.isEmpty()) {
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                    dobVal = sdf.format(cal.getTime());
                }
                // For 03/15/1980 this gives month 2 (DatePicker months are zero-based), day 15,
                // year 1980; an empty field opens the picker on today.
                String[] dobParts = dobVal.split("/");
                int initMonth = Integer.parseInt(dobParts[0]) - 1;
                int initDay = Integer.parseInt(dobParts[1]);
                int initYear = Integer.parseInt(dobParts[2]);

                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

                    public void onDateSet(DatePicker datepicker, int selectedYear, int selectedMonth,
                                          int selectedDay) {

                        // Time.set takes day, zero-based month and year, matching the listener's
                        // arguments, and the result is formatted back to MM/dd/yyyy for the field.
                        Time chosenDate = new Time();
                        chosenDate.set(selectedDay, selectedMonth, selectedYear);

                        long dt = chosenDate.toMillis(true);
                        CharSequence strDate = DateFormat.format("MM/dd/yyyy", dt);

                        dobView.setText(strDate.toString());
                        // Clears a required or invalid-date error left by an earlier submit.
                        dobView.setError(null);
                    }
                };

                DatePickerDialog startDatePicker = MhcUIHelper.getHoloDatePicker(RegisterNameActivity.this, listener, initYear, initMonth, initDay);
                startDatePicker.setMessage(getResources().getString(R.string.select_dob));
                startDatePicker.show();
            }
        });

        findViewById(R.id.login_form);

        final Activity activity = this;

        // The support link sends through MhcUIHelper.sendSupportEmail, not this class's own
        // sendSupportEmail.
        final TextView supportButton = (TextView) findViewById(R.id.support_textView);
        supportButton.setText("Support");
        supportButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MhcUIHelper.sendSupportEmail(activity);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actions_bar_menu, menu);

        // The shared action-bar menu carries edit, cancel, delete and submit actions that this
        // screen hides; only the info item stays.
        MenuItem editItem = menu.findItem(R.id.action_edit);
        editItem.setVisible(false);
        MenuItem cancelItem = menu.findItem(R.id.action_cancel);
        cancelItem.setVisible(false);
        MenuItem deleteItem = menu.findItem(R.id.action_delete);
        deleteItem.setVisible(false);
        MenuItem submitItem = menu.findItem(R.id.action_submit);
        submitItem.setVisible(false);

        MenuItem infoItem = menu.findItem(R.id.action_infoContent);

        MhcThemeManager.styleInfoIconDefault(infoItem);

        // The info item uses a TextView action view, so its taps arrive on this listener rather
        // than in onOptionsItemSelected; both paths open the same Registration info content.
        final TextView infoButton = (TextView) infoItem.getActionView();

        int infoPadding = MhcUIHelper.getPadding(getApplicationContext(), 10);
        // Padding is 10 on left, top and bottom and 20 on the right, each converted by
        // MhcUIHelper.getPadding.
        infoButton.setPadding(infoPadding, infoPadding, MhcUIHelper.getPadding(getApplicationContext(), 20), infoPadding);

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayInfoContent();
            }
        });

        return super.onCreateOptionsMenu(menu);

    }

    private void displayInfoContent() {
        String targetUrl = MhcUtils.getUrlForApi("getInfoContent/Registration/");
        MhcUIHelper.showInfoContentDialog(this, targetUrl);
    }


    @Override
    public void onResume() {

        super.onResume();

        // Runs on every resume, so title, up arrow and page tracking are reapplied when the user
        // comes back from the next screen.
        MhcUIHelper.setActionBarTitle(this, "Register");

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();

        MhcUIHelper.trackPage(this, "Register Name");
    }

    @Override
    public void onBackPressed() {

        // The exit animation is set right after super.onBackPressed() so it applies to the
        // transition that call starts.
        super.onBackPressed();

        //      Slide in and Slide Out Animation.
        overridePendingTransition(0, R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The up arrow behaves like back, including the slide-out animation.
            onBackPressed();
            return true;
        }

        if (id == R.id.action_infoContent) {
            String targetUrl = MhcUtils.getUrlForApi("getInfoContent/Registration/");
            MhcUIHelper.showInfoContentDialog(this, targetUrl);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void initiateRegistrationStep1() {

        // Fields are checked in the order dob, SSN, last name, first name, and each failure
        // overwrites focusView, so the last failing check wins: with dob and first name both
        // empty, both show errors but first name gets focus.
        boolean cancel = false;
        View focusView = null;

        TextView dobView = (TextView) findViewById(R.id.reg_dob);
        dob = dobView.getText().toString();

        if (TextUtils.isEmpty(dob)) {
            dobView.setError(getString(R.string.error_field_required));
            focusView = dobView;
            cancel = true;
        } else if (!MhcUtils.validateDate(dob)) {
            dobView.setError(getString(R.string.error_invalid_date));
            focusView = dobView;
            cancel = true;
        } else {
            // Example: 03/15/1980 becomes 1980-03-15, the form sent to the server.
            dob = MhcUtils.formatDateString(dob, "MM/dd/yyyy", "yyyy-MM-dd");
        }

        final EditText ssnView = (EditText) findViewById(R.id.reg_ssn);
        // SSN is trimmed before the empty check; the names below are taken as typed.
        ssn = ssnView.getText().toString().trim();

        if (TextUtils.isEmpty(ssn)) {
            ssnView.setError(getString(R.string.error_field_required));
            focusView = ssnView;
            cancel = true;
        }

        final EditText lastNameView = (EditText) findViewById(R.id.reg_lastname);
        lastName = lastNameView.getText().toString();

        if (TextUtils.isEmpty(lastName)) {
            lastNameView.setError(getString(R.string.error_field_required));

            MhcUIHelper.addTextWatcher(lastNameView);

            focusView = lastNameView;
            cancel = true;
        }

        final EditText firstNameView = (EditText) findViewById(R.id.reg_firstname);
        firstName = firstNameView.getText().toString();

        if (TextUtils.isEmpty(firstName)) {
            firstNameView.setError(getString(R.string.error_field_required));

            MhcUIHelper.addTextWatcher(firstNameView);

            focusView = firstNameView;
            cancel = true;
        }

        if (cancel) {

            focusView.requestFocus();

        } else {

            // Only reached when every field passed; the task reads the fields assigned above, so
            // they must be set before execute.
            new RegistrationTask(RegisterNameActivity.this)
                    .execute((Void) null);
        }
    }

    private void initiateRegisterCredentials() {
        Intent intent = new Intent(RegisterNameActivity.this, RegisterCredentialsActivity.class);
        // Extras are keyed username_key, email_key and password_policy; username and email stay
        // null if no reply has supplied them.
        intent.putExtra("username_key", username);
        intent.putExtra("email_key", email);
        intent.putExtra("password_policy", passwordPolicy);

        // This activity is not finished, so back from the next screen returns here.
        startActivity(intent);

        //      Slide in and Slide Out Animation.
        overridePendingTransition(R.anim.slide_in_left, 0);
    }

    private void initiateLoginProcess() {
        Intent intent = new Intent(RegisterNameActivity.this, LoginActivity.class);
        intent.putExtra("username_key", username);
        // LoginActivity receives the username and the instruction text under login_instr.
        intent.putExtra("login_instr", "User Account Found. Please Login.");

        startActivity(intent);

        //      Slide in and Slide Out Animation.
        overridePendingTransition(R.anim.slide_in_left, 0);
    }


    public void sendSupportEmail() {
        Intent email = new Intent(Intent.ACTION_SENDTO);
        email.setData(Uri.parse("mailto:support@provider.example"));

        // The subject of the email
        String supportSubject = getResources().getString(R.string.supportSubject);
        email.putExtra(Intent.EXTRA_SUBJECT, supportSubject);

        // The body of the email
        String supportBody = getResources().getString(R.string.supportBody);
        email.putExtra(Intent.EXTRA_TEXT, supportBody);

        // ACTION_SENDTO with a mailto URI offers only mail apps, and FLAG_ACTIVITY_NEW_TASK starts
        // the chooser in a new task.
        email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(Intent.createChooser(email, "Send email"));
    }

    /**
     * Represents an asynchronous registration task that looks up the user
     * on the login server.
     */
    private class RegistrationTask extends MHCAsyncTask {

        /**
         * context is kept for the root check in onPostExecute; message stays empty unless a
         * failure path sets it.
         */
        Context context;
        String message = "";

        public RegistrationTask(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            try {

                // encrypt splits the SSN into an identifier and a secret sent as oid and shio; if
                // it throws, both remain empty strings and the request is still sent.
                String objectIdentifier = "", secret = "";
                AESCipher aesCipher = new AESCipher();

                try {
                    String[] encryptionResult = aesCipher.encrypt(ssn);
                    objectIdentifier = encryptionResult[0];
                    secret = encryptionResult[1];
                } catch (Exception ex) {
                    Log.e(TAG, "Error encrypting data: " + ex.toString());
                }

                String url = MhcUtils.getUrlForLoginServerApi("registerUser/");
                List<NameValuePair> params = new ArrayList<NameValuePair>();

                params.add(new NameValuePair("firstName", firstName));
                params.add(new NameValuePair("lastName", lastName));
                params.add(new NameValuePair("oid", objectIdentifier));
                params.add(new NameValuePair("shio", secret));
                params.add(new NameValuePair("dob", dob));
                params.add(new NameValuePair("isRecoverUser", "n"));

                // Any network or JSON failure throws into the outer catch, which reports the
                // generic server error string.
                JSONObject rootObj = MhcUtils.getAPIResult(url, params);

                Log.d(TAG, "registerUser response received");

                String status = rootObj.getString("status");

                // A non-success status fails with the server's error text, defaulting to "Active
                // user not found.".
                if (!status.equals("success")) {
                    message = MhcUtils.getErrorMessage(rootObj, "Active user not found.");
                    return false;
                }

                JSONObject data = rootObj.getJSONObject("data");

                // The username arrives encrypted and is decrypted only when both ou and shio are
                // present; otherwise username keeps whatever value it already had.
                if (data.has("ou") && data.has("shio")) {
                    username = AESCipher.decrypt(data.getString("ou"), data.getString("shio"));
                }

                if (data.has("email")) email = data.getString("email");

                if (data.has("userIsAlreadyRegistered"))
                    userAlreadyRegistered = data.getBoolean("userIsAlreadyRegistered");

                if (data.has("passwordPolicy")) passwordPolicy = data.getString("passwordPolicy");

                if (data.has("disallowRootedDevices"))
                    disallowRootedDevices = data.getBoolean("disallowRootedDevices");

                // Defaults to false when absent and is always stored, so a value kept from an
                // earlier reply is overwritten.
                boolean disallowGUICaching = false;

                if (data.has("disallowGUICaching"))
                    disallowGUICaching = data.getBoolean("disallowGUICaching");

                // Saved as the text true or false through MhcUIHelper.storeValue.
                MhcUIHelper.storeValue(getApplicationContext(), "|no|guich|", "" + disallowGUICaching);

                if (data.has("sessionKey")) {
                    // The cookie is set as sessionid=<key> for the host of the registerUser URL
                    // and synced so webviews send it.
                    CookieSyncManager.createInstance(getApplicationContext());
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptCookie(true);

                    String sessionKey = data.getString("sessionKey");
                    URL urlObj = new URL(url);

                    cookieManager.setCookie(urlObj.getHost(), "sessionid=" + sessionKey);
                    CookieSyncManager.getInstance().sync();
                    // API calls send MhcUser's session key (not the cookie store), and
                    // setUserInformation/ needs this registration session.
                    MhcUser.getInstance().setSessionKey(sessionKey);
                }

            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
                // Also covers a reply missing status or data, since JSONObject's getString and
                // getJSONObject throw on absent keys.
                message = getResources().getString(R.string.server_err);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            // The root check runs before the success test, so on a rooted device with the flag set
            // neither navigation nor the error message happens, whatever the result.
            if (disallowRootedDevices) {
                RootCheckUtil rootChecker = new RootCheckUtil(context);
                if (rootChecker.isRooted()) {
                    MhcUIHelper.handleRootedDevice(context, rootChecker.getErrorCode());
                    return;
                }
            }

            if (success) {

                if (userAlreadyRegistered) {
                    initiateLoginProcess();
                } else {
                    initiateRegisterCredentials();
                }

            } else if (!message.isEmpty()) {

                // Only reached on failure with a non-empty message; a failure with an empty
                // message changes nothing on screen.
                errorMsgView.setText(message);
                errorMsgView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Date picker dialog that forces the spinner layout on API 24.
    private static final class FixedHoloDatePickerDialog extends DatePickerDialog {

        /**
         * On API 24 only, uses reflection to get the dialog's DatePicker and, when its delegate is
         * not a DatePickerSpinnerDelegate, builds one and reinitialises the picker with the same
         * date and this dialog as listener. Any reflection failure, including findField returning
         * null, is swallowed and the dialog keeps its default picker.
         */
        private FixedHoloDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
            super(context, callBack, year, monthOfYear, dayOfMonth);
            if (Build.VERSION.SDK_INT == 24) {
                try {
                    final DatePicker datePicker = (DatePicker) findField(DatePickerDialog.class, DatePicker.class, "mDatePicker").get(this);
                    // The delegate field's type is a hidden nested class, so it is looked up by
                    // name.
                    final Field delegateField = findField(DatePicker.class, Class.forName("android.widget.DatePicker$DatePickerDelegate"), "mDelegate");
                    Object delegate = delegateField.get(datePicker);
                    Class spinnerDelegateClass = Class.forName("android.widget.DatePickerSpinnerDelegate");
                    if (delegate.getClass() != spinnerDelegateClass) {
                        delegateField.set(datePicker, null); // throw out the current delegate
                        datePicker.removeAllViews(); // remove the current delegate's views
                        Constructor spinnerDelegateConstructor =
                                spinnerDelegateClass.getDeclaredConstructor(DatePicker.class, Context.class,
                                        AttributeSet.class, int.class, int.class);
                        spinnerDelegateConstructor.setAccessible(true);
                        // Instantiate a DatePickerSpinnerDelegate
                        delegate = spinnerDelegateConstructor.newInstance(datePicker, context, null,
                                android.R.attr.datePickerStyle, 0);
                        delegateField.set(datePicker, delegate); // set the DatePicker.mDelegate to the spinner delegate
                        // Set up the DatePicker again, with the DatePickerSpinnerDelegate
                        datePicker.init(year, monthOfYear, dayOfMonth, this);
                        // Not showing the calendar but showing the spinners.
                        datePicker.setCalendarViewShown(false);
                        datePicker.setSpinnersShown(true);
                    }
                } catch (Exception ex) {
                }
            }
        }

        /**
         * Looks the field up by its expected name first, then falls back to the first declared
         * field whose type is exactly fieldClass, making either accessible; returns null when
         * neither exists, which makes the caller's get or set throw into its catch.
         */
        private Field findField(Class objectClass, Class fieldClass, String expectedName) {
            try {
                Field field = objectClass.getDeclaredField(expectedName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // ignore
            }
            // search for it if it wasn't found under the expected ivar name
            for (Field searchField : objectClass.getDeclaredFields()) {
                // Exact type match only; a field declared as a supertype or subtype of fieldClass
                // is not found.
                if (searchField.getType() == fieldClass) {
                    searchField.setAccessible(true);
                    return searchField;
                }
            }
            return null;
        }

    }
}
