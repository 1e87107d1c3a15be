/*
 * Shows one member benefits ID card (medical, dental or vision) and lets the user flip between its
 * faces and download it. onCreateView reads the user, plan and card type from the fragment
 * arguments, and onActivityCreated either redraws a card kept from before or starts
 * BenefitsIDCardDetailsTask. That task fills the card field off the UI thread, and its
 * onPostExecute calls displayCard. displayCard then takes one of two paths. Auto-retrieved cards
 * download two face images, whose results arrive through processFinish. Other cards are built from
 * JSON fields into the front and back layouts by populateFrontView and populateBackView.
 */
package com.obberex.mhc;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.mhc.data.UserIDCard;
import com.obberex.mhc.helpers.DownloadFileTask;
import com.obberex.mhc.helpers.DownloadFileTask.Type;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.FetchServerSideImage;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.widgets.AspectRatioImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BenefitsIDCardDetailFragment extends MhcFragment implements DownloadFileTask.AsyncResponse {

	private static final String TAG = "BenefitsIDCardDetFrag";
	/**
	 * Request code matched in onRequestPermissionsResult, so only results for the storage request
	 * can set the denied or approved flags.
	 */
	private static final int PDF_DOWNLOAD_PERMISSION_REQUEST_CODE = 114;
	private final String READ_STORAGE_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
	private final String WRITE_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	// constructor
	public BenefitsIDCardDetailFragment() {}
	
	View rootView;
	/**
	 * Set by the background task and kept across configuration changes because the instance is
	 * retained; null means no details have loaded yet.
	 */
	UserIDCard card;
	ArrayList<UserIDCard> cards = new ArrayList<UserIDCard>();
	UserIDCard.CardType cardType;
	String userId, planId;
	View frontviewLayout, backviewLayout;
	/**
	 * Face images kept after download so that a later displayCard can show them again without
	 * downloading them a second time.
	 */
	Drawable frontFaceDrawable, backFaceDrawable;
	View cardImageLayout;
	AspectRatioImageView frontFaceView, backFaceView;
	/**
	 * Pixel width limit for the name and upper-right text; it stays 0 outside landscape, and
	 * correctWidth treats 0 as no limit.
	 */
	int upperColWidth=0;
	int notificationId = 1;

	/**
	 * Inflates the layout and works out the card type, info URL and text width limit from the
	 * arguments and the screen, before any card data exists.
	 */
	@Override
	// method to inflate the contents of fragment
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setTitle(this.getResources().getString(R.string.id_card_details));
		rootView = inflater.inflate(R.layout.benefits_idcard_detail, container, false);
		// The retained instance keeps card and the cached drawables across rotation, which lets
		// onActivityCreated skip the network call.
		setRetainInstance(true);

		// let the system choose the orientation on phones
		if (MhcUIHelper.isPhone(getActivity())) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		// Missing keys leave userId or planId null, and the detail task sends those values as they
		// are.
		if (this.getArguments().containsKey("user_id"))
			userId = this.getArguments().getString("user_id");
		if (this.getArguments().containsKey("plan_id"))
			planId = this.getArguments().getString("plan_id");

		// param1 must match a CardType name exactly; any other value leaves cardType and infoURL
		// unset.
		if (this.getArguments().containsKey("param1")) {
			String cardTypeStr = this.getArguments().getString("param1");
			if (cardTypeStr.equals(UserIDCard.CardType.MEDICAL.toString())) {
				cardType = UserIDCard.CardType.MEDICAL;
				infoURL = MhcUtils.getUrlForApi("getInfoContent/MedicalCard/");
			}
			else if (cardTypeStr.equals(UserIDCard.CardType.DENTAL.toString())) {
				cardType = UserIDCard.CardType.DENTAL;
				infoURL = MhcUtils.getUrlForApi("getInfoContent/DentalCard/");
			}
			else if (cardTypeStr.equals(UserIDCard.CardType.VISION.toString())) {
				cardType = UserIDCard.CardType.VISION;
				infoURL = MhcUtils.getUrlForApi("getInfoContent/VisionCard/");
			}
		}
		// Example: a landscape phone with density 2.0 gets 225 × 2.0 = 450 px, and a landscape
		// tablet gets 250 × 2.0 = 500 px.
		float density = context.getResources().getDisplayMetrics().density;
		if (MhcUIHelper.isInLandscapeMode(getActivity())) {
			upperColWidth = (int) (225 * density);
			if (MhcUIHelper.isTablet(getActivity()))
				upperColWidth = (int) (250 * density);
		}

		ImageView flipView = (ImageView) rootView.findViewById(R.id.idcard_flipView);
		if (flipView != null) {
			// Toggles each face on its own, so the two stay opposite as long as exactly one is
			// visible to begin with; both faces are assigned only in downloadAndDisplayCardImage.
			flipView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (frontFaceView.getVisibility() == View.VISIBLE)
						frontFaceView.setVisibility(View.GONE);
					else
						frontFaceView.setVisibility(View.VISIBLE);

					if (backFaceView.getVisibility() == View.VISIBLE)
						backFaceView.setVisibility(View.GONE);
					else
						backFaceView.setVisibility(View.VISIBLE);
				}
			});
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A card that survived recreation is drawn at once; otherwise the details are fetched and
		// displayCard runs from the task's onPostExecute.
		if (card != null) {
			displayCard();
		}
		else {
			task = new BenefitsIDCardDetailsTask(context, userId, planId);
			task.execute((Void) null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// hide action bar in landscape mode for phones
		if (MhcUIHelper.isInLandscapeMode(this.getActivity()) && MhcUIHelper.isPhone(this.getActivity())) {	
			ActionBar actionBar = getActivity().getActionBar();
			actionBar.hide();
		}
	}

	// clean up after the fragment is destroyed
	@Override
	public void onDestroy() {		
		super.onDestroy();

		// Without a card no face images were requested, so there is nothing to drop from the
		// shared cache.
		if (card == null)
			return;
		
		// Drops both face images from the user-wide server image map so those bitmaps are not held
		// after this screen is destroyed.
		HashMap<String, Bitmap> serverSideImages = MhcUser.getInstance().getServerSideImages();		
		if (card.getIdCardFrontFaceURL() != null && serverSideImages.containsKey(card.getIdCardFrontFaceURL())) {
			MhcUser.getInstance().getServerSideImages().remove(card.getIdCardFrontFaceURL());
		}
		if (card.getIdCardBackFaceURL() != null && serverSideImages.containsKey(card.getIdCardBackFaceURL())) {
			MhcUser.getInstance().getServerSideImages().remove(card.getIdCardBackFaceURL());
		}

	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
	    // Shows the download action that onOptionsItemSelected handles.
	    MenuItem item = menu.findItem(R.id.action_download);
	    item.setVisible(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	   int id = item.getItemId();

	   if (id == R.id.action_download) {
		   // Consumes the tap but does nothing while details are still loading.
		   if (card == null) return true;
		   
		   createAndSaveDocument(card.getDownloadURL(), card.getDownloadFilename());
		   return true;
	   }
	   else {
		   return super.onOptionsItemSelected(item);
	   }
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A denial where the system will no longer show a rationale is treated as permanent and
		// explained in a dialog; a plain denial with a rationale available only clears
		// allApproved, so nothing further happens.
		boolean permanentlyDenied = false;
		boolean allApproved = true;
    	// check if permission is approved for required permissions
    	for (int i=0; i < permissions.length; i++) {
    		String permission = permissions[i];
    		int grantResult = grantResults[i];
    		boolean showRationale = getActivity().shouldShowRequestPermissionRationale(permission);
    		// permission is denied permanently, tell the user
    		if (!showRationale && grantResult != PackageManager.PERMISSION_GRANTED) {
    			if (requestCode == PDF_DOWNLOAD_PERMISSION_REQUEST_CODE)
    				permanentlyDenied = true;
    		}
    		else if (grantResult != PackageManager.PERMISSION_GRANTED && requestCode == PDF_DOWNLOAD_PERMISSION_REQUEST_CODE) {
    			allApproved = false;
    		}
    	}
    	
    	if (permanentlyDenied) {
    		MhcUIHelper.showMessageDialog(getActivity(), getResources().getString(R.string.insufficient_perm), getResources().getString(R.string.storage_perm_dna));
    	}
    	else if (allApproved){
    		// The permissions needed for saving are now granted, so the download the user asked
    		// for is tried again.
    		createAndSaveDocument(card.getDownloadURL(), card.getDownloadFilename());
    	}
	}
	
	// private routine to check width of text & if needed, reduce font size of txt
	// so that it fits into required width
	private void correctWidth(TextView textField, int widthLimit) {
		// A limit of 0 means no landscape width was computed, so the text keeps its size.
		if (widthLimit == 0)
			return;
		Paint adjPaint = new Paint();
		Rect bound = new Rect();

		adjPaint.setTypeface(textField.getTypeface());
		float textHeight = textField.getTextSize();
		adjPaint.setTextSize(textHeight);

		String textToAdjust = textField.getText().toString();
		adjPaint.getTextBounds(textToAdjust, 0, textToAdjust.length(), bound);

		// Shrinks the font one pixel at a time until the measured text fits. Example: text 520 px
		// wide at 40 px with a 450 px limit steps down to roughly 34 px, since width scales about
		// linearly with size.
		while (bound.width() > widthLimit) {
			textHeight = textHeight - 1;
			adjPaint.setTextSize(textHeight);
			adjPaint.getTextBounds(textToAdjust, 0, textToAdjust.length(), bound);
		}

		// getTextSize and Paint work in pixels, so the result is applied in pixel units to avoid
		// scaling it again as sp.
		textField.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight);
	}

	// private routine to fill up the front view section of fragment
	// with benefit card data
	private void populateFrontView(UserIDCard card) {
		// The front layout is only found in generateAndDisplayCard, so this does nothing if that
		// has not run.
		if (frontviewLayout == null)
			return;
		
		TextView nameView, memberView, grpLabelView, lbl1View, val1View, lbl2View, val2View, lbl3View, val3View, lbl4View, val4View, lbl5View,
		val5View, rc1LblView, rc1View, rc2LblView, rc2View, rc3LblView, rc3View, rc4LblView, rc4View, rc5LblView, rc5View, grpValueView=null;

		ImageView cardLogoView = (ImageView) frontviewLayout.findViewById(R.id.idcard_cardLogoView);
		cardLogoView.setImageDrawable(card.getLogo());
		
		if (card.getCardBottomLogoURL() != null && !card.getCardBottomLogoURL().isEmpty()) {
			// The logo width grows with the screen's aspect ratio. Example: 1920×1080 at density 3
			// gives (1920/1080) × 30 × 3 ≈ 160 px wide.
			double width = MhcUIHelper.getDeviceWidth(this.getActivity());
			double height = MhcUIHelper.getDeviceHeight(this.getActivity());
			float density = context.getResources().getDisplayMetrics().density;
			int imageWidth;
			if (height > width) {
				imageWidth = (int) ((height / width) * 30.0 * density);
			}
			else
				imageWidth = (int) ((width / height) * 30.0 * density);
			AspectRatioImageView imageView = (AspectRatioImageView) frontviewLayout.findViewById(R.id.cardBottomLogo);
			
			// A copy stored locally is used first; otherwise FetchServerSideImage loads the URL
			// into the same view at the same width.
			Bitmap image = MhcUtils.loadImageFromStorage(context, card.getCardBottomLogoURL());
			if (image != null) {
				imageView.setImageBitmap(image);
				imageView.getLayoutParams().width = imageWidth;
				imageView.requestLayout();
			}
			else {
				task = new FetchServerSideImage(context, card.getCardBottomLogoURL(), imageView, imageWidth, 0, null);
				task.execute((Void) null);
			}
		}

		TextView planView = (TextView) frontviewLayout.findViewById(R.id.idcard_planView);
		planView.setText(card.getPlanName());

		nameView = (TextView) frontviewLayout.findViewById(R.id.idcard_memberNameView);
		nameView.setText(card.getInsuredName());
		correctWidth(nameView, upperColWidth);

		memberView = (TextView) frontviewLayout.findViewById(R.id.idcard_memberIDView);
		// An empty member ID becomes a "link account" link when the card can scrape it; otherwise
		// the view keeps its layout text.
		if (!card.getMemberID().isEmpty()) {
			memberView.setText(card.getMemberID());
		}
		else if (card.isCanScrapeMemberID()) {
			memberView.setText(context.getResources().getString(R.string.link_account));
			memberView.setTextColor(context.getResources().getColor(R.color.linkColor));
			memberView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MhcUIHelper.navigateLink(getActivity(), "HSACarrier", mTwoPane);
				}
			});
		}

		// The group row is hidden when there is no label, but a non-empty fourth upper-right value
		// further down makes it visible again.
		if (!card.getGroupNumberLabel().isEmpty()) {		
			grpLabelView = (TextView) frontviewLayout.findViewById(R.id.idcard_userGrpLblView);
			grpValueView = (TextView) frontviewLayout.findViewById(R.id.idcard_userGrpView);
			grpLabelView.setText(card.getGroupNumberLabel());
			grpValueView.setText(card.getGroupNumber());
		}
		else {			
			LinearLayout lView = (LinearLayout) frontviewLayout.findViewById(R.id.idcard_userGroupLayout);
			lView.setVisibility(View.GONE);
		}
		
		try {
			JSONArray leftColumnFields = card.getLeftColumnFields();
			lbl1View = (TextView) frontviewLayout.findViewById(R.id.idcard_lcf1LblView);
			val1View = (TextView) frontviewLayout.findViewById(R.id.idcard_lcf1View);
			lbl2View = (TextView) frontviewLayout.findViewById(R.id.idcard_lcf2LblView);
			val2View = (TextView) frontviewLayout.findViewById(R.id.idcard_lcf2View);
			lbl3View = (TextView) frontviewLayout.findViewById(R.id.idcard_lcf3LblView);
			val3View = (TextView) frontviewLayout.findViewById(R.id.idcard_lcf3View);
			lbl4View = (TextView) frontviewLayout.findViewById(R.id.idcard_lcf4LblView);
			val4View = (TextView) frontviewLayout.findViewById(R.id.idcard_lcf4View);
			lbl5View = (TextView) frontviewLayout.findViewById(R.id.idcard_lcf5LblView);
			val5View = (TextView) frontviewLayout.findViewById(R.id.idcard_lcf5View);
			
			TextView lblView = null, valView = null;
			
			// Entries fill the five left-column label and value rows in order; a missing "label"
			// or "text" key throws, and the catch below stops filling at that entry.
			for (int i=0; i < leftColumnFields.length(); i++) {
				JSONObject entry = leftColumnFields.getJSONObject(i);
				
				if (i == 0) {
					lblView = lbl1View;
					valView = val1View;
				}
				else if (i == 1) {
					lblView = lbl2View;
					valView = val2View;
				}
				else if (i == 2) {
					lblView = lbl3View;
					valView = val3View;
				}
				else if (i == 3) {
					lblView = lbl4View;
					valView = val4View;
				}
				else if (i == 4) {
					lblView = lbl5View;
					valView = val5View;
				}
				
				lblView.setText(entry.getString("label"));
				valView.setText(entry.getString("text"));
			}
			
			// The same slot filling repeats for the right column, reusing lblView and valView.
			rc1LblView = (TextView) frontviewLayout.findViewById(R.id.idcard_rcf1LblView);
			rc1View = (TextView) frontviewLayout.findViewById(R.id.idcard_rcf1View);
			rc2LblView = (TextView) frontviewLayout.findViewById(R.id.idcard_rcf2LblView);
			rc2View = (TextView) frontviewLayout.findViewById(R.id.idcard_rcf2View);
			rc3LblView = (TextView) frontviewLayout.findViewById(R.id.idcard_rcf3LblView);
			rc3View = (TextView) frontviewLayout.findViewById(R.id.idcard_rcf3View);
			rc4LblView = (TextView) frontviewLayout.findViewById(R.id.idcard_rcf4LblView);
			rc4View = (TextView) frontviewLayout.findViewById(R.id.idcard_rcf4View);
			rc5LblView = (TextView) frontviewLayout.findViewById(R.id.idcard_rcf5LblView);
			rc5View = (TextView) frontviewLayout.findViewById(R.id.idcard_rcf5View);
			
			JSONArray rightColumnFields = card.getRightColumnFields();			
			for (int i=0; i < rightColumnFields.length(); i++) {
				JSONObject entry = rightColumnFields.getJSONObject(i);
				
				if (i == 0) {
					lblView = rc1LblView;
					valView = rc1View;
				}
				else if (i == 1) {
					lblView = rc2LblView;
					valView = rc2View;
				}
				else if (i == 2) {
					lblView = rc3LblView;
					valView = rc3View;
				}
				else if (i == 3) {
					lblView = rc4LblView;
					valView = rc4View;
				}
				else if (i == 4) {
					lblView = rc5LblView;
					valView = rc5View;
				}
				
				lblView.setText(entry.getString("label"));
				valView.setText(entry.getString("text"));
			}

			// This optional array is read by index 0 to 3; with fewer than four entries getString
			// throws, and the catch leaves the rows set before that point as they are.
			JSONArray upperRightColumnFields = card.getUpperRightColumnFields();
			if (upperRightColumnFields != null) {
				String data = upperRightColumnFields.getString(0);
				TextView upperRightView = (TextView) frontviewLayout.findViewById(R.id.idcard_upperRtCol1View);
				upperRightView.setText(data);
				correctWidth(upperRightView, upperColWidth);

				data = upperRightColumnFields.getString(1);
				upperRightView = (TextView) frontviewLayout.findViewById(R.id.idcard_upperRtCol2View);
				upperRightView.setText(data);
				correctWidth(upperRightView, upperColWidth);

				data = upperRightColumnFields.getString(2);
				upperRightView = (TextView) frontviewLayout.findViewById(R.id.idcard_upperRtCol3View);
				upperRightView.setText(data);
				correctWidth(upperRightView, upperColWidth);

				data = upperRightColumnFields.getString(3);
				upperRightView = (TextView) frontviewLayout.findViewById(R.id.idcard_upperRtCol4View);
				upperRightView.setText(data);
				correctWidth(upperRightView, upperColWidth);

				if (!data.isEmpty()) {
					LinearLayout lView = (LinearLayout) frontviewLayout.findViewById(R.id.idcard_userGroupLayout);
					lView.setVisibility(View.VISIBLE);
				}
			}			
		}
		catch(Exception e) {
			Log.e(TAG, "Exception", e);
		}
	}

	// private routine to fill up the back view section of fragment
	// with benefit card data
	private void populateBackView(UserIDCard card) {
		// Fills the back face with the logo, plan name, up to four address lines, phone rows and
		// descriptive text.
		if (backviewLayout == null)
			return;
		
		TextView planView, addr1View, addr2View, addr3View, addr4View, lbl1View, lbl2View,
		lbl3View, lbl4View, phon1View, phon2View, phon3View, phon4View, descView;
		ImageView cardLogoView = (ImageView) backviewLayout.findViewById(R.id.idcardbk_cardLogoView);
		cardLogoView.setImageDrawable(card.getLogo());

		planView = (TextView) backviewLayout.findViewById(R.id.idcardbk_planView);
		planView.setText(card.getPlanName());

		try {
			addr1View = (TextView) backviewLayout.findViewById(R.id.idcardbk_address1View);
			addr2View = (TextView) backviewLayout.findViewById(R.id.idcardbk_address2View);
			addr3View = (TextView) backviewLayout.findViewById(R.id.idcardbk_address3View);
			addr4View = (TextView) backviewLayout.findViewById(R.id.idcardbk_address4View);
			lbl1View = (TextView) backviewLayout.findViewById(R.id.idcardbk_ph1LblView);
			phon1View = (TextView) backviewLayout.findViewById(R.id.idcardbk_ph1View);
			lbl2View = (TextView) backviewLayout.findViewById(R.id.idcardbk_ph2LblView);
			phon2View = (TextView) backviewLayout.findViewById(R.id.idcardbk_ph2View);
			lbl3View = (TextView) backviewLayout.findViewById(R.id.idcardbk_ph3LblView);
			phon3View = (TextView) backviewLayout.findViewById(R.id.idcardbk_ph3View);
			lbl4View = (TextView) backviewLayout.findViewById(R.id.idcardbk_ph4LblView);
			phon4View = (TextView) backviewLayout.findViewById(R.id.idcardbk_ph4View);

			// Address lines fill the four address views in order.
			JSONArray address = card.getAddress();
			for (int i=0; i < address.length(); i++) {
				String entry = address.getString(i);

				if (i == 0) {
					addr1View.setText(entry);
				}
				else if (i == 1) {
					addr2View.setText(entry);
				}
				else if (i == 2) {
					addr3View.setText(entry);
				}
				else if (i == 3) {
					addr4View.setText(entry);
				}
				else // there are only 4 address fields that are supported
					break;
			}

			TextView lblView = null, valView = null;
			JSONArray phoneNumbers = card.getPhoneNumbers();
			// Phone entries fill up to four label and number rows, with the same label and text
			// keys as the front columns.
			for (int i=0; i<phoneNumbers.length(); i++) {
				JSONObject entry = phoneNumbers.getJSONObject(i);

				if (i == 0) {
					lblView = lbl1View;
					valView = phon1View;
				}
				else if (i == 1) {
					lblView = lbl2View;
					valView = phon2View;
				}
				else if (i == 2) {
					lblView = lbl3View;
					valView = phon3View;
				}
				else if (i == 3) {
					lblView = lbl4View;
					valView = phon4View;
				}
				
				lblView.setText(entry.getString("label"));
				valView.setText(entry.getString("text"));
			}

			descView = (TextView) backviewLayout.findViewById(R.id.idcardbk_descriptiveView);
			descView.setText(card.getDescriptiveText());
		}
		catch(Exception e) {
			Log.e(TAG, "Exception", e);
		}
	}

	// routine used to display benefit card details
	// either from data or by downloading and displaying card images
	private void displayCard() {
		// isAPIRetrieved picks the path: true means the card arrives as front and back images,
		// false means it is drawn from the returned fields.
		if (card == null)
			return;
		
		if (!card.isAPIRetrieved()) {
			generateAndDisplayCard();
		}
		else {
			cardImageLayout = rootView.findViewById(R.id.IDCard_imageLayout);
			cardImageLayout.setVisibility(View.VISIBLE);
			downloadAndDisplayCardImage();
		}
	}

	// routine to generate the card from provided data
	private void generateAndDisplayCard() {
		// Hides the image layout and shows the field layout, then binds both faces.
		View detailsLayout = rootView.findViewById(R.id.IDCard_imageLayout);
		detailsLayout.setVisibility(View.GONE);

		detailsLayout = rootView.findViewById(R.id.IDCard_Layout);
		detailsLayout.setVisibility(View.VISIBLE);

		frontviewLayout = rootView.findViewById(R.id.idcard_frontviewLayout);
		backviewLayout = rootView.findViewById(R.id.idcardbk_backviewLayout);

		// The two swap buttons move between the front and back layouts, so only one face is shown
		// at a time.
		ImageView swapView = (ImageView) rootView.findViewById(R.id.idcard_swapView);
		if (swapView != null) {
			swapView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					frontviewLayout.setVisibility(View.GONE);
					backviewLayout.setVisibility(View.VISIBLE);
				}
			});
		}

		swapView = (ImageView) rootView.findViewById(R.id.idcardbk_swapView);
		if (swapView != null) {
			swapView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					backviewLayout.setVisibility(View.GONE);
					frontviewLayout.setVisibility(View.VISIBLE);
				}
			});
		}

		frontviewLayout.setVisibility(View.VISIBLE);
		populateFrontView(card);
		populateBackView(card);
	}

	// routine to download the card image, if not already done & display it
	private void downloadAndDisplayCardImage() {
		// Hides the field layout and shows the image layout, then sizes the face views to the
		// visible window.
		View detailsLayout = rootView.findViewById(R.id.IDCard_Layout);
		detailsLayout.setVisibility(View.GONE);

		detailsLayout = rootView.findViewById(R.id.IDCard_imageLayout);
		detailsLayout.setVisibility(View.VISIBLE);
		
        Rect contentArea = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(contentArea);
        int maxHt, maxWd=0;
        // On phones the bound is the full visible area less 48 for the height; on other devices it
        // is 40% of the height and 60% of the width.
        maxHt = (int) MhcUIHelper.convertDpToPixel(contentArea.height()-48, context);
        maxWd = (int) MhcUIHelper.convertDpToPixel(contentArea.width(), context);
        if (!MhcUIHelper.isPhone(context)) {            	
        	maxHt = (int) MhcUIHelper.convertDpToPixel((int)(contentArea.height()*0.4), context);
        	maxWd = (int) MhcUIHelper.convertDpToPixel((int)(contentArea.width()*0.6), context);
        }
		
		// Only one dimension is kept: height in landscape and width in portrait. The cached path
		// below tests maxWd > 0 to decide which layout dimension to set.
		if (MhcUIHelper.isInLandscapeMode(getActivity()))
			maxWd = 0;
		else
			maxHt = 0;
		
		frontFaceView = (AspectRatioImageView) rootView.findViewById(R.id.cardFrontFace_View);
		backFaceView = (AspectRatioImageView) rootView.findViewById(R.id.cardBackFace_View);		

		// Both cached drawables must exist to skip the download; if only one face arrived earlier,
		// both are downloaded again.
		if (frontFaceDrawable != null && backFaceDrawable != null) {
			// set the image & return
        	frontFaceView.setImageDrawable(frontFaceDrawable);
        	backFaceView.setImageDrawable(backFaceDrawable);
        	
        	if (maxWd > 0) {
        		int width = (int) MhcUIHelper.convertPixelsToDp(maxWd, getActivity());
        		frontFaceView.getLayoutParams().width = width;
        		backFaceView.getLayoutParams().width = width;
        	}
        	else {
        		int height = (int) MhcUIHelper.convertPixelsToDp(maxHt, getActivity());
        		frontFaceView.getLayoutParams().height = height;
        		backFaceView.getLayoutParams().height = height;
        	}
        	
			frontFaceView.requestLayout();
			backFaceView.requestLayout();
		}
		else {
			// Each face is downloaded to its own file, and this fragment receives both results
			// through processFinish.
			MHCAsyncTask downloadTask = new DownloadFileTask(context, card.getIdCardFrontFaceURL(), "front.png", 1, Type.PNG, this, null);
			downloadTask.execute((Void) null);

			downloadTask = new DownloadFileTask(context, card.getIdCardBackFaceURL(), "back.png", 2, Type.PNG, this, null);
			downloadTask.execute((Void) null);
		}
	}

	// callback of download image file task
    @Override
	public void processFinish(boolean status, String sourceURL, String destPath) {
    	
    	// A failed download of either face shows the error and leaves the other face as it is.
    	if (status == false) {
    		errorMessage = "Your card cannot be retrieved at this time. Please try again later";
    		showError();
    		return;
    	}

    	// Results are matched to a face by comparing the source URL with the card's front and back
    	// URLs, so the order in which the downloads finish does not matter.
    	Drawable image = Drawable.createFromPath(destPath);
    	if (card.getIdCardFrontFaceURL().equals(sourceURL)) {
    		frontFaceDrawable = image;
    		frontFaceView.setImageDrawable(image);
    	}
    	else if (card.getIdCardBackFaceURL().equals(sourceURL)) {
    		backFaceDrawable = image;
    		backFaceView.setImageDrawable(image);
    	}
    }    
    
	// Class BenefitsIDCardDetails Task
	private class BenefitsIDCardDetailsTask extends MHCAsyncTask {

		String userId, planId;

		public BenefitsIDCardDetailsTask(Context _context, String _userId, String _planId) {
			super(_context);
			userId = _userId;
			planId = _planId;
		}

		@Override
		// method that executes the async task
		protected Boolean doInBackground(Void... params) {			
			boolean apiSuccess = false;
			try {
				String api = "getMemberCardDetails";
				List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
				queryParams.add(new NameValuePair("userId", userId));
				queryParams.add(new NameValuePair("planId", planId));
				// Calls getMemberCardDetails with userId and planId; "77" is the theme id that
				// onPostExecute loads again before drawing.
				JSONObject result = MhcUtils.makePageAPIAndThemeCalls(api, queryParams, "77");
				
				// A status other than success hands the response to setError and returns false, so
				// onPostExecute shows the error.
				if (result.getString("status").equals("success")) {
					apiSuccess = true;
					
            		if (result.has("extraData"))
            			setUnReportedPoints(result.getJSONObject("extraData"));
            		
					JSONObject data = result.getJSONObject("data");
					String insuredName = data.getString("insuredName");
					boolean apiRetrieved = false;
					// A missing isAutoRetrieved flag counts as false, so the card is built from
					// the full field set.
					if (data.has("isAutoRetrieved")) {
						apiRetrieved = data.getBoolean("isAutoRetrieved");
					}

					if (apiRetrieved) {
                        // Image cards store only the name, type, download URL and the two face
                        // URLs; the field layout is never shown for them.
                        card = new UserIDCard();
                        card.setInsuredName(insuredName);
                        card.setAPIRetrieved(apiRetrieved);
                        card.setType(cardType);
                        card.setDownloadURL(data.getString("downloadURL"));

                        card.setIdCardFrontFaceURL(data.getString("idCardFrontFaceURL"));
                        card.setIdCardBackFaceURL(data.getString("idCardBackFaceURL"));
					}
					else {
						card = _populateBenefitCard(insuredName, data);
						card.setType(cardType);
					}
				}
                else {
                	setError(result);
                	return false;
                }

			} catch (Exception e) {
				// Any JSON or network exception, including a missing required key, ends the task
				// as a failure.
				Log.e(TAG, "Exception", e);
				return false;
			}			
			return apiSuccess;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			
			if(!success) {
				showError();
			}
			else {
				// The fragment may have lost its activity during the call, and the UI steps below
				// need it.
				if (getActivity() == null || getActivity().isFinishing())
					return;
				
				loadTheme("77");
				// Points come from the extraData read in doInBackground and are shown before the
				// card is drawn.
				displayEarnedPoints();
				displayCard();
			}
		}
		
		// this is used to populate benefits card data
		private UserIDCard _populateBenefitCard(String insuredName, JSONObject data) throws JSONException {
			UserIDCard card = new UserIDCard();

			card.setInsuredName(insuredName);
			card.setCarrierName(data.getString("carrierName"));
			card.setPlanName(data.getString("planName"));
			if (data.has("logoURL"))
				card.setLogoURL(data.getString("logoURL"));
			if (data.has("smallLogoURL"))
				card.setSmallLogoURL(data.getString("smallLogoURL"));
			card.setMemberID(data.getString("memberID"));
			card.setGroupNumberLabel(data.getString("groupNumberLabel"));
			card.setGroupNumber(data.getString("groupNumber"));
			// list of left column fields
			card.setLeftColumnFields(data.getJSONArray("leftColumnFields"));
			// list of right column fields
			card.setRightColumnFields(data.getJSONArray("rightColumnFields"));
			
			if (data.has("upperRightColumnFields"))
				card.setUpperRightColumnFields(data.getJSONArray("upperRightColumnFields"));

			// list of address line values
			card.setAddress(data.getJSONArray("address"));
 
			// list of phone field labels & values
			card.setPhoneNumbers(data.getJSONArray("phoneNumbers"));
			card.setDescriptiveText(data.getString("descriptiveText"));

			card.setCanScrapeMemberID(data.getBoolean("canScrapeMemberID"));
			if (data.has("userId"))
				card.setUserId(data.getString("userId"));
			if (data.has("planId"))
				card.setPlanId(data.getString("planId"));
			if (data.has("isAutoRetrieved")) {
				card.setAPIRetrieved(data.getBoolean("isAutoRetrieved"));
			}
			if (data.has("cardBottomLogoURL"))
				card.setCardBottomLogoURL(data.getString("cardBottomLogoURL"));
			if (data.has("downloadURL"))
				card.setDownloadURL(data.getString("downloadURL"));

			// Logos are fetched synchronously here on the background thread; a failed fetch is
			// only logged, and the card is still returned without that logo.
			try {
				if (card.getSmallLogoURL() != null && !card.getSmallLogoURL().isEmpty()) {
					URL url = new URL(card.getSmallLogoURL());
					InputStream iStream = (InputStream) url.getContent();
					card.setSmallLogo(Drawable.createFromStream(iStream, null));
				}

				if (card.getLogoURL() != null && !card.getLogoURL().isEmpty()) {
					URL url = new URL(card.getLogoURL());
					InputStream iStream = (InputStream) url.getContent();
					card.setLogo(Drawable.createFromStream(iStream, null));
				}
			}
			catch (Exception e) {
				Log.e(TAG, "Exception", e);
			}

			return card;
		}
	}

}
