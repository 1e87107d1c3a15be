/*
 * Builds the home screen. A background task fetches the user's home view and page themes, then
 * stores tiles, banner items, the unread count, the messages and an optional activity card. Tiles,
 * banners and the count go into fragment fields, and the messages go into the shared MhcAppUser.
 * Its completion handler applies the theme, fills the banner flipper and the tile grid, sets up
 * the message list and finally shows the card. The task starts from onActivityCreated and again on
 * later resumes in single-pane layouts. Tiles whose image is neither a bundled drawable nor cached
 * locally get a FetchTileImage task that downloads, downsamples, caches and draws the bitmap.
 */
package com.obberex.mhc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.obberex.mhc.adapters.HomeMessagesAdapter;
import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.data.UserMessage;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhc.widgets.MessageCountView;
import com.obberex.mhc.widgets.Tile;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UserHomeTask writes the fields in the background and its onPostExecute reads them on the UI
 * thread. They keep their last values across reloads, so a key missing from a later response
 * leaves the earlier value in place.
 */
public class HomeMenuFragment extends MhcFragment {
	private static final String TAG = "HomeMenuFragment";
	private View rootView;
	/**
	 * Built by loadActivityCard only when the response has an overlayView and the card has not
	 * been seen yet; while it stays null, showActivityCard does nothing.
	 */
	PopupCard card;
	JSONArray tiles;
	Animation animFadeIn, animFadeOut;
	JSONArray bannerItems;
	/**
	 * False until the first onResume has run, so the resume right after onActivityCreated does not
	 * start a second load; every later resume sees true.
	 */
	private boolean reloadUI = false;
	/**
	 * Text for the unread badge; a server value of "0" is turned into "" so the badge gets an
	 * empty string instead of a zero.
	 */
	String unreadCount = "";

