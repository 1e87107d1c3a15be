package com.obberex.mhc;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class PopupCard extends PopupWindow {

	TextView valueView;
	TextView unitsView;
	TextView descView;
	TextView phoneView;
	
	Button btnDismiss;
	
	/**
	 * Empty strings mean "not shown"; show calls isEmpty on these fields, so the setters must not
	 * be given null.
	 */
	String value = "";
	String units = "";
	String description = "";
	String phone = "";
	String phoneUrl = "";
	String navigationLink = "";
	String imageLargeURL = "";
	String imageSmallURL = "";
	boolean mTwoPane = false;
	
	View popupView;	
	FragmentActivity ctx;

	 Drawable drawable;
		
	public PopupCard(FragmentActivity context,boolean twoPane) {
		
		super(context);
		
		mTwoPane = twoPane;
		 
		this.ctx = context;

        
        // The layout is inflated with no parent because the PopupWindow hosts it.
        popupView = LayoutInflater.from(context).inflate(R.layout.popup_card_layout, null);
        
        setContentView(popupView);       
        
		valueView = (TextView) popupView.findViewById(R.id.popupcard_valueView);		
		unitsView = (TextView) popupView.findViewById(R.id.popupcard_unitsView);		
		descView = (TextView) popupView.findViewById(R.id.popupcard_descView);
				
		phoneView = (TextView)popupView.findViewById(R.id.popupcard_phoneView);
		phoneView.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				dialPhone();				
			}
		});

		Button btnNavigate = (Button) popupView.findViewById(R.id.popupcard_navigateButton);
		btnNavigate.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				navigate();
			}
		});
        
        // Together, these let a tap outside the card dismiss it.
        setOutsideTouchable(true);
        setFocusable(true);
        
	}	

	/**
	 * The setters must be called before this. A view hidden because its field was empty is never
	 * made visible again, even if this card is shown again later.
	 */
	public void show(View parent, int x, int y) {

		//set the text field contents
		
		if(value.isEmpty())
			valueView.setVisibility(View.GONE);
		else
			valueView.setText(value);

		if(units.isEmpty())
			unitsView.setVisibility(View.GONE);
		else
			unitsView.setText(units);
		
		if(phone.isEmpty())
			phoneView.setVisibility(View.GONE);
		else {
		
			SpannableString ss = new SpannableString(phone);
			// The underline spans the whole number.
			ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
			phoneView.setText(ss);
		}
		
		descView.setText(description);
		
		ViewGroup.LayoutParams descLayoutParams = descView.getLayoutParams();
		// Forces the description to take the height of its text, whatever height the layout gives
		// it.
		descLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		
		descView.setLayoutParams(descLayoutParams);
		
        RelativeLayout bgImageLayout = (RelativeLayout)popupView.findViewById(R.id.popupcard_bgImageLayout);
    	// Without a drawable, the layout keeps its own background.
    	if (drawable != null) {
    		bgImageLayout.setBackgroundDrawable(drawable);
    	}
    		
        //and show it
        showAtLocation(parent, Gravity.CENTER, x, y);
	}
	
	
	private void navigate() {
				
		Uri uri = Uri.parse("com.obberex://" + navigationLink);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		
		ctx.startActivity(intent);
		dismiss();
		
	}
	
	private void dialPhone() {
		
		// By default the shown number with dashes removed is dialled, so "12-34-56" becomes
		// "tel:123456"; a non-empty phoneUrl replaces it entirely.
		String uriPhoneNumber = "tel:" + phoneView.getText().toString().replaceAll("-", "");
		if(!phoneUrl.isEmpty())
			uriPhoneNumber = phoneUrl;
		
		// ACTION_DIAL only fills in the dialer; it does not place the call.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(uriPhoneNumber));

		ctx.startActivity(intent);
	}
		
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
		this.units = units;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	public String getPhoneUrl() {
		return phoneUrl;
	}

	public void setPhoneUrl(String phoneUrl) {
		this.phoneUrl = phoneUrl;
	}

	
	public String getNavigationLink() {
		return navigationLink;
	}


	public void setNavigationLink(String navigationLink) {
		this.navigationLink = navigationLink;
	}


	public Drawable getDrawable() {
		return drawable;
	}
	
	public void setDrawable(Drawable SrcDrawable) {	    		
		this.drawable = SrcDrawable;
	}
	
}
