/*
 * Shows one of several dialog layouts, chosen by the DialogType given at construction. The title,
 * message, labels, listeners and buttons are only stored by their setters, and onCreate reads them
 * once when it builds the views, so they must be set before the dialog is first shown.
 * INFO_CONTENT pulls HTML from infoURL in a background task and adds a WebView once it has loaded.
 * Any button without its own listener simply dismisses the dialog, and the dialog cannot be
 * cancelled by back or outside touches.
 */
package com.obberex.mhcsdk;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.Utils;

import java.util.ArrayList;

public class MHCDialog extends Dialog {

	/**
	 * ALERT has no branch in onCreate, so it keeps the default message layout and its single
	 * button.
	 */
	public enum DialogType {
        INFO_CONTENT,        // dialog for displaying content from a given URL
		INFO_MESSAGE,  // information dialog (e.g. title + message + OK button)
        ALERT,
		CONFIRM,       // two button dialog
        MODAL_PLE
	}
	private static final String TAG = "MHCDialog";
	String title = "";
    String message;
	String defaultText;                   // default text to display if network error or if failed to load infocontent
	String infoURL;                       // from where to fetch content
    private String posButtonLabel;        // label for the positive button
    private String negButtonLabel;        // label for the negative button
	WebView webview;

	private DialogType type = DialogType.INFO_MESSAGE;
    private TextView negativeButton;
    private TextView positiveButton;
	private View.OnClickListener positiveListener;
	private View.OnClickListener negativeListener;
	ArrayList<Button> buttons;
	/**
	 * Used only by MODAL_PLE; HORIZONTAL gives each button an equal share of the row.
	 */
	int buttonsOrientation = LinearLayout.VERTICAL;   // LinearLayout orientation of the MODAL_PLE buttons

	/**
	 * Unlike the other constructors, this one keeps the window title feature and leaves the type
	 * at INFO_MESSAGE.
	 */
	public MHCDialog(Context context) {
		super(context);
	}

