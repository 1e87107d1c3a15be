/*
 * Shows a map of providers of one chosen type inside the visible region and lets the user open
 * details for them. onCreateView reads the result type and filters from the arguments and adds a
 * map fragment. onMapReady then stores the map and calls setupMap, which attaches the listeners.
 * Each camera move records the visible bounds and starts FetchSearchResultsTask, which redraws
 * every marker: single results are keyed by id in markers, and clusters are drawn as "group"
 * markers. Tapping a cluster fetches its members into a list dialog, while tapping a result
 * fetches its details once and caches them in details. A zip-code search box geocodes the typed
 * text and moves the camera, and that move triggers a fresh search.
 */
package com.obberex.mhc;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obberex.mhc.adapters.GenericListAdapter;
import com.obberex.mhc.data.GenericItem;
import com.obberex.mhc.data.TransparencyObject;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.MHCDialog;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The map arrives later through OnMapReadyCallback, so map stays null until onMapReady runs, and
 * methods that touch it check for null first.
 */
public class SearchMapResults extends MhcFragment implements OnMapReadyCallback {
	
	private static final String TAG = "SearchMapResults";
    View rootView;
	private SupportMapFragment mapFragment;
	private GoogleMap map;

	/**
	 * Southwest and northeast corners of the visible region, set by the camera listener just
	 * before each search. FetchSearchResultsTask reads both, so a search is only meaningful after
	 * the first camera change has filled them.
	 */
	LatLng minLatLng;
	LatLng maxLatLng;
	
	/**
	 * Fallback camera target used when no device fix is available, and the starting value of
	 * currentLocation.
	 */
	static final LatLng DEFAULT_LATLNG = new LatLng(34.05, -118.25);

