/*
 * Builds the view shown when neither health coach source is available: it inflates a layout whose
 * root is a WebView and hands the given content to the shared web view loader.
 */
package com.obberex.mhc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.helpers.MhcUIHelper;

public class HealthCoachUnavailableTab {

	FragmentActivity activity;
	boolean mTwoPane = false;

	public static String TAG = "HealthCoachUnavailableTab";

	public HealthCoachUnavailableTab(FragmentActivity controller, boolean twoPane) {
		activity = controller;
		mTwoPane = twoPane;
	}

	public View getContent(String content){
		View view;
		
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; the fragment attaches it with its own layout params.
		view = inflater.inflate(
				R.layout.webview_layout, null);
				
		// the layout root is the web view itself
		WebView wv = (WebView) view;
		MhcUIHelper.loadWebView(activity, wv, content);
		
		return view;
	}
	

}
