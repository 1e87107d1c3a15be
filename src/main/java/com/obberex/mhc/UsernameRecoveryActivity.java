/*
 * Collects first name, last name, SSN and date of birth, checks that each is filled in, and asks
 * the login server to recover the username, then opens the login screen with the result. A tap on
 * the next button runs initiateUsernameRecovery, which copies the field text into the activity's
 * fields and starts UsernameRecoveryTask only when no field has an error. The task encrypts the
 * SSN, posts everything with the recovery flag, and writes username, userAlreadyRegistered and
 * disallowRootedDevices back into the activity. onPostExecute reads those values on the UI thread.
 * It may first stop at a root check, then either calls initiateLoginProcess or shows the server
 * message.
 */
package com.obberex.mhc;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.obberex.mhcsdk.AESCipher;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.RootCheckUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class UsernameRecoveryActivity extends Activity {

    /**
     * Filled by initiateUsernameRecovery on the UI thread just before the task starts, then read
     * by the task in the background; dob holds yyyy-MM-dd by then.
     */
    String firstName, lastName, dob, ssn;
    /**
     * Set by the task only when the response carries both ou and shio, so it can still be null
     * when handed to the login screen.
     */
    String username;
    TextView errorMsgView;
    /**
     * Chooses the instruction text passed to LoginActivity; stays false unless the server reports
     * the flag.
     */
    boolean userAlreadyRegistered = false;

    /**
     * Set from the server response in the background and checked in onPostExecute before any
     * navigation.
     */
    boolean disallowRootedDevices = false;

    private static final String TAG = "UsernameRecoveryActy";

    public UsernameRecoveryActivity() {
        super();

    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets are locked to landscape and phones to portrait for this screen.
        if( MhcUIHelper.isTablet(this)){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.register_name_layout);

        Button next = (Button) findViewById(R.id.reg_step1_button);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initiateUsernameRecovery();
            }
        });

        errorMsgView = (TextView) findViewById(R.id.reg_step1_errorView);

        View supportText = findViewById(R.id.support_textView);
        supportText.setVisibility(View.GONE); // for this screen hide support text

        // Handle Date of Birth
        final TextView dobView = (TextView) findViewById(R.id.reg_dob);
        // Keeps the layout's initial text of the field as its tag.
        dobView.setTag(dobView.getText().toString());
        dobView.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {

                                           // read current date and set the selected date field.
                                           String dateText = ((TextView) v).getText().toString();

                                           int year, month, day;

                                           // With no date chosen yet, the picker opens on today's
                                           // date, written in the same MM/dd/yyyy form as a chosen
                                           // date so the split below works for both.
                                           if (dateText.isEmpty()) {
                                               // Active current date
                                               Calendar calendar = Calendar.getInstance();
                                               SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                                               dateText = dateFormat.format(calendar.getTime());
                                           }
                                           // The text must be MM/dd/yyyy; for "03/15/1980" this
                                           // gives month 2 (Calendar months start at zero), day
                                           // 15, year 1980.
                                           String[] dateFields = dateText.split("/");
                                           // Note: subtract 1 from month
                                           month = Integer.parseInt(dateFields[0]) - 1;
                                           day = Integer.parseInt(dateFields[1]);
                                           year = Integer.parseInt(dateFields[2]);

                                           DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                                               @Override
                                               public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                                   Time chosenDate = new Time();
                                                   // monthOfYear from the picker is already zero-based,
                                                   // which matches what Time.set expects, so no
                                                   // adjustment is made here.
                                                   chosenDate.set(dayOfMonth, monthOfYear, year);
                                                   // Format the date in your time zone
                                                   CharSequence formattedDate = android.text.format.DateFormat.format("MM/dd/yyyy", chosenDate
                                                           .toMillis(true));
                                                   // Display the date
                                                   dobView.setText(formattedDate.toString());
                                                   // Clears any "required" or "invalid date" error left
                                                   // by an earlier submit.
                                                   dobView.setError(null);
                                               }
                                           };

                                           // The month handed to the picker is the zero-based
                                           // value worked out above.
                                           DatePickerDialog dialog = MhcUIHelper.getHoloDatePicker(UsernameRecoveryActivity.this, onDateSetListener, year, month, day);
                                           dialog.setMessage("Select Date of Birth");
                                           // Set maximum date to today
                                           dialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
                                           dialog.show();

                                       }
                                   }
        );

    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actions_bar_menu, menu);
        // This screen uses the shared action bar menu but shows only the info item.
        menu.findItem(R.id.action_edit).setVisible(false);
        menu.findItem(R.id.action_cancel).setVisible(false);
        menu.findItem(R.id.action_delete).setVisible(false);
        menu.findItem(R.id.action_submit).setVisible(false);
        MenuItem infoItem = menu.findItem(R.id.action_infoContent);
        MhcThemeManager.styleInfoIconDefault(infoItem);

        // action bar button padding
        TextView actionView = (TextView)infoItem.getActionView();
        int paddingTop = MhcUIHelper.getPadding(getApplicationContext(), 10); // dp
        int paddingRight = MhcUIHelper.getPadding(getApplicationContext(), 20); // dp
        // Left, top and bottom all use the first value and right uses the second.
        actionView.setPadding(paddingTop, paddingTop, paddingRight, paddingTop);
        // onclick listener for action bar buttons
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayInfoContent();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    private  void displayInfoContent(){
        // Fetches the username recovery help text; onOptionsItemSelected builds the same URL for
        // the menu item itself.
        String infoContentUrl = MhcUtils.getUrlForApi("getInfoContent/UsernameRecovery/");
        MhcUIHelper.showInfoContentDialog(UsernameRecoveryActivity.this,infoContentUrl);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-out animation; the Up button also lands here.
        overridePendingTransition(0, R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a classname in the AndroidManifest.xml

        int id = item.getItemId();

        if(id == android.R.id.home){
            // Up behaves exactly like Back, including the exit animation.
            onBackPressed();
            return true;
        } else if (id == R.id.action_infoContent) {
            String infoContentUrl = MhcUtils.getUrlForApi("getInfoContent/UsernameRecovery/");
            MhcUIHelper.showInfoContentDialog(UsernameRecoveryActivity.this,infoContentUrl);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title, Up button and page tracking are redone on each resume, not just on create.
        ActionBar actionBar = getActionBar();
        // Show the Up button in the action bar.
        MhcUIHelper.setActionBarTitle(this, "Username");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();

        MhcUIHelper.trackPage(this, "Recover Username");
    }

    /**
     * Fields are checked bottom-up, from DOB through SSN and last name to first name, and each
     * failure overwrites focusView. Focus therefore ends on the topmost bad field: with DOB and
     * first name both empty, both show errors but first name gets focus. The task starts only when
     * all four pass.
     */
    public void initiateUsernameRecovery() {
        View focusView = null;

        // Store values at the time of the recovery attempt.
        TextView dobTextView = (TextView)findViewById(R.id.reg_dob);
        dob =  dobTextView.getText().toString();
        if( TextUtils.isEmpty(dob)){
            dobTextView.setError(getString(R.string.error_field_required));
            focusView = dobTextView;
        } else if( !MhcUtils.validateDate(dob)) {
            dobTextView.setError(getString(R.string.error_invalid_date));
            focusView = dobTextView;
        } else {
            // Convert to yyyy-MM-dd format to send to server
            dob = MhcUtils.formatDateString(dob, "MM/dd/yyyy", "yyyy-MM-dd");
        }

        EditText ssnTextView = (EditText)findViewById(R.id.reg_ssn);
        ssn =  ssnTextView.getText().toString();
        if( TextUtils.isEmpty(ssn)){
            ssnTextView.setError(getString(R.string.error_field_required));
            focusView = ssnTextView;
        }

        EditText lastNameTextView = (EditText)findViewById(R.id.reg_lastname);
        lastName =  lastNameTextView.getText().toString();
        if( TextUtils.isEmpty(lastName) ){
            lastNameTextView.setError(getString(R.string.error_field_required));
            // Only the name fields get a text watcher; the SSN and DOB errors are cleared
            // elsewhere or on the next submit.
            MhcUIHelper.addTextWatcher(lastNameTextView);
            focusView = lastNameTextView;
        }

        EditText firstNameTextView = (EditText)findViewById(R.id.reg_firstname);
        firstName =  firstNameTextView.getText().toString();
        if( TextUtils.isEmpty(firstName) ){
            firstNameTextView.setError(getString(R.string.error_field_required));
            MhcUIHelper.addTextWatcher(firstNameTextView);
            focusView = firstNameTextView;
        }


        if( focusView != null){
            // error; cancel the recovery attempt and focus the invalid field
            focusView.requestFocus();
        } else {
            // no error; do actual recovery attempt
            UsernameRecoveryTask usernameRecoveryTask =  new UsernameRecoveryTask(UsernameRecoveryActivity.this);
            // The task reads firstName, lastName, ssn and dob from this activity, so these must be
            // set before execute.
            usernameRecoveryTask.execute((Void) null);
        }

    }

    /**
     * Hands the recovered username to the login screen. The instruction text depends on whether
     * the server said the user is already registered.
     */
    private void initiateLoginProcess() {
        Intent loginIntent = new Intent(UsernameRecoveryActivity.this, LoginActivity.class);
        loginIntent.putExtra("username_key", username);
        if( userAlreadyRegistered) {
            loginIntent.putExtra("login_instr", "Username recovered. Please Login.");
        } else {
            loginIntent.putExtra("login_instr", "You are not registered. Please Register.");
        }
        startActivity(loginIntent);
    }


    /**
     * Represents an asynchronous username recovery attempt
     */
    private class UsernameRecoveryTask extends MHCAsyncTask {

        String message = "";

        public UsernameRecoveryTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                // A failed encryption is only logged, and the request then goes out with both
                // values as empty strings.
                AESCipher aesCipher = new AESCipher();
                String encryptedSSN = "";
                String salt = "";
                try {
                    // Encrypt SSN
                    String[] encryptedResults = aesCipher.encrypt(ssn);
                    encryptedSSN = encryptedResults[0];
                    salt = encryptedResults[1];
                } catch (Exception e) {
                    Log.e(TAG, "Error encrypting data: " + e.toString());
                }


                String loginServerURL = MhcUtils.getUrlForLoginServerApi("registerUser/");
                List<com.obberex.mhcsdk.NameValuePair> nameValuePairs = new ArrayList<com.obberex.mhcsdk.NameValuePair>();
                nameValuePairs.add(new com.obberex.mhcsdk.NameValuePair("firstName", firstName));
                nameValuePairs.add(new com.obberex.mhcsdk.NameValuePair("lastName", lastName));
                nameValuePairs.add(new com.obberex.mhcsdk.NameValuePair("oid", encryptedSSN)); // SSN
                nameValuePairs.add(new com.obberex.mhcsdk.NameValuePair("shio", salt)); // to decrypt SSN
                nameValuePairs.add(new com.obberex.mhcsdk.NameValuePair("dob", dob));
                // Marks the registerUser call as a recovery request.
                nameValuePairs.add(new com.obberex.mhcsdk.NameValuePair("isRecoverUser", "y"));

                JSONObject result = MhcUtils.getAPIResult(loginServerURL, nameValuePairs);

                Log.e(TAG, result.optString("status"));
                // A response without a status field throws here and ends in the generic server
                // error below.
                if (result.getString("status").equals("success")) {
                    JSONObject json = result.getJSONObject("data");
                    // The username comes back encrypted with its own salt and is decrypted only
                    // when both parts are present.
                    if( json.has("ou") && json.has("shio")) {
                        username = AESCipher.decrypt(json.getString("ou"), json.getString("shio"));
                    }

                    if( json.has("userIsAlreadyRegistered") ){
                        userAlreadyRegistered = json.getBoolean("userIsAlreadyRegistered");
                    }

                    // Override device property depending on the server side setting
                    boolean disallowGUICaching = false;
                    if( json.has("disallowGUICaching")) {
                        disallowGUICaching = json.getBoolean("disallowGUICaching");
                    }
                    // Written on every successful response, as the text "true" or "false", with
                    // false when the server omits the setting.
                    MhcUIHelper.storeValue(getApplicationContext(),
                                "|no|guich|", "" + disallowGUICaching);
                    if( json.has("disallowRootedDevices")) {
                        disallowRootedDevices = json.getBoolean("disallowRootedDevices");
                    }

                    return true;

                } else {
                    // Error occurred
                    message = MhcUtils.getErrorMessage(result, "Active user not found.");
                    return false;
                }
            } catch (Exception e) {
                // Any failure, from the network to JSON parsing or decryption, is reported as the
                // generic server error string.
                Log.e(TAG, "Exception", e);
                message = getResources().getString(R.string.server_err);
                return false;
            }

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            // The root check runs before the success test, so a rooted device is handled even when
            // recovery failed, and nothing else happens afterward.
            if( disallowRootedDevices ) {
                RootCheckUtil rootCheckUtil =  new RootCheckUtil(mContext);
                if( rootCheckUtil.isRooted()){
                    MhcUIHelper.handleRootedDevice(mContext, rootCheckUtil.getErrorCode());
                    return;
                }
            }

            if (success) {
                // redirect to login page
                initiateLoginProcess();

            } else {
                // The error view stays unchanged when no message was set.
                if( !message.isEmpty()) {
                    errorMsgView.setText(message);
                    errorMsgView.setVisibility(View.VISIBLE);
                }

            }

        }
    }
}