	/**
	 * Passed with the permission request; onRequestPermissionsResult matches on the permission
	 * name rather than on this code.
	 */
	static final int PERMISSION_REQUEST_CODE = 12;
	private static final String[] APP_PERMS = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION};

	/**
	 * Holds the view of the most recent group-list dialog and is replaced each time
	 * displayMPOIList runs.
	 */
	View searchListView = null;

	/**
	 * True while a geocoding lookup from updateLocationByQuery is in flight; a query submitted in
	 * that time is ignored.
	 */
	boolean mRunning;
    
    /**
     * These five strings are the accepted values of the "action" argument. resultsType chooses the
     * endpoints, the marker styles and what a tap does, and stays DOCTORS when no action is given.
     */
    public static final String DOCTORS = "Doctors";
    public static final String HOSPITALS_PROCEDURES = "HospitalsProcedures";
    public static final String HOSPITALS_RATINGS = "HospitalsRatings";
    public static final String HOSPITALS_KAISER = "HospitalsKaiser";
    public static final String URGENT_CARE = "UrgentCare";
    String resultsType = DOCTORS;
    
    /**
     * Filter values taken from the param arguments. Each one is sent to the search and group
     * endpoints only when it is non-null and non-empty, so a result type that never sets a field
     * simply leaves it out of the request.
     */
    String firstName;
    String lastName;
    String taxonomyID;
    String procedure;
    String procedureName;
    String patientRating;
	String kaiserID;

    JSONObject data;
    
    /**
     * Kept from onCreateView so that FetchSearchResultsTask can inflate marker icon layouts when
     * it redraws.
     */
    LayoutInflater inflater;
    
    /**
     * Dialog size for the two-pane layout, computed in onActivityCreated; in single-pane mode
     * dialogs fill the screen instead.
     */
    int popupWidth;
    int popupHeight;
	String currentZipCode;
    /**
     * Returned by getZipCode when reverse geocoding gives no postal code or fails.
     */
    static final String DEFAULT_ZIPCODE = "90001";

    SearchView zipcodeView;

    /**
     * Follows the camera target. It is updated on every camera change, by setCurrentLocation and
     * by getZipCode.
     */
    LatLng currentLocation = DEFAULT_LATLNG;

	/**
	 * Maps each single-result marker to its id so that taps can find the entry to look up. Cluster
	 * markers are never added, and the map is cleared on every redraw so it holds only the current
	 * markers.
	 */
	HashMap<Marker, String> markers = new HashMap<Marker, String>();
	/**
	 * Caches fetched details by id. Nothing here clears it, so tapping the same id again skips the
	 * network call.
	 */
	HashMap<String, TransparencyObject> details = new HashMap<String, TransparencyObject>();
	/**
	 * For every hospital-type marker, holds its displayed cost string and case count by id.
	 * FetchDetailsTask reads it for HOSPITALS_KAISER instead of taking prices from the details
	 * response.
	 */
	HashMap<String, HashMap<String, String>> kaiserPrices = new HashMap<String, HashMap<String, String>>();
	/**
	 * The latest search. An older task that finishes afterwards sees it is no longer this one and
	 * draws nothing.
	 */
	private FetchSearchResultsTask searchTask;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Attaches the camera, info-window, marker-click and info-window-click listeners, then centers
	 * the camera. It does nothing while map is null and is called only from onMapReady. The final
	 * camera move fires the camera listener, which starts the first search.
	 */
	private void setupMap() {		
		if(map == null) {
			return;
		}
	
		
		map.setOnCameraChangeListener(new OnCameraChangeListener(){
			
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				// Reads the target from the map itself; it matches the cameraPosition passed in.
				currentLocation = map.getCameraPosition().target;
				
				LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
				minLatLng = bounds.southwest;
				maxLatLng = bounds.northeast;

				// Each call replaces the current search task. Results of earlier fetches are
				// dropped, and the map is cleared before the latest results are drawn.
				searchTask = new FetchSearchResultsTask(context);
				task = searchTask;
				task.execute((Void)null);				
			}
			
		});

		// Because getInfoWindow returns null, the map keeps its default window frame and places
		// getInfoContents inside it. The contents show the marker title as a header and the
		// snippet as one line.
		map.setInfoWindowAdapter(new InfoWindowAdapter(){

			@Override
			public View getInfoContents(Marker marker) {
				View popupView = getActivity().getLayoutInflater().inflate(R.layout.map_marker_layout, null);
				TextView tv = (TextView)popupView.findViewById(R.id.header_text);
				tv.setText(marker.getTitle());
				tv = (TextView)popupView.findViewById(R.id.line1_text);
				tv.setText(marker.getSnippet());
				return(popupView);
			}

			@Override
			public View getInfoWindow(Marker marker) {
				return null;
			}
			
		});

		map.setOnMarkerClickListener(new OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				// Cluster markers carry the title "group" and a snippet of the form
				// key#offset#count. For example, "g12#0#42" splits into mpoiID "g12", offset "0"
				// and limit "42" for FetchMPOIListTask.
				if(marker.getTitle().equals("group")) {
					String[] params = marker.getSnippet().split("#");
					// Clusters with more than 350 members are not listed; the user is asked to
					// zoom in instead. A count of 351 shows the dialog, and 350 starts the fetch.
					if(Integer.parseInt(params[2]) > 350) {
						displayInstrDialog();
						return true;
					}
					task = new FetchMPOIListTask(context,
							params[0],
							params[1],
							params[2]);
					task.execute((Void)null);
				} else if(resultsType.equals(SearchMapResults.DOCTORS)) {
					// Doctor markers only open their info window here; the details come later from
					// a tap on that window.
					marker.showInfoWindow();
				} else if(resultsType.equals(SearchMapResults.URGENT_CARE)) {
					// Urgent care markers have no snippet, so they skip the info window and open
					// details directly, either from the cache or through a fetch.
					if(markers.containsKey(marker)) {
						String key = markers.get(marker);
						if(details.containsKey(key)) {
							displayDetails(details.get(key));
						} else {
							task = new FetchDetailsTask(context, key);
							task.execute((Void)null);
						}
					}
				} else if(resultsType.equals(SearchMapResults.HOSPITALS_PROCEDURES)
						|| resultsType.equals(SearchMapResults.HOSPITALS_RATINGS)
						|| resultsType.equals(SearchMapResults.HOSPITALS_KAISER)) {
					marker.showInfoWindow();
				}
				// Returning true consumes the click, so the map does not center on the marker or
				// show its window by itself; each branch above shows the window where it is
				// wanted.
				return true;
			}
			
		});
		
		// A cached entry is routed by its objectType: "hospital" opens the hospital screen and
		// anything else opens the details dialog. On a cache miss, FetchDetailsTask routes by
		// resultsType once it finishes.
		map.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				if(markers.containsKey(marker)) {
					String key = markers.get(marker);
					if(details.containsKey(key)) {
						TransparencyObject pDetails = details.get(key);
						if(pDetails.getObjectType().equals("hospital")) {
							displayHospitalDetails(pDetails, key);
						} else {
							displayDetails(details.get(key));
						}
					} else {
						task = new FetchDetailsTask(context, key);
						task.execute((Void)null);
					}
				}
			}

		});
		
		// Zoom level 12 is the same level used by every other camera move in this class. Because
		// this move happens after the listener is attached, it sets the bounds and starts a
		// search.
		if(currentLocation != null) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 12));
		}

	}
	
    @SuppressLint("MissingPermission") @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
    	setTitle(getResources().getString(R.string.doctors));
    	this.inflater = inflater;
        rootView = inflater.inflate(R.layout.search_results_layout, container, false);

		// getArguments() is expected to be non-null here. Without an "action" key, the type stays
		// DOCTORS.
		if(getArguments().containsKey("action")) {
			resultsType = getArguments().getString("action");
		}

		// The param keys mean different things per type. For DOCTORS, param1, param2 and param3
		// are first name, last name and taxonomy id. For HOSPITALS_PROCEDURES, param1 and param2
		// are procedure and procedureName, and for HOSPITALS_KAISER they are kaiserID and
		// procedureName. For HOSPITALS_RATINGS, param1 is patientRating, and URGENT_CARE takes no
		// params.
		if(resultsType.equals(DOCTORS)) {
			if(getArguments().containsKey("param1")) {
				firstName = getArguments().getString("param1");
			}
			if(getArguments().containsKey("param2")) {
				lastName = getArguments().getString("param2");
			}
			if(getArguments().containsKey("param3")) {
				taxonomyID = getArguments().getString("param3");
			}
			setTitle(getResources().getString(R.string.doctors));
		} else if(resultsType.equals(HOSPITALS_PROCEDURES)) {
			if(getArguments().containsKey("param1")) {
				procedure = getArguments().getString("param1");
				procedureName = getArguments().getString("param2");
			}
			setTitle(getResources().getString(R.string.surgical_procedures));
		} else if(resultsType.equals(HOSPITALS_RATINGS)) {
			if(getArguments().containsKey("param1")) {
				patientRating = getArguments().getString("param1");
			}
			setTitle(getResources().getString(R.string.ratings));
		} else if(resultsType.equals(HOSPITALS_KAISER)) {
			if(getArguments().containsKey("param1")) {
				kaiserID = getArguments().getString("param1");
				procedureName = getArguments().getString("param2");
			}
			setTitle(getResources().getString(R.string.kaiser_services));
		} else if(resultsType.equals(URGENT_CARE)) {
			setTitle(getResources().getString(R.string.urgent_care));
		}

		try {
			// The map fragment goes into the activity's fragment manager, inside a container of
			// this layout, and onDestroyView removes it again. getMapAsync delivers the map later
			// through onMapReady.
			mapFragment = SupportMapFragment.newInstance();
			FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.mapFragmentContainer, mapFragment, "mapFragment");
			fragmentTransaction.commit();
			mapFragment.getMapAsync(this);

			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

			if (!MhcUIHelper.canAccessLocation(getActivity())) {
				// Runtime permission requests exist only from API 23 onwards. On older versions
				// this branch does nothing.
				// The fragment asks, so the answer reaches its onRequestPermissionsResult.
				if(android.os.Build.VERSION.SDK_INT >= 23) {
					requestPermissions(APP_PERMS, PERMISSION_REQUEST_CODE);
				}
			}
			else {
				// The map is normally still null at this point because getMapAsync answers later.
				// In that case setCurrentLocation returns early, and onMapReady repeats both steps
				// once the map exists.
				if (map != null) {
					map.setMyLocationEnabled(true);
				}
				setCurrentLocation();
			}
		}
		catch(Exception ex) {
			// Any failure while setting up the map is logged, and the rest of the view is still
			// built and returned.
			Log.e(TAG, "MAP EXCEPTION:" +ex.toString());
			ex.printStackTrace();
		}

		zipcodeView = (SearchView) rootView.findViewById(R.id.search_zipcodeView);
		
		// Looks up the platform id of the SearchView's internal plate by name. getIdentifier
		// returns 0 when the name is unknown, and findViewById then yields null, which is why the
		// next check is needed.
		int searchPlateId = zipcodeView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
		View searchPlate = (View) zipcodeView.findViewById(searchPlateId);
		// White background for the search plate of the SearchView
		if(searchPlate != null) {
	        searchPlate.setBackgroundColor(Color.WHITE);
		}

		// Returning false from both callbacks leaves the SearchView's default handling in place.
		// The camera move made by updateLocationByQuery is what starts the new search.
		zipcodeView.setOnQueryTextListener(new OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				zipcodeView.clearFocus();
				updateLocationByQuery(query);
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
	
		infoURL = MhcUtils.getInfoURL("Hospital%20Details");
    	
        return rootView;
    }
    
	/**
	 * Picks the camera target from the map's my-location fix, then the GPS provider's last known
	 * fix, then DEFAULT_LATLNG, and centers on it at zoom 12. Callers enable the my-location layer
	 * just before calling this, because getMyLocation reports nothing without it.
	 */
	@SuppressLint("MissingPermission") private void setCurrentLocation() {
        if(map==null) {
            return;
        }
        else {
        	Location location = map.getMyLocation();
        	LatLng coordinate = null;
        	if (location != null) {
                coordinate = new LatLng(location.getLatitude(), location.getLongitude());
        	}
        	else {
        		LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        		// Only the GPS provider is asked, so a fix known only to another provider falls
        		// through to DEFAULT_LATLNG.
        		location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        		if (location != null) {
        			coordinate = new LatLng(location.getLatitude(), location.getLongitude());
        		}
        		else {
        			coordinate = DEFAULT_LATLNG;
        		}
        	}
        	currentLocation = coordinate;
            if(currentLocation != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 12));
            }
        }
	}

    /**
     * Runs once for each permission/result pair. A grant of fine location enables the location
     * layer and recenters the map. A denial changes nothing, so the camera stays on the default
     * point and searches still run for that region. If the map has not arrived yet,
     * setCurrentLocation returns early and onMapReady covers it later.
     */
    @SuppressLint("MissingPermission") @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		for (int i = 0; i< permissions.length; i++){
			String permission = permissions[i];
			int grantResult = grantResults[i];

			if(permission.equals(APP_PERMS[0])){
				// Fine Location
				if(grantResult == PackageManager.PERMISSION_GRANTED) {
					if (map != null) {
						map.setMyLocationEnabled(true);
					}
					setCurrentLocation();
				}
			}
		}
	}

    @Override
    public void onDestroyView() {
		super.onDestroyView();

		try {
			// The removal is committed only while the activity is still alive, and any exception
			// from the transaction is swallowed, so tearing down the view never fails because of
			// the map fragment.
			if (mapFragment != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.remove(mapFragment);
				ft.commit();
			}
		}
		catch (Exception e) {
			// do nothing
		}
	}

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);

    	MenuItem item = menu.findItem(R.id.action_infoContent);
    	item.setVisible(true);
		
		if(resultsType.equals(DOCTORS)) {
			item = menu.findItem(R.id.action_costs);
	    	TextView costLink = (TextView)item.getActionView();
	    	costLink.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					// getZipCode performs a Geocoder lookup on this thread before the new screen
					// is started.
					String zipCode = getZipCode();
		        	Bundle params = new Bundle();
					params.putString("detail_type", "Costs");
					params.putString("action", resultsType);
					params.putString("param1", zipCode);
					MhcUIHelper.startNewActivity(getActivity(), params, mTwoPane);
				}
	    		
	    	});
	    	
			item.setVisible(true);
			item = menu.findItem(R.id.action_infoContent);
	    	item.setVisible(true);
		} 
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		if (id == R.id.action_costs) {
			String zipCode = getZipCode();
        	Bundle params = new Bundle();
			params.putString("detail_type", "Costs");
			params.putString("action", resultsType);
			params.putString("param1", zipCode);
			MhcUIHelper.startNewActivity(getActivity(), params, mTwoPane);
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
    
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Dialogs use the device size. In two-pane mode the width is cut to four fifths, so 1280
		// becomes 1024, while the height stays the full device height.
		popupWidth = MhcUIHelper.getDeviceWidth(getActivity());
		popupHeight = MhcUIHelper.getDeviceHeight(getActivity());
		if(mTwoPane) {
			popupWidth = popupWidth * 4 / 5;
		}
		popupHeight = popupHeight;
	}
  
    /**
     * Builds and shows a dialog for one doctor or urgent care result. loadTheme must run before
     * the styling calls that follow, because they style with the theme it loads: "12" for an
     * urgent_care object and "3" otherwise. The dialog fills the screen in single-pane mode and
     * uses the popup size in two-pane mode.
     */
    private void displayDetails(final TransparencyObject pDetails) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.physician_details, null);
		final Dialog popupDialog = new Dialog(getActivity());
		popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Titlebar
		 View titleBar = popupView.findViewById(R.id.titleBarView);
		if (pDetails.getObjectType().equals("urgent_care")) {
			MhcThemeManager.loadTheme("12");
			MhcThemeManager.styleDialogTitleBar(titleBar, "Urgent Care");
		} else {
			MhcThemeManager.loadTheme("3");
			MhcThemeManager.styleDialogTitleBar(titleBar, "Doctor Information");
		}

		// BlockNoPadding with right theme
		MhcThemeManager.styleBlockNoPadding(popupView, Theme.POP_UP);

		// Divider
		View divider =  popupView.findViewById(R.id.titleDividerView);
		MhcThemeManager.styleDivider(divider, Theme.POPUP_DIVIDER);

		// 	List Block
		MhcThemeManager.styleListBlock(popupView.findViewById(R.id.listBlockView));

		// close link
		final TextView closeView = (TextView)popupView.findViewById(R.id.backLinkView);
		MhcThemeManager.makeLink(closeView);
		closeView.setText("Close");
		closeView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupDialog.dismiss();
			}

		});

		TextView tv = (TextView)popupView.findViewById(R.id.phy_nameView);
		MhcThemeManager.styleSectionTitleHd2(tv);
		tv.setText(pDetails.getName());
		
		tv = (TextView)popupView.findViewById(R.id.phy_address1View);
		MhcThemeManager.makeBody(tv);
		tv.setText(pDetails.getAddress1());

		tv = (TextView)popupView.findViewById(R.id.phy_address2View);
		MhcThemeManager.makeBody(tv);
		// The second address line is shown only when it has text; otherwise the view keeps
		// whatever visibility the layout gives it.
		if(pDetails.getAddress2() != null && !pDetails.getAddress2().isEmpty()) {
			tv.setText(pDetails.getAddress2());
			tv.setVisibility(View.VISIBLE);
		}
		
		tv = (TextView)popupView.findViewById(R.id.phy_cityView);
		MhcThemeManager.makeBody(tv);
		String city = pDetails.getCity() + ", " + pDetails.getZipCode();
		tv.setText(city);
		
		tv = (TextView)popupView.findViewById(R.id.phy_phoneView);
		// With no phone number, the row is hidden. Otherwise the number is formatted as a US
		// number, and a tap dials the displayed, formatted text.
		if(pDetails.getPhone() != null && !pDetails.getPhone().isEmpty()) {
			MhcThemeManager.makeLink(tv);
			tv.setText(MhcUtils.formatTelephoneNumber(pDetails.getPhone(), "US"));
			tv.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					MhcUIHelper.dialPhone(getActivity(), ((TextView)v).getText().toString());
				}
				
			});
		} else {
			tv.setVisibility(View.GONE);
		}

		// Caveat line
		tv = (TextView)popupView.findViewById(R.id.caveatView);
		MhcThemeManager.makeBody(tv);

		// The doctor-only section is chosen by resultsType, not by the object's type.
		if(resultsType.equals(DOCTORS)) {
			popupView.findViewById(R.id.phy_detailsView).setVisibility(View.VISIBLE);
			
			tv = (TextView)popupView.findViewById(R.id.phy_specialtyLblView);
			MhcThemeManager.makeHeading2(tv);
			tv = (TextView)popupView.findViewById(R.id.phy_specialtyView);
			MhcThemeManager.makeBody(tv);
			tv.setText(pDetails.getSpecialty());
			
			tv = (TextView)popupView.findViewById(R.id.phy_medicalSchoolLblView);
			MhcThemeManager.makeHeading2(tv);
			tv = (TextView)popupView.findViewById(R.id.phy_medicalSchoolView);
			MhcThemeManager.makeBody(tv);
			tv.setText(pDetails.getMedicalSchool());
			
			
			tv = (TextView)popupView.findViewById(R.id.phy_gradYearLblView);
			MhcThemeManager.makeHeading2(tv);
			tv = (TextView)popupView.findViewById(R.id.phy_gradYearView);
			MhcThemeManager.makeBody(tv);
			tv.setText(pDetails.getGraduationYear());
			
			tv = (TextView)popupView.findViewById(R.id.phy_genderLblView);
			MhcThemeManager.makeHeading2(tv);
			tv = (TextView)popupView.findViewById(R.id.phy_genderView);
			MhcThemeManager.makeBody(tv);

			// "M" and "F" map to the male and female strings, and any other non-null value shows
			// unknown. A null gender leaves the view's text as the layout set it.
			if(pDetails.getGender() != null) {
				if(pDetails.getGender().equals("M")) {
					tv.setText(context.getResources().getString(R.string.male));
				} else if(pDetails.getGender().equals("F")) {
					tv.setText(context.getResources().getString(R.string.female));
				} else {
					tv.setText(context.getResources().getString(R.string.unknown));
				}
			}
		}

		popupDialog.setContentView(popupView);
		if (!mTwoPane) {
			popupDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		} else {
			popupDialog.getWindow().setLayout(popupWidth, popupHeight);
		}
        popupDialog.show();
    }

	/**
	 * Opens a separate hospital details screen instead of a dialog. The bundle carries the current
	 * action, the procedure or kaiser filter where one applies, and the details serialized with
	 * toJSON. HOSPITALS_RATINGS adds no params.
	 */
	private void displayHospitalDetails(final TransparencyObject pDetails, String hospitalID) {
		Bundle params = new Bundle();
		params.putString("detail_type", "HospitalDetails");
		params.putString("action", resultsType);
		if(resultsType.equals(HOSPITALS_PROCEDURES)) {
			params.putString("param1", procedure);
			params.putString("param2", procedureName);
		} else if(resultsType.equals(HOSPITALS_KAISER)) {
			params.putString("param1", kaiserID);
			params.putString("param2", procedureName);
		}
		params.putString("json_data", pDetails.toJSON());
		MhcUIHelper.startNewActivity(getActivity(), params, mTwoPane);
	}
	
	/**
	 * Fetches the members of one cluster marker: the cluster key as mpoiID, plus offset and limit
	 * taken from the marker snippet. The snippet always carries offset "0", and the limit is the
	 * member count. It sends the same filters as the search, and on success shows the members in a
	 * list dialog.
	 */
	private class FetchMPOIListTask extends MHCAsyncTask {

		String mpoiID;
		String offset;
		String limit;
		JSONArray mpoiList;
		
		public FetchMPOIListTask (Context context, String mpoiID, String offset, String limit) {
			super(context);
			this.mpoiID = mpoiID;
			this.offset = offset;
			this.limit = limit;
		}
		
		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean success = false;

			try {
				String API = "";
				if(resultsType.equals(DOCTORS)) {
					API = MhcUtils.getUrlForApi("transparency/getPhysicianMPOIDetails/");
				} else if(resultsType.equals(URGENT_CARE)) {
					API = MhcUtils.getUrlForApi("transparency/getUrgentCareFacilityMPOIDetails/");
				} else if(resultsType.equals(HOSPITALS_PROCEDURES)
						|| resultsType.equals(HOSPITALS_RATINGS)
						|| resultsType.equals(HOSPITALS_KAISER)) {
					API = MhcUtils.getUrlForApi("transparency/getHospitalMPOIDetails/");
				}

				List<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new NameValuePair("mpoiID", mpoiID));
				data.add(new NameValuePair("offset", offset));
				data.add(new NameValuePair("limit", limit));
				if( (firstName != null) && !firstName.isEmpty() ) {
					data.add(new NameValuePair("firstName", firstName));
				}
				if( (lastName != null) && !lastName.isEmpty() ) {
					data.add(new NameValuePair("lastName", lastName));
				}
				if( (taxonomyID != null) && !taxonomyID.isEmpty() ) {
					data.add(new NameValuePair("taxonomyID", taxonomyID));
				}
				if( ( procedure != null) && ! procedure.isEmpty() ) {
					data.add(new NameValuePair("procedure", procedure));
				}
				if( (patientRating != null) && !patientRating.isEmpty() ) {
					data.add(new NameValuePair("patientRating", patientRating));
				}
				if(( kaiserID != null) && ! kaiserID.isEmpty() ) {
					data.add(new NameValuePair("kaiser", kaiserID));
				}

				// A response without "status" throws JSONException, which the catch below turns
				// into a failure. When "extraData" is present, it is passed to setUnReportedPoints
				// before the list is read.
				JSONObject resultData = MhcUtils.getAPIResult(API, data);
				if(resultData.getString("status").equals("success")) {
					if(resultData.has("extraData")){
						setUnReportedPoints(resultData.getJSONObject("extraData"));
					}
					mpoiList = resultData.getJSONArray("data");
					success = true;
				} else {
					setError(resultData);
				}
			} catch(Exception ex) {
				// Any exception, including network and parsing errors, ends in false, so
				// onPostExecute calls showError.
				Log.e(TAG, "Exception" + ex.getMessage());
				success = false;
			}

			return success;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);

			if(success == false) {
				showError();
			} else {
				try {
					// A JSON error while building the list is only printed, and in that case no
					// dialog appears.
					displayMPOIList(mpoiList);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Fetches details for one id, fills a TransparencyObject, caches it in details and then opens
	 * the matching view. The request key and theme id depend on the type: DOCTORS sends "npi" with
	 * theme "3", URGENT_CARE sends "id" with "12", and the hospital types send "providerID" with
	 * "10". The objectType set here later decides the routing in onInfoWindowClick.
	 */
	private class FetchDetailsTask extends MHCAsyncTask {

		String id;
		TransparencyObject pDetails;

		public FetchDetailsTask (Context context, String id) {
			super(context);
			this.id = id;
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean success = false;
			String phyDetailsAPI = "";

			try {
				pDetails = new TransparencyObject();
				List<NameValuePair> data = new ArrayList<NameValuePair>();
				String phyDetailsThemeId = "";
				if(resultsType.equals(DOCTORS)) {
					phyDetailsAPI = "transparency/getPhysicianDetails";
					data.add(new NameValuePair("npi", id));
					phyDetailsThemeId = "3";
					pDetails.setObjectType("doctor");
				} else if(resultsType.equals(URGENT_CARE)) {
					phyDetailsAPI = "transparency/getUrgentCareFacilityDetails";
					phyDetailsThemeId = "12";
					data.add(new NameValuePair("id", id));
					pDetails.setObjectType("urgent_care");
				} else if(resultsType.equals(HOSPITALS_PROCEDURES)
						|| resultsType.equals(HOSPITALS_RATINGS)
						|| resultsType.equals(HOSPITALS_KAISER)) {
					phyDetailsAPI = "transparency/getHospitalDetails";
					phyDetailsThemeId = "10";
					data.add(new NameValuePair("providerID", id));
					pDetails.setObjectType("hospital");
				}

				JSONObject resultData = MhcUtils.makePageAPIAndThemeCalls(phyDetailsAPI, data, phyDetailsThemeId);
				String status = resultData.getString("status");
				if(status.equals("success")) {
					if(resultData.has("extraData")){
						setUnReportedPoints(resultData.getJSONObject("extraData"));
					}
					JSONObject phyInfo = resultData.getJSONObject("data");
					
					// Later keys overwrite earlier ones. The name comes from fullName, then
					// businessName, then hospitalName further down, with the last one present
					// winning. address1 beats address, and mailingPhone beats phone, so a response
					// with both phone keys keeps mailingPhone.
					if(phyInfo.has("fullName")) {
						pDetails.setName(phyInfo.getString("fullName"));
					}

					if(phyInfo.has("businessName")) {
						pDetails.setName(phyInfo.getString("businessName"));
					}

					if(phyInfo.has("taxID")) {
						pDetails.setTaxID(phyInfo.getString("taxID"));
					}

					if(phyInfo.has("address")) {
						pDetails.setAddress1(phyInfo.getString("address"));
					}
					if(phyInfo.has("address1")) {
						pDetails.setAddress1(phyInfo.getString("address1"));
					}					
					if(phyInfo.has("address2")) {
						pDetails.setAddress2(phyInfo.getString("address2"));
					}
					
					if(phyInfo.has("city")) {
						pDetails.setCity(phyInfo.getString("city"));
					}
					if(phyInfo.has("state")) {
						pDetails.setState(phyInfo.getString("state"));
					}
					if(phyInfo.has("zipCode")) {
						pDetails.setZipCode(phyInfo.getString("zipCode"));
					}
					if(phyInfo.has("phone")) {
						pDetails.setPhone(phyInfo.getString("phone"));
					}
					if(phyInfo.has("mailingPhone")) {
						pDetails.setPhone(phyInfo.getString("mailingPhone"));
					}
					
					if(phyInfo.has("specialtyName")) {
						pDetails.setSpecialty(phyInfo.getString("specialtyName"));
					}
					if(phyInfo.has("medicalSchool")) {
						pDetails.setMedicalSchool(phyInfo.getString("medicalSchool"));
					}
					if(phyInfo.has("graduationYear")) {
						pDetails.setGraduationYear(phyInfo.getString("graduationYear"));
					}
					if(phyInfo.has("gender")) {
						pDetails.setGender(phyInfo.getString("gender"));
					}

					if(phyInfo.has("hospitalName")) {
						pDetails.setName(phyInfo.getString("hospitalName"));
					}
					// The prices object is used only for HOSPITALS_PROCEDURES and is looked up by
					// the procedure argument. When that procedure has no entry, the amount and
					// case count stay unset.
					if(phyInfo.has("prices")) {
						JSONObject prices = phyInfo.getJSONObject("prices");
						JSONObject procedurePrice = null;
						if (resultsType.equals(HOSPITALS_PROCEDURES)) {
							if(prices.has(procedure)) {
								procedurePrice = prices.getJSONObject(procedure);
							}
						}
						if(procedurePrice != null) {
							pDetails.setAmount(procedurePrice.getString("medicareAveragePayment"));
							pDetails.setNumberOfCases(procedurePrice.getString("numberOfCases"));
						}
					}
					if (resultsType.equals(HOSPITALS_KAISER)) {
						// This reads the values cached when the marker was drawn, not the details
						// response. A missing id leaves the amount and case count empty.
						if (kaiserPrices.containsKey(id)) {
							pDetails.setAmount(kaiserPrices.get(id).get("amount"));
							pDetails.setNumberOfCases(kaiserPrices.get(id).get("numberOfCases"));
						} else {
							pDetails.setAmount("");
							pDetails.setNumberOfCases("");
						}
					}

					// Nurse Communication result
					if(phyInfo.has("stat01") && phyInfo.has("stat02") && phyInfo.has("stat03")) {
						String result = "Sometimes:" + phyInfo.getString("stat01") + "%, " +
								"Usually:" + phyInfo.getString("stat02") + "%, " +
								"Always:" + phyInfo.getString("stat03") + "%";
						pDetails.setNurseCommResults(result);
					}

					// Doctor Communication result
					if(phyInfo.has("stat04") && phyInfo.has("stat05") && phyInfo.has("stat06")) {
						String result = "Sometimes:" + phyInfo.getString("stat04") + "%, " +
								"Usually:" + phyInfo.getString("stat05") + "%, " +
								"Always:" + phyInfo.getString("stat06") + "%";
						pDetails.setDocCommResults(result);
					}

					// Help result
					if(phyInfo.has("stat07") && phyInfo.has("stat08") && phyInfo.has("stat09")) {
						String result = "Sometimes:" + phyInfo.getString("stat07") + "%, " +
								"Usually:" + phyInfo.getString("stat08") + "%, " +
								"Always:" + phyInfo.getString("stat09") + "%";
						pDetails.setHelpResults(result);
					}

					// Pain result
					if(phyInfo.has("stat10") && phyInfo.has("stat11") && phyInfo.has("stat12")) {
						String result = "Sometimes:" + phyInfo.getString("stat10") + "%, " +
								"Usually:" + phyInfo.getString("stat11") + "%, " +
								"Always:" + phyInfo.getString("stat12") + "%";
						pDetails.setPainResults(result);
					}
					// Hospital rating result
					if(phyInfo.has("stat13") && phyInfo.has("stat14") && phyInfo.has("stat15")) {
						String result = "Low:" + phyInfo.getString("stat13") + "%, " +
								"Medium:" + phyInfo.getString("stat14") + "%, " +
								"High:" + phyInfo.getString("stat15") + "%";
						pDetails.setHospitalRatingResults(result);
					}
					// Recommendation result
					if(phyInfo.has("stat16") && phyInfo.has("stat17") && phyInfo.has("stat18")) {
						String result = "No:" + phyInfo.getString("stat16") + "%, " +
								"Probably:" + phyInfo.getString("stat17") + "%, " +
								"Definitely:" + phyInfo.getString("stat18") + "%";
						pDetails.setRecHospitalResults(result);
					}

					// Caching here lets later taps on the same id, from a marker, its info window
					// or the cluster list, skip this fetch.
					details.put(id, pDetails);
					success = true;
				}
				else {
					setError(resultData);
				}

			} catch (Exception ex) {
				Log.e(TAG, "Exception" + ex.getMessage());
				success = false;
			}

			return success;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);

			if(success == false) {
				showError();
			} else {
				// The hospital types always open the separate screen; doctors and urgent care open
				// the dialog.
				if(resultsType.equals(HOSPITALS_PROCEDURES) 
					|| resultsType.equals(HOSPITALS_RATINGS)
					|| resultsType.equals(HOSPITALS_KAISER)) {
					displayHospitalDetails(pDetails, id);
				} else {
					displayDetails(pDetails);
				}
			}
		}

	}
	
	/**
	 * Sends the visible bounds and the filters to the search endpoint, then replaces every marker
	 * on the map. Each array-valued entry of "data" becomes one marker. Keys starting with "split"
	 * are single results, and every other array entry is a cluster.
	 */
	private class FetchSearchResultsTask extends MHCAsyncTask {

		JSONObject results;
		
		public FetchSearchResultsTask (Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean success = false;
			String API = "";

			try {
				
				if(resultsType.equals(DOCTORS)) {
					API = "transparency/getPhysicians";
				}
				if(resultsType.equals(URGENT_CARE)) {
					API = "transparency/getUrgentCareFacilities";
				}
				if(resultsType.equals(HOSPITALS_PROCEDURES)
						|| resultsType.equals(HOSPITALS_RATINGS)
						|| resultsType.equals(HOSPITALS_KAISER)) {
					API = "transparency/getHospitals";
				}
				
				List<NameValuePair> data = new ArrayList<NameValuePair>();
				// The bounds are sent as decimal strings, so 34.05 becomes "34.05". If the camera
				// listener has not set them yet, the resulting exception is caught and the task
				// fails.
				data.add(new NameValuePair("minLat", minLatLng.latitude + ""));
				data.add(new NameValuePair("minLon", minLatLng.longitude + ""));
				data.add(new NameValuePair("maxLat", maxLatLng.latitude + ""));
				data.add(new NameValuePair("maxLon", maxLatLng.longitude + ""));

				if( (firstName != null) && !firstName.isEmpty() ) {
					data.add(new NameValuePair("firstName", firstName));
				}
				if( (lastName != null) && !lastName.isEmpty() ) {
					data.add(new NameValuePair("lastName", lastName));
				}
				if( (taxonomyID != null) && !taxonomyID.isEmpty() ) {
					data.add(new NameValuePair("taxonomyID", taxonomyID));
				}
				if( ( procedure != null) && ! procedure.isEmpty() ) {
					data.add(new NameValuePair("procedure", procedure));
				}
				if( (patientRating != null) && !patientRating.isEmpty() ) {
					data.add(new NameValuePair("patientRating", patientRating));
				}
				if(( kaiserID != null) && ! kaiserID.isEmpty() ) {
					data.add(new NameValuePair("kaiser", kaiserID));
				}

				// The three theme ids match the loadTheme calls made when drawing doctor ("2"),
				// urgent care ("11") and hospital ("9") markers.
				pageIds = new String[]{"2","11","9"};
				JSONObject resultData = MhcUtils.makeAPIAndMultipleThemeCalls(API, data, pageIds);
				String status = resultData.getString("status");

				if(status.equals("success")) {
					if(resultData.has("extraData")){
						setUnReportedPoints(resultData.getJSONObject("extraData"));
					}
					results = resultData.getJSONObject("data");
					success = true;
				} else {
					setError(resultData);
				}
			} catch (Exception ex) {
				Log.e(TAG, "Exception", ex);
				success = false;
			}

			return success;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			// A newer camera move has already replaced searchTask, so this older result is dropped
			// without touching the map.
			if (this != searchTask) {
				return;
			}

			if(success == false) {
				showError();
			} else {
				if (results==null) {
					return;
				}
				// markers is cleared together with the map so that it never holds removed markers.
				// kaiserPrices and details keep their older entries.
				map.clear();
				markers.clear();

				try {
					Iterator itr = results.keys();

					while(itr.hasNext()) {
						String key = (String)itr.next();
						if(results.get(key) instanceof JSONArray) {
							JSONArray physician = (JSONArray)results.get(key);
							if(key.startsWith("split")) {
								// Single-result array layout: index 1 is latitude, 2 longitude, 3
								// id, 4 the doctor snippet or the hospital score, 5 cost, 6 name
								// and 7 case count.
								LatLng point = new LatLng(Float.parseFloat(physician.getString(1)),
										Float.parseFloat(physician.getString(2)));
								String id = physician.getString(3);
								String name = physician.getString(6);
								Marker loc = null;
								if(resultsType.equals(DOCTORS)) {
                                    MhcThemeManager.loadTheme("2");
									String snippet = physician.getString(4);
									loc = map.addMarker(new MarkerOptions().position(point)
											.title(name).snippet(snippet));
									loc.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_dr));
								}
								if(resultsType.equals(URGENT_CARE)) {
                                    MhcThemeManager.loadTheme("11");
									loc = map.addMarker(new MarkerOptions().position(point)
											.title(name));
									loc.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_uc));
								}
								if(resultsType.equals(HOSPITALS_PROCEDURES)
										|| resultsType.equals(HOSPITALS_RATINGS)
										|| resultsType.equals(HOSPITALS_KAISER)) {
                                    MhcThemeManager.loadTheme("9");

									int numStars = Integer.parseInt(physician.getString(4));
									// Converts the score to stars: 51 or below gives 1, up to 65
									// gives 2, up to 79 gives 3, and anything higher gives 4. For
									// example, 70 gives 3 stars.
									if(numStars <= 51) {
										numStars = 1;
									} else if(numStars <= 65) {
										numStars = 2;
									} else if(numStars <= 79) {
										numStars = 3;
									} else {
										numStars = 4;
									}
									String nbrCostStr = physician.getString(5);
									if(!resultsType.equals(HOSPITALS_KAISER)) {
										// Except for HOSPITALS_KAISER, the cost is shown in
										// thousands, rounded. For example, "23456.7" becomes
										// 23.4567, which rounds to 23 and displays as "23k".
										// HOSPITALS_KAISER shows the raw string.
										nbrCostStr = Math.round(Float.parseFloat(nbrCostStr) / 1000) + "k";
									}
									String nbrCases = physician.getString(7);

									String snippet = numStars + " Star Patient Rating, " + nbrCases +" Cases";
									loc = map.addMarker(new MarkerOptions().position(point)
											.title(name).snippet(snippet));

									// The icon is built by inflating a layout, setting the cost
									// text and the star image, and rendering the view to a bitmap.
									// HOSPITALS_RATINGS hides the cost text.
									View hospitalIcon = inflater.inflate(R.layout.hospital_icon, null);
									ImageView iconView = (ImageView)hospitalIcon.findViewById(R.id.icon_imageView);
									TextView nbrCost = (TextView)hospitalIcon.findViewById(R.id.icon_textView);
									nbrCost.setText(nbrCostStr);
									if(resultsType.equals(HOSPITALS_RATINGS)) {
										nbrCost.setVisibility(View.GONE);
									}
									if(numStars == 1) {
										iconView.setImageResource(R.drawable.map_hospital_1star);
									} else if(numStars == 2) {
										iconView.setImageResource(R.drawable.map_hospital_2star);
									} else if(numStars == 3) {
										iconView.setImageResource(R.drawable.map_hospital_3star);
									} else {
										iconView.setImageResource(R.drawable.map_hospital_4star);
									}
									
									loc.setIcon(BitmapDescriptorFactory.fromBitmap(MhcUIHelper.getBitmapFromView(hospitalIcon)));
									
									// Stored for every hospital type, but only the
									// HOSPITALS_KAISER details fetch reads it back.
									HashMap<String, String> kaiser = new HashMap<String, String>();
									kaiser.put("amount", nbrCostStr);
									kaiser.put("numberOfCases", nbrCases);
									kaiserPrices.put(id, kaiser);
								}
								
								markers.put(loc, id);
								
							} else {
								// Cluster arrays hold the member count at index 0 and latitude and
								// longitude at indexes 1 and 2. The snippet packs the key, offset
								// 0 and the count, so key "g12" with count "42" gives "g12#0#42",
								// which onMarkerClick splits again. Clusters are not put in
								// markers, so onInfoWindowClick ignores them.
								String count = physician.getString(0);
								LatLng point = new LatLng(Float.parseFloat(physician.getString(1)),
										Float.parseFloat(physician.getString(2)));

								String snippet = key + "#0#" + count;
								Marker loc = map.addMarker(new MarkerOptions().position(point)
										.title("group")
										.snippet(snippet));
								
								TextView groupSize = (TextView)inflater.inflate(R.layout.generic_textview_layout, null);
								groupSize.setBackgroundResource(R.drawable.oval_map_grouping);
								groupSize.setTextColor(context.getResources().getColor(R.color.white));
								// For example, a count of 42 shows "42" over "More" on the oval
								// badge.
								groupSize.setText(count + "\nMore");
								loc.setIcon(BitmapDescriptorFactory.fromBitmap(MhcUIHelper.getBitmapFromView(groupSize)));
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Tells the user to zoom in; onMarkerClick shows it for clusters too large to list.
	 */
	private void displayInstrDialog() {
		MHCDialog dialog = new MHCDialog(context, MHCDialog.DialogType.INFO_MESSAGE);
		String message = context.getResources().getString(R.string.select_smaller_group);
		dialog.setListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setTitle(context.getResources().getString(R.string.zoom_in));
		dialog.setMessage(message);
		dialog.setButtonLabel(context.getResources().getString(R.string.ok));
		dialog.show();

	}
		
	/**
	 * Lists one GenericItem per cluster member, built from its id and fullName, in a dialog sized
	 * like displayDetails. The title is always "Doctors", whatever the result type.
	 */
	private void displayMPOIList(JSONArray mpoiList) throws JSONException {
		final Dialog popupDialog = new Dialog(getActivity());
		popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.searchListView = inflater.inflate(R.layout.search_list_layout, null);
		
		MhcThemeManager.styleBlockNoPadding(searchListView, Theme.POP_UP);

		// Titlebar
		MhcThemeManager.styleDialogTitleBar(searchListView.findViewById(R.id.titleBarView), "Doctors");

		// Divider
		MhcThemeManager.styleDivider(searchListView.findViewById(R.id.titleDividerView), Theme.POPUP_DIVIDER);

		// close
		TextView backLinkView = (TextView)this.searchListView.findViewById(R.id.backLinkView);
		MhcThemeManager.makeLink(backLinkView);

		backLinkView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupDialog.dismiss();
			}

		});

		ArrayList<GenericItem> listItems = new ArrayList<GenericItem>();
		JSONObject mpoiItem;
		for(int i = 0; i < mpoiList.length(); i++) {
			mpoiItem = mpoiList.getJSONObject(i);
			GenericItem item = new GenericItem(mpoiItem.getString("id"), mpoiItem.getString("fullName"));
			listItems.add(item);
		}

		ListView listView = (ListView)this.searchListView.findViewById(R.id.itemsListView);
		MhcThemeManager.styleListViewDivider(listView);
		GenericListAdapter adapter = new GenericListAdapter(getActivity(), listItems);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> a, View view, int position, long id) {
				// The id is read from the tapped row's tag and looked up in the same details cache
				// that the markers use.
				String key = view.getTag().toString();
				if(details.containsKey(key)) {
					displayDetails(details.get(key));
				} else {
					task = new FetchDetailsTask(context, key);
					task.execute((Void)null);
				}
			}

		});

		// ListBlockView
		MhcThemeManager.styleListBlock(listView);

		popupDialog.setContentView(this.searchListView);
		if (!mTwoPane) {
			popupDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		} else {
			popupDialog.getWindow().setLayout(popupWidth, popupHeight);
		}
		popupDialog.show();
		
	}

	/**
	 * Geocodes the typed text with a US locale, keeping only the first match, and moves the camera
	 * there at zoom 12. That move fires the camera listener and starts a new search. No match or
	 * an error leaves the camera where it is.
	 */
	public void updateLocationByQuery(final String query) {
		if (mRunning) 
			return;
		new AsyncTask<Void, Void, LatLng>() {
			@Override
			protected void onPreExecute() {
				mRunning = true;
			}

			@Override
			protected LatLng doInBackground(Void... params) {
				
				LatLng latlng = null;
				Geocoder coder = new Geocoder(getActivity(), Locale.US);
	
				try {
					// Asks for at most one address; an empty list is logged and leaves latlng
					// null.
					List<Address> addresses = coder.getFromLocationName(query, 1);
					if (addresses.size() > 0)
						latlng = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
					else
						Log.i(TAG, "Unable to find location by query: " + query);
	
				} catch (Exception e) {
					e.printStackTrace();
				}
	
				if (latlng != null) 
					return latlng;
				else
					return null;
			}

			@Override
			protected void onPostExecute(LatLng latlng) {
				// mRunning is reset before the null check, so a failed lookup still allows the
				// next query.
				mRunning = false;
				if (latlng == null) 
					return;
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 12));
			}

		}.execute();
	}
	
	/**
	 * Reverse geocodes the camera target, asking for up to 10 addresses, and returns the first
	 * non-null postal code. It also refreshes currentLocation. If no address has a postal code, or
	 * anything throws (including a null map), it returns DEFAULT_ZIPCODE.
	 */
	String getZipCode() {
		String zipCode = DEFAULT_ZIPCODE;

		Geocoder gcd = new Geocoder(getActivity(), Locale.getDefault());
		try {
			currentLocation = map.getCameraPosition().target;
			List<Address> address = gcd.getFromLocation(currentLocation.latitude, currentLocation.longitude, 10);
			for(int i = 0; i < address.size(); i++) {
				if(address.get(i).getPostalCode() != null) {
					zipCode = address.get(i).getPostalCode();
					return zipCode;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return zipCode;
	}
    
	/**
	 * Stores the map. If location access is already granted, it enables the location layer and
	 * recenters before calling setupMap. setupMap then moves the camera again once its listener is
	 * attached, which starts the first search.
	 */
	@SuppressLint("MissingPermission") @Override
	public void onMapReady(GoogleMap mapReadyInstance) {
		this.map = mapReadyInstance;
		if (MhcUIHelper.canAccessLocation(getActivity())) {
			map.setMyLocationEnabled(true);
			setCurrentLocation();
		}
		setupMap();
	}

}