	public MHCDialog(Context context, DialogType type){
		super(context);
		this.type = type;
		// Must run before any setContentView, which onCreate calls later.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public MHCDialog(Context context, DialogType type,View.OnClickListener listener){
		super(context);
		this.type = type;
		this.positiveListener = listener;
		// Uses one listener for both buttons; setPositiveListener and setNegativeListener can
		// split them afterwards.
		this.negativeListener = listener;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Behaves like the two-argument constructor; the flag is not read.
	 */
	public MHCDialog(Context context, DialogType type,boolean twoButtonDialog){
		super(context);
		this.type = type;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// default layout, replaced below depending on the dialog type
		setContentView(R.layout.lib_dialog_infomessage_layout);
		negativeButton = (TextView)findViewById(R.id.infodialog_buttonView);
		if (type.equals(DialogType.INFO_CONTENT)) {
			setContentView(R.layout.lib_dialog_infocontent_layout);
			negativeButton = (TextView)findViewById(R.id.infocontent_closeButton);
			// The fallback text is set before the task starts, because the background call reads
			// it.
			defaultText = getContext().getString(R.string.infocontent_not_found);
			setTitle(this.getContext().getResources().getString(R.string.help));
			webview = new WebView(this.getContext());
			webview.setBackgroundColor(Color.TRANSPARENT);
			// create an async task to populate content (InfoContentTask)
			InfoContentTask task = new InfoContentTask();
			task.execute((Void)null);
		}
		else if (type.equals(DialogType.INFO_MESSAGE)){
			setContentView(R.layout.lib_dialog_infomessage_layout);
			negativeButton = (TextView)findViewById(R.id.infodialog_buttonView);
			TextView view = (TextView)findViewById(R.id.infodialog_messageView);
			ThemeManager.makeBody(view);
			view.setText(message);

		}
		else if (type.equals(DialogType.CONFIRM)){
			setContentView(R.layout.lib_dialog_confirminfo_layout);
			positiveButton = (TextView)findViewById(R.id.confirmdialog_posButtonView);
			negativeButton = (TextView)findViewById(R.id.confirmdialog_negButtonView);
			TextView view = (TextView)findViewById(R.id.confirmdialog_messageView);
			ThemeManager.makeBody(view);
			view.setText(message);
		} else if (type.equals(DialogType.MODAL_PLE)){
			setContentView(R.layout.lib_modaldialog_element_layout);
			TextView modal_message = (TextView) findViewById(R.id.messageView);
			modal_message.setText(message);
			// Buttons must be supplied through setButtons before the dialog is shown; with none,
			// the block stays empty.
			if (buttons != null){
				LinearLayout buttonsBlock = (LinearLayout)findViewById(R.id.buttonsBlock);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				buttonsBlock.setOrientation(buttonsOrientation);
				// side by side buttons share the row equally
				if (buttonsOrientation == LinearLayout.HORIZONTAL)
					lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
				for (Button button : buttons){
					button.setGravity(Gravity.CENTER);
					buttonsBlock.addView(button,lp);
				}
			}
			TextView titleView = (TextView) findViewById(R.id.titleView);
			// The title is drawn here because styleDialog below is skipped for MODAL_PLE.
			if (titleView != null && this.title != null && !this.title.isEmpty()){
				titleView.setTextColor(getContext().getResources().getColor(R.color.textColorDarkGrey));
				titleView.setTypeface(null, Typeface.NORMAL);
				titleView.setText(this.title);
			}
		}

		if (!type.equals(DialogType.MODAL_PLE))
			ThemeManager.styleDialog(this, title);
		// Styles both buttons as links before the listeners and labels are attached; in
		// INFO_MESSAGE and INFO_CONTENT only the negative button is looked up.
		ThemeManager.makeLink(negativeButton);
		ThemeManager.makeLink(positiveButton);

		if (negativeButton != null) {
			if (this.negativeListener != null) {
				negativeButton.setOnClickListener(negativeListener);
			} else {
				negativeButton.setOnClickListener(getDefaultListener());
			}
			if (negButtonLabel != null && !negButtonLabel.isEmpty())
				negativeButton.setText(negButtonLabel);
		}

		if (positiveButton != null) {
			if (this.positiveListener != null) {
				positiveButton.setOnClickListener(positiveListener);
			} else {
				positiveButton.setOnClickListener(getDefaultListener());
			}
			if (posButtonLabel != null && !posButtonLabel.isEmpty())
				positiveButton.setText(posButtonLabel);
		}

		// Only the buttons can close the dialog, since back presses and outside touches are
		// ignored.
		this.setCancelable(false);
	}

	/**
	 * Overloads Dialog.setTitle for String arguments and only stores the text. onCreate passes it
	 * to styleDialog, or shows it itself for MODAL_PLE.
	 */
	public void setTitle(String t){
		title = t;
	}
	/**
	 * Returns a new listener on each call; it closes this dialog.
	 */
	public View.OnClickListener getDefaultListener(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		};
	}
	public void setListener(View.OnClickListener listener) {
		positiveListener = listener;
		negativeListener = listener;
	}
    public void setPositiveListener(View.OnClickListener listener) {
        positiveListener = listener;
    }

	public void setNegativeListener(View.OnClickListener listener) {
		negativeListener = listener;
	}

	public void setInfoURL(String url){
		this.infoURL = url;
	}

	public void setMessage(String ms){
		message = ms;
	}

    /**
     * Sets both labels; an empty or null label keeps the text the layout already has.
     */
    public void setButtonLabel(String label) {
        posButtonLabel = label;
        negButtonLabel = label;
    }

    public void setPositiveButtonLabel(String label){
        posButtonLabel = label;
    }

    public void setNegativeButtonLabel(String label){
        negButtonLabel = label;
    }

    public void setButtons(ArrayList<Button> bs){
		this.buttons = bs;
	}

	public void setButtonsOrientation(int orientation){
		this.buttonsOrientation = orientation;
	}

	/**
	 * Called when the confirming button of a dialog is pressed.
	 */
	public interface OnButtonPressCallback {
		void processButtonPress();
	}

	/**
	 * Fetches the HTML in the background. onPostExecute then loads it into the WebView built in
	 * onCreate and adds that view to the content layout.
	 */
	private class InfoContentTask extends AsyncTask<Void, Void, Boolean> {

		String infoText;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The default text is passed along with the URL to the fetch helper.
				infoText = Utils.getAPIResultString(MHCDialog.this.infoURL,MHCDialog.this.defaultText);
			} catch (Exception e){
				Log.e(TAG, e.toString());
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			LinearLayout webViewLayout = (LinearLayout)MHCDialog.this.findViewById(R.id.infocontent_webViewLayout);
			// A null base URL loads the HTML as inline data rather than from a page address.
			webview.loadDataWithBaseURL(null, infoText, "text/html", "UTF-8", null);

			webViewLayout.addView(webview);
		}
	}
}