	public HomeMenuFragment() {
		screenName = "Home";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setTitle(getResources().getString(R.string.home));
		// Page id 15 matches the first theme page requested in doInBackground and the theme
		// applied by loadTheme("15") after a successful load.
		setPageId("15");
		this.rootView = inflater.inflate(R.layout.tiled_home_layout, container, false);
		MhcUIHelper.catLog(getActivity());
		this.animFadeIn = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fade_in);
		this.animFadeOut = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fade_out);
		this.infoURL = MhcUtils.getInfoURL("Profile");
		// Retaining the instance keeps the fetched tiles, banners and card across configuration
		// changes instead of rebuilding the fragment from scratch.
		setRetainInstance(true);
		return this.rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A new task object is built for every load. reloadUI is cleared after starting it, so the
		// first onResume does not fetch a second time.
		this.task = new UserHomeTask(this.context);
		this.task.execute((Void) null);
		reloadUI = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Two-pane layouts never reload on resume. On a single pane, every resume after the first
		// refetches the home view, unless the activity is gone or finishing.
		if (this.reloadUI && !mTwoPane) {
			if (getActivity() != null && !getActivity().isFinishing()) {
				this.task = new UserHomeTask(this.context);
				this.task.execute((Void) null);
			}
		}
		this.reloadUI = true;
	}

	private void loadActivityCard(JSONObject data) throws JSONException,
			IOException {
		String fileURL;
		// A density of 1.5 or more takes the large image, so a 2.0 device uses imageLargeURL and a
		// 1.0 device uses imageSmallURL.
		if (MhcAppUser.getInstance().getDeviceDensity() >= 1.5f) {
			fileURL = data.getString("imageLargeURL");
		} else {
			fileURL = data.getString("imageSmallURL");
		}
		// The image is downloaded synchronously, which is why this runs inside doInBackground; a
		// failed download or a missing required key throws and makes the whole load report
		// failure.
		URL url = new URL(fileURL);
		Drawable drawableFile = Drawable.createFromStream(
				(InputStream) url.getContent(), null);
		this.card = new PopupCard(getActivity(), mTwoPane);
		// Navigation destinations
		this.card.setNavigationLink(data.getString("buttonDestination"));
		// Card body
		this.card.setDescription(data.getString("descriptionString"));
		// Reward amount, reward type, phone text and phone URL are optional. buttonDestination and
		// descriptionString are required and throw JSONException when absent.
		if (data.has("rewardAmount"))
			this.card.setValue(data.getString("rewardAmount"));
		if (data.has("rewardType"))
			this.card.setUnits(data.getString("rewardType"));
		if (data.has("telephoneString"))
			this.card.setPhone(data.getString("telephoneString"));
		if (data.has("telephoneURL"))
			this.card.setPhoneUrl(data.getString("telephoneURL"));

		this.card.setDrawable(drawableFile);
	}

	private void showActivityCard() {
		MhcAppUser user = MhcAppUser.getInstance();
		// The card is shown at most once: it must be built, not yet seen, and the user must still
		// be on the home menu. Marking it seen also stops later loads from downloading it again.
		if (card != null && !user.hasSeenActivityCard()) {
			if (user.getLastSelected().equals(MhcAppUser.Menu.HOME)) {
				int height, width;
				// The 317 by 367 size goes through getPadding before sizing the popup, which is
				// anchored at the root view's origin.
				width = MhcUIHelper.getPadding(getActivity(), 317);
				height = MhcUIHelper.getPadding(getActivity(), 367);
				this.card.setHeight(height);
				this.card.setWidth(width);
				this.card.show(rootView, 0, 0);
				user.setSeenActivityCard(true);
			}
		}
	}

	/**
	 * Loads the home view off the UI thread and builds the screen on completion. A non-success
	 * status or any exception returns false, so onPostExecute shows the error instead.
	 */
	private class UserHomeTask extends MHCAsyncTask {
		public UserHomeTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				MhcAppUser user = MhcAppUser.getInstance();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The server is told whether to send large content for tablets or small content
				// for phones.
				params.add(new NameValuePair("screenSize",
						MhcUIHelper.isTablet(HomeMenuFragment.this.context) ? "large" : "small"));
				// Tablets request themes for pages 15 and 19, phones only for page 15.
				if (MhcUIHelper.isTablet(getActivity())) {
					pageIds = new String[] { "15", "19" };
				} else {
					pageIds = new String[] { "15" };
				}
				// Fetch the home view and its themes
				JSONObject jsonResponse = MhcUtils.makeAPIAndMultipleThemeCalls("getUserHomeView", params, pageIds);
				// A response whose status is not "success" is handed to setError, and nothing from
				// it is read.
				if (!jsonResponse.getString("status").equals("success")) {
					// Handle an unsuccessful response
					setError(jsonResponse);
					return false;
				} else {
					if (jsonResponse.has("extraData"))
						setUnReportedPoints(jsonResponse
								.getJSONObject("extraData"));
					// User data
					JSONObject data = jsonResponse.getJSONObject("data");

					// Content blocks
					if (data.has("tiles")) {
						tiles = data.getJSONArray("tiles");
					}

					if (data.has("bannerItems")) {
						bannerItems = data.getJSONArray("bannerItems");
					}

					if (data.has("unreadMessageCount")) {
						unreadCount = data.getString("unreadMessageCount");
					}

					// Messages tile
					if (unreadCount.equals("0"))
						unreadCount = "";

					if (data.has("userMessages")) {

						JSONArray userMessages = data
								.getJSONArray("userMessages");
						ArrayList<UserMessage> messages = new ArrayList<UserMessage>();
						// Each message needs id, body, subject, excerpt, opened and deliveredDate;
						// one missing key throws and fails the whole load. The delivered date is
						// rewritten from year-month-day to month/day/year.
						for (int i = 0; i < userMessages.length(); i++) {
							JSONObject object = userMessages.getJSONObject(i);
							UserMessage userMessage = new UserMessage();
							userMessage.setId(object.getString("id"));
							userMessage.setBody(object.getString("body"));
							userMessage.setSubject(object.getString("subject"));
							userMessage.setExcerpt(object
									.getString("excerpt"));
							userMessage.setOpened(object.getBoolean("opened"));
							String date = MhcUtils.formatDateString(
									object.getString("deliveredDate"),
									"yyyy-MM-dd", "MM/dd/yyyy");
							userMessage.setDateSent(date);
							messages.add(userMessage);
						}
						// The user's stored messages are replaced only when the response has
						// userMessages; otherwise the list from an earlier load stays.
						user.setMessageList(messages);
					}

					// Activity card
					if (data.has("overlayView") && !user.hasSeenActivityCard()) {
						JSONObject jsonCard = data.getJSONObject("overlayView");
						loadActivityCard(jsonCard);
					}
				}
			} catch (Exception e) {
				// getMessage can be null, so it is concatenated without calling a method on it.
				Log.e(TAG, "Exception" + e.getMessage());
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);

			// After a failure the error is shown and theme page 0 is loaded in place of page 15.
			if (!success) {
				showError();
				loadTheme("0");
			} else {
				rootView.setVisibility(View.VISIBLE);

				MhcAppUser user = MhcAppUser.getInstance();

				// Without a message list from this or an earlier load, the theme, points, tiles,
				// messages and card are all skipped.
				if (user.getMessageList() == null) {
					return;
				}

				// The task can finish after the user has left; returning here avoids building
				// views for a missing or finishing activity.
				if (getActivity() == null || getActivity().isFinishing()) {
					return;
				}

				// Theme loading comes first, then the earned points, the tiles and the tile block
				// styling.
				loadTheme("15");
				displayEarnedPoints();
				loadTiles();
				View tileContainer = rootView
						.findViewById(R.id.tiles_container);
				MhcThemeManager.makeTileBlock(tileContainer);
				if (user.isModuleEnabled(MhcAppUser.Menu.MESSAGE_CENTER)) {
					// Load messages; phones show at most three
					ListView messageList = (ListView) rootView
							.findViewById(R.id.home_messageList);
					HomeMessagesAdapter adapter = null;

					// Tablets show every message under a themed header, with list styling and
					// dividers. Phones get a shortened list in the else branch.
					if (MhcUIHelper.isTablet(getActivity())) {
						// Style tablet-specific elements
						MhcThemeManager.styleListBlock(messageList);
						View hdrView = rootView
								.findViewById(R.id.notificationsHdrView);
						MhcThemeManager.makeSectionBlock(hdrView, false);
						int paddingLeft = MhcThemeManager
								.getElementAttribute(Theme.LIST_BLOCK, null,
										Theme.LEFT_PADDING);
						hdrView.setPadding(paddingLeft, hdrView.getPaddingTop(),
								hdrView.getPaddingRight(),
								hdrView.getPaddingBottom());
						hdrView.setVisibility(View.VISIBLE);
						TextView hdrLbl = (TextView) rootView
								.findViewById(R.id.notificationsLblView);
						MhcThemeManager.makeHeading1(hdrLbl);
						MhcThemeManager.styleListViewDivider(messageList);
						adapter = new HomeMessagesAdapter(getActivity(),
								user.getMessageList());
					} else {
						// Phones show at most three messages: with five stored messages only the
						// first three are copied, and with three or fewer the stored list itself
						// is passed.
						ArrayList<UserMessage> messageListShort = new ArrayList<>();
						if (user.getMessageList().size() > 3) {
							for (int i = 0; i < 3; i++) {
								messageListShort.add(user.getMessageList().get(
										i));
							}
						} else {
							messageListShort = user.getMessageList();
						}

						adapter = new HomeMessagesAdapter(getActivity(),
								messageListShort, false);
					}

					messageList.setAdapter(adapter);

					// The click handler and the unread badge are set up only when at least one
					// message exists.
					if (user.getMessageList().size() > 0) {
						messageList
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {
										// Open the message center
										MhcUIHelper.navigateLink(
												getActivity(),
												"MessageCenter", mTwoPane);

										if (MhcUIHelper.isTablet(getActivity())) {
											// Show the message detail
											Bundle bundle = new Bundle();
											// The tapped row position becomes the detail id, so
											// the third row sends "2".
											bundle.putString(
													"detail_type",
													"MessageDetail");
											bundle.putString(
													"detail_id",
													position + "");
											MhcUIHelper.startNewActivity(
													getActivity(), bundle,
													mTwoPane);
										}
									}
								});
						MessageCountView msgCount = (MessageCountView) rootView
								.findViewById(R.id.messageCount);
						if (msgCount != null) {
							MhcThemeManager
									.styleMessageCount(msgCount, mTwoPane);
							msgCount.init(unreadCount);
						}
					}

					// The messages tile may be absent from the layout; when present, it is themed,
					// shown and opens the message center on click.
					View msgsTile = rootView.findViewById(R.id.messageTile);
					if (msgsTile != null) {
						MhcThemeManager.setMessageTileBlock(msgsTile);
						msgsTile.setVisibility(View.VISIBLE);
						msgsTile.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Open the message center
								MhcUIHelper.navigateLink(getActivity(),
										"MessageCenter", mTwoPane);
							}
						});
					}

					// The placeholder, opened and with id "0", is added to the stored list after
					// the adapter and click handler have been set up.
					if (user.getMessageList().size() == 0) {
						// Show a placeholder entry when there are no messages
						UserMessage msg = new UserMessage();
						msg.setExcerpt(HomeMenuFragment.this.context.getResources().getString(
								R.string.no_notifications));
						msg.setId("0");
						msg.setOpened(true);
						user.getMessageList().add(msg);
					}
				}
				// The card comes last, so it appears over the finished home screen.
				showActivityCard();
			}
		}
	}

	/**
	 * Downloads one tile image scaled to the tile size, saves it under its URL, and hands it to
	 * the tile on completion.
	 */
	private class FetchTileImage extends MHCAsyncTask {
		int size;
		Tile tile;
		String imageURL;
		Bitmap bm;
		String tileText;
		String imageType;

		public FetchTileImage(Context context, String url, int size, Tile tile,
				String tileText, String iconSize) {
			super(context);
			this.imageURL = url;
			this.size = size;
			this.tile = tile;
			this.tileText = tileText;
			// The tile type from loadTiles arrives in iconSize, and _loadTileImage compares it
			// with "image".
			this.imageType = iconSize;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// DownLoad the image from server
			try {
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				// The first pass decodes only the bounds to learn the image size. That consumes
				// the stream, so the URL is opened again for the real decode.
				bmOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(
						(InputStream) new URL(imageURL).getContent(), null,
						bmOptions);
				int photoW = bmOptions.outWidth;
				int photoH = bmOptions.outHeight;
				// Both operands are int, so the ratio is truncated before it becomes a float. A
				// 500-pixel-wide image for a 200-pixel tile gives 2, and newH is the photo height
				// divided by 2.
				float scaleFactor = photoW / this.size;
				int newH = (int) (photoH / scaleFactor);
				// The sample size is chosen from the tile width and the proportionally scaled
				// height, which shrinks memory use for large images.
				bmOptions.inSampleSize = MhcUIHelper.calculateInSampleSize(
						bmOptions, size, newH);
				bmOptions.inJustDecodeBounds = false;
				this.bm = BitmapFactory.decodeStream(
						(InputStream) new URL(imageURL).getContent(), null,
						bmOptions);
				// Saving under the URL lets loadTiles find the bitmap with loadImageFromStorage
				// next time and skip the download.
				if (this.bm != null)
					MhcUtils.saveToInternalStorage(HomeMenuFragment.this.context, imageURL, bm);
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			// This runs after success and failure alike; after a failure bm is null and the tile
			// receives a drawable built from it.
			Drawable icon = new BitmapDrawable(HomeMenuFragment.this.context.getResources(), this.bm);
			_loadTileImage(this.tile, icon, this.imageType);
		}
	}

	private void _loadTileImage(Tile tileView, Drawable icon, String imageType) {
		// Only the type "image" gives a square image tile; every other type passed in gets a
		// circular one.
		if (imageType.equals("image"))
			tileView.initImageTile(icon);
		else
			tileView.initCircularImageTile(icon);
	}

	/**
	 * Loads the banner or row(s) of tiles
	 */
	private void loadTiles() {
		// The catch sits outside the loop, so a JSONException in one tile leaves that tile and all
		// later slots unfilled.
		try {
			String centerText = "", bottomText = "", topText = "";
			JSONObject tile, label;
			JSONArray labels;
			int padding = 0;
			// The theme supplies the tile block boundary width subtracted from the available width
			// below.
			final Theme theme = MhcUser.getInstance().theme;

			// Resize tiles
			ViewFlipper flipper = (ViewFlipper) rootView
					.findViewById(R.id.flipper);
			// Determine the device width and calculate the max tile size
			int deviceWidth = MhcUIHelper.getDeviceWidth(getActivity());

			// Identify and format banners
			if (this.bannerItems != null && this.bannerItems.length() > 0) {
				// Add the banner item to the view flipper
				flipper.removeAllViews();
				// Earlier banner views are removed above, so a reload does not stack duplicates in
				// the flipper.
				for (int i = 0; i < bannerItems.length(); i++) {
					JSONObject bannerItem = bannerItems.getJSONObject(i);
					View bannerView = getBannerView(bannerItem);
					flipper.addView(bannerView);
				}
				// A single banner fades in once after a one-second delay. Two or more rotate every
				// five seconds, fading in and out.
				if (this.bannerItems.length() == 1) {
					animFadeIn.setStartOffset(1000);
					flipper.startAnimation(animFadeIn);
				} else {
					if (this.bannerItems.length() > 1) {
						animFadeIn.setStartOffset(1000);
						flipper.setInAnimation(animFadeIn);
						flipper.setOutAnimation(animFadeOut);
						flipper.setFlipInterval(5000);
						flipper.startFlipping();
					}
				}
				MhcThemeManager.styleRecommendedBlock(flipper);
			} else {
				flipper.setVisibility(View.GONE);
			}

			// Subtract the tile block boundary and padding from the available width
			padding = (int) MhcUIHelper.convertDpToPixel(mTwoPane ? 14 : 4,
					getActivity());
			int tileBorderSize = theme
					.getBlockBoundaryWidth(Theme.TILE_BLOCK);
			// Two-pane layouts spread 80% of the width over four columns, and single-pane layouts
			// spread the full width over two. A 1080-pixel phone with a 6-pixel border and 12
			// pixels of padding gives (1080 - 6 - 12) / 2 = 531 per tile.
			int tileSize = (mTwoPane ? (int) (0.8 * deviceWidth) : deviceWidth) - tileBorderSize - padding;
			if (this.mTwoPane) {
				tileSize = (tileSize / 4);
			} else {
				tileSize = (tileSize / 2);
			}

			// With no tiles, the banner is still built but no slot or row is touched.
			if (this.tiles == null)
				return;

			// For now, limit width to number of supported tiles
			int maxTiles = this.mTwoPane ? 8 : 4;
			int colNum = 0;
			int numTiles = tiles.length();
			// Row 2 shows only when the tiles outnumber half the slots. A phone with 3 tiles shows
			// both rows because 3 > 2, a phone with 2 shows only row 1, and a tablet needs at
			// least 5.
			boolean row1 = numTiles > 0;
			boolean row2 = numTiles > (maxTiles / 2);
			if (!row1)
				rootView.findViewById(R.id.tile_row1).setVisibility(View.GONE);
			if (!row2)
				rootView.findViewById(R.id.tile_row2).setVisibility(View.GONE);
			// colNum advances with i, so slot i maps to view tile(i+1), with the default branch
			// taking slot 0. Slots past the tile count are still made visible and sized but get no
			// content.
			for (int i = 0; i < maxTiles; i++, colNum++) {
				View tileLayout;
				tile = (i < numTiles) ? this.tiles.getJSONObject(i) : null;

				switch (colNum + 1) {
				case 2:
					tileLayout = rootView.findViewById(R.id.tile2);
					break;
				case 3:
					tileLayout = rootView.findViewById(R.id.tile3);
					break;
				case 4:
					tileLayout = rootView.findViewById(R.id.tile4);
					break;
				case 5:
					tileLayout = rootView.findViewById(R.id.tile5);
					break;
				case 6:
					tileLayout = rootView.findViewById(R.id.tile6);
					break;
				case 7:
					tileLayout = rootView.findViewById(R.id.tile7);
					break;
				case 8:
					tileLayout = rootView.findViewById(R.id.tile8);
					break;
				default:
					tileLayout = rootView.findViewById(R.id.tile1);
					break;
				}

				// If no tile object is found keep looping in case more than 4
				// columns are enabled and there are trailing empty slots
				if (tileLayout != null) {

					tileLayout.setVisibility(View.VISIBLE);
					Tile tileView = (Tile) tileLayout;
					tileView.setSize(tileSize);

					if (tile != null) {
						// The scheme prefix is stripped, so navigateLink receives only the
						// destination part of inAppLink.
						final String link = tile
								.getString("inAppLink")
								.replace(
										"com.obberex://",
										"");
						labels = tile.getJSONArray("labelPairs");
						// Only the first label pair is read; each text defaults to "" when its key
						// is missing or null.
						label = labels.getJSONObject(0);

						centerText = label.has("centerText")
								&& !label.isNull("centerText") ? label
								.getString("centerText") : "";
						bottomText = label.has("bottomText")
								&& !label.isNull("bottomText") ? label
								.getString("bottomText") : "";
						String icon = label.has("iconText")
								&& !label.isNull("iconText") ? label
								.getString("iconText") : "";
						topText = label.has("topText")
								&& !label.isNull("topText") ? label
								.getString("topText") : "";

						final String linkSlideout = link;
						tileLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								MhcUIHelper.navigateLink(getActivity(),
										linkSlideout,
										MhcUIHelper.isTablet(context));
							}
						});

						// Each label is set and styled only when its text is non-empty.
						if (!topText.isEmpty()) {
							tileView.setTopText(topText);
							tileView.styleLabel(tile, Tile.TOP_LABEL);
						}
						if (!centerText.isEmpty()) {
							tileView.setCenterText(centerText);
							tileView.styleLabel(tile, Tile.CENTER_LABEL);

						}

						if (!bottomText.isEmpty()) {
							tileView.setBottomText(bottomText);
							tileView.styleLabel(tile, Tile.BOTTOM_LABEL);
						}
						// backgroundColor defaults to white; an empty value sets colour 0 instead.
						String bgColor = MhcUtils
								.parseJSON(tile, "backgroundColor", "#FFFFFF");
						if (!bgColor.isEmpty())
							tileView.setBgColor(MhcThemeManager.getColor(
									bgColor, Color.WHITE));
						else
							tileView.setBgColor(0);
						String borderColor = MhcUtils.parseJSON(tile, "borderColor",
										"");
						tileView.setBorderColor(borderColor.isEmpty() ? 0
								: MhcThemeManager
										.getColor(borderColor, 0));
						String opacity = MhcUtils
								.parseJSON(tile, "opacity", "");
						// Opacity is a fraction turned into a percent, so "0.5" gives 50; an empty
						// value gives 100.
						tileView.setOpacity(!opacity.isEmpty() ? (int) (100 * Float
								.valueOf(opacity)) : 100);
						tileView.setCornerRadius(MhcUtils.parseJSONGetInt(tile,
								"cornerRadius", 0));

						tileView.setBgImageURL(MhcUtils.parseJSON(tile,
								"backgroundImage", ""));
						tileView.styleBackground();
						String tileType = tile.getString("type");
						// Chart tiles draw an arc and load no image; every other type goes to the
						// image branch.
						if (tileType.equals("chart")) {
							// First, create the chart on the tile
							int completeColor = MhcThemeManager.getColor(MhcUtils
									.parseJSON(tile, "completeColor",
											"#FFFFFF"), Color.WHITE);
							int incompleteColor = MhcThemeManager.getColor(MhcUtils
									.parseJSON(tile, "incompleteColor",
											"#FFFFFF"), Color.WHITE);
							int arcBorderColor = MhcThemeManager.getColor(
									MhcUtils.parseJSON(tile,
											"interiorBorderColor", "#FFFFFF"),
									Color.WHITE);
							float minValue = Float.parseFloat(MhcUtils
									.parseJSON(tile, "minValue", "0"));
							float maxValue = Float.parseFloat(MhcUtils
									.parseJSON(tile, "maxValue", "100"));
							float value = Float.parseFloat(MhcUtils.parseJSON(
									tile, "arcValue", "0"));
							// The arc value becomes a percent of the min-to-max range: value 30
							// with min 0 and max 60 gives (30 - 0) * 100 / 60 = 50.
							int scaledValue = (int) ((value - minValue) * 100 / (maxValue - minValue));
							float xOffset = Float.valueOf(MhcUtils.parseJSON(
									tile, Theme.CENTER_X_OFFSET, "0"));
							float yOffset = Float.valueOf(MhcUtils.parseJSON(
									tile, Theme.CENTER_Y_OFFSET, "0"));
							float chartScale = Float.valueOf(MhcUtils
									.parseJSON(tile, Theme.CHART_SIZE, "0.7"));
							float chartBorder = Float.valueOf(MhcUtils
									.parseJSON(tile, Theme.ARC_THICKNESS,
											"0.10"));
							centerText = centerText.replace(".00", "");
							tileView.initChartTile(scaledValue, completeColor,
									incompleteColor, arcBorderColor, chartScale,
									chartBorder, xOffset, yOffset);
						} else {
							// Then load the icon or background image

							// Load local file. Provide the option to load a
							// replacement image from a URL
							String imageName = tile
									.has("imageName")
									&& !tile.isNull("imageName") ? tile
									.getString("imageName") : null;
							String imageURL = tile
									.has("imageURL")
									&& !tile.isNull("imageURL") ? tile
									.getString("imageURL") : null;
							// A bundled drawable named by imageName is preferred over imageURL;
							// the ".png" suffix is dropped because resource names carry no
							// extension.
							if (imageName != null && !imageName.isEmpty()) {
								// getIdentifier returns 0 if it cannot find it
								imageName = imageName.replace(".png", "");
								Drawable iconDrawable = null;
								// An unknown name yields id 0, for which getDrawable throws, and
								// the blank drawable is used instead.
								try {
									iconDrawable = getResources()
											.getDrawable(
													getResources()
															.getIdentifier(
																	"drawable/"
																			+ imageName,
																	"drawable",
																	context.getPackageName()));
								} catch (Exception ex) {
									// Fall back to a blank drawable
									iconDrawable = new BitmapDrawable(
											getResources());
								}
								_loadTileImage(tileView, iconDrawable, tileType);
							} else if (imageURL != null && !imageURL.isEmpty()) {
								// First, try to load the bitmap from local
								// storage.
								Bitmap bitmap = MhcUtils
										.loadImageFromStorage(context,
												imageURL);
								// A download starts only when the bitmap is not already stored
								// locally; the task field is overwritten for each tile, so it
								// refers to the last fetch started.
								if (bitmap == null) {
									// We have to fetch the image
									this.task = new FetchTileImage(context,
											imageURL, tileSize, tileView,
											bottomText, tileType);
									this.task.execute((Void) null);
								} else {
									// Show image
									_loadTileImage(tileView,
											new BitmapDrawable(
													context.getResources(),
													bitmap), tileType);
								}
							}
						}

						// Styling attributes
						if (!icon.isEmpty()) {
							String sIcon = "";
							try {
								// iconText is read as a hexadecimal code point, so "41" becomes
								// "A". Text that is not valid hex, or not a valid code point,
								// leaves an empty string that is still passed to styleIcon.
								sIcon = new String(Character.toChars(Integer
										.parseInt(icon, 16)));
							} catch (Exception ex) {
								sIcon = "";
							}
							tileView.styleIcon(tile, sIcon);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one banner from the required line1, rewardString and line2, with an optional line3 on
	 * a new line. Its click navigates to inAppLink without the scheme prefix and passes true as a
	 * fourth argument, unlike the tile clicks.
	 */
	private View getBannerView(JSONObject bannerItem) throws JSONException {
		LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(R.layout.recommended_item_layout, null);
		MhcThemeManager.styleRecommendedItem(v);

		TextView titleObject = ((TextView) v.findViewById(R.id.recView));
		titleObject.setText(bannerItem.getString("line1"));

		TextView rewardObject = ((TextView) v.findViewById(R.id.recRewardView));
		String rewardVal = bannerItem.getString("rewardString");
		rewardObject.setText(rewardVal);

		TextView descObject = ((TextView) v.findViewById(R.id.recDescView));
		String desc = bannerItem.getString("line2");
		if (bannerItem.has("line3"))
			desc += "\n" + bannerItem.getString("line3");
		descObject.setText(desc);

		String link = bannerItem.getString("inAppLink").replace(
				"com.obberex://", "");
		final String linkSlideout = link;
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MhcUIHelper.navigateLink(getActivity(), linkSlideout,
						MhcUIHelper.isTablet(context), true);
			}
		});

		return v;
	}
}
