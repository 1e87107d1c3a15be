/*
 * A bottom-sheet dialog where the user writes a feed post, may attach one image, and sends it to
 * the server. The caller sets the feed and user details, and optionally the listener, API handler
 * and image handler, before the view is created, because onCreateView reads them at that point. An
 * image can arrive through the image handler's capture callback or through a picked-image result
 * in onActivityResult. Both paths store it in imageFile, which the Post button passes to
 * AddFeedPostTask. The task uploads in the background, then on success hands the returned post
 * JSON to the listener; on failure it reports through the API handler. The dialog opens fully
 * expanded, cannot be dragged, and resizes for the soft keyboard.
 */
package com.obberex.mhcsdk.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.imageview.ShapeableImageView;
import com.obberex.mhcsdk.APIResponseHandler;
import com.obberex.mhcsdk.ImageHandler;
import com.obberex.mhcsdk.LibPageLayoutFragment;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.ImageLoader;
import com.obberex.mhcsdk.utils.LocalizedStrings;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedCreatePostBottomSheet extends BottomSheetDialogFragment
{
	private static final String TAG = "FeedCreatePost";
	/**
	 * Only activity results carrying this request code are treated as a picked image in
	 * onActivityResult.
	 */
	private static final int REQUEST_PICK_IMAGE = 1001;
	private static final int REQUEST_TAKE_PHOTO = 1002;

	private EditText postContent;
	private ImageView btnAddImage;
	private Button btnPost;
	private Button btnCancel;
	ShapeableImageView userAvatar;
	TextView userNameView;
	NewPostAddedListener newPostAddedListener;
	APIResponseHandler apiResponseHandler;
	String newImageFilename;
	/**
	 * The feed ID, user name and avatar URL are filled by setUserInformation; userName and
	 * userAvatarURL are read once, when the view is created.
	 */
	String feedID;
	String userName;
	String userAvatarURL;
	private ImageView previewImage;
	/**
	 * The image to attach to the next post; null means a text-only post. Each new capture or pick
	 * replaces it, so the last image chosen wins.
	 */
	File imageFile;
	private Uri selectedImageUri;
	/**
	 * While this is null, tapping the add-image button does nothing.
	 */
	ImageHandler imageHandler;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate your custom layout here
		View view = inflater.inflate(R.layout.feed_create_post_layout, container, false);

		postContent = view.findViewById(R.id.postContent);
		postContent.setHint(LocalizedStrings.get(getContext(),"whats_on_mind"));
		btnAddImage = view.findViewById(R.id.btnAddImage);
		btnPost = view.findViewById(R.id.btnPost);
		btnCancel = view.findViewById(R.id.btnCancel);
		userAvatar = view.findViewById(R.id.userAvatar);
		userNameView = view.findViewById(R.id.userName);
		// If setUserInformation was not called before the view was created, the name view is given
		// null.
		userNameView.setText(userName);
		TextView addToPost = view.findViewById(R.id.add_to_post);
		addToPost.setText(LocalizedStrings.get(getContext(), "add_to_post"));
		// The avatar is loaded only for a non-empty URL; otherwise the layout's own image stays.
		if (userAvatarURL != null && !userAvatarURL.isEmpty())
		{
			ImageLoader.load(userAvatarURL, userAvatar, 0, 0, 0);
		}
		previewImage = view.findViewById(R.id.previewImage);
		// Lets the preview keep the image's aspect ratio when its height is limited.
		previewImage.setAdjustViewBounds(true);

		btnCancel.setText(LocalizedStrings.get(getContext(), "cancel"));
		btnCancel.setOnClickListener(v -> dismiss());

		btnPost.setText(LocalizedStrings.get(getContext(), "post"));
		btnPost.setOnClickListener(v ->
		{
			// Whitespace-only input becomes an empty string, and nothing here blocks sending it.
			String content = postContent.getText().toString().trim();
			// The task is started and the sheet is dismissed at once, so the outcome is delivered
			// later through this fragment's listener and API handler fields, not through the
			// dialog.
			new AddFeedPostTask(getContext(), feedID, content, imageFile).execute((Void) null);
			dismiss();
		});

		btnAddImage.setOnClickListener(v -> {
				if (imageHandler != null)
				{
					// The name is fixed; the SDK image handler chooses its own capture file.
					newImageFilename = "postImage" + ".jpg";
					imageHandler.initiateImageCapture(
						new LibPageLayoutFragment.ImageHandlerResponse()
						{
							@Override
							public void processFinish(boolean success, File file) {
								Uri fileURI = null; Bitmap bitmap = null;   // the SDK image handler returns only the file
								// With fileURI and bitmap always null here, this reduces to
								// success with a non-null file.
								if (success && (file != null || fileURI != null || bitmap != null))
								{
									imageFile = file;
									if (bitmap != null)
									{
										previewImage.setImageBitmap(bitmap);
									}
									else if (file != null)
									{
										// decodeFile returns null for a file it cannot decode,
										// which leaves the preview empty.
										Bitmap imageBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
										previewImage.setImageBitmap(imageBitmap);
									}
									else if (fileURI != null)
										previewImage.setImageURI(fileURI);
									// The preview stays hidden until an image exists;
									// requestLayout lets the sheet grow to fit it.
									previewImage.setVisibility(View.VISIBLE);
									previewImage.requestLayout();
								}
							}
						}
					);
				}
		});
		ThemeManager.styleFont(userNameView, Theme.SOCIAL_FEED, Theme.USER_NAME);
		ThemeManager.setBackgroundColor(view, Theme.SOCIAL_FEED, Theme.CREATE_POST, Theme.COLOR);
		ThemeManager.setBackgroundColor(view.findViewById(R.id.topBar),
				Theme.MODAL_TOP_NAV_BAR, null, Theme.BGCOLOR);
		ThemeManager.setBackgroundColor(view.findViewById(R.id.bottomBar),
				Theme.MODAL_TOP_NAV_BAR, null, Theme.BGCOLOR);

		// The feed background colour is reused for the divider between sections.
		int bgColor = ThemeManager.getColorForTheme(Theme.SOCIAL_FEED,
				null, Theme.BGCOLOR);

		// A white background is swapped for a fixed colour, so the divider is not plain white.
		if (bgColor == Color.WHITE)
			bgColor = Color.parseColor("#F6F6F6");
		View divider = view.findViewById(R.id.divider);
		divider.setBackgroundColor(bgColor);

		ThemeManager.styleFont(btnCancel, Theme.MODAL_TOP_NAV_BAR, Theme.HEADER_LINK);
		ThemeManager.styleFont(btnPost, Theme.MODAL_TOP_NAV_BAR, Theme.HEADER_LINK);

		return view;
	}

	public void setUserInformation(String feedID, String userName, String userAvatarURL)
	{
		this.feedID = feedID;
		this.userName = userName;
		this.userAvatarURL = userAvatarURL;
	}

	public void setNewPostAddedListener(NewPostAddedListener newPostAddedListener)
	{
		this.newPostAddedListener = newPostAddedListener;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are handled only for the pick request, an OK result and a non-null intent;
		// anything else reaches only the superclass.
		if (requestCode == REQUEST_PICK_IMAGE && resultCode == getActivity().RESULT_OK && data != null) {
			selectedImageUri = data.getData();

			try {
				// Loads the full bitmap from the returned content URI.
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(requireContext().getContentResolver(), selectedImageUri);
				previewImage.setImageBitmap(bitmap);
				// Limits the preview to 500 pixels tall, whatever the image size.
				previewImage.setMaxHeight(500);

				// Save the selected image to local storage
				File picturesDir = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
				// getExternalFilesDir returns null when shared storage is unavailable, so the
				// directory is created only when it is non-null and missing.
				if (picturesDir != null && !picturesDir.exists()) {
					picturesDir.mkdirs();
				}

				// A millisecond timestamp makes each pick write a new file, named like
				// saved_image_<millis>.jpg.
				imageFile = new File(picturesDir, "saved_image_" + System.currentTimeMillis() + ".jpg");
				FileOutputStream fos = new FileOutputStream(imageFile);
				// The bitmap is re-encoded as a JPEG at quality 100, so the uploaded file is a
				// JPEG whatever the source format was.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		// BottomSheetDialogFragment creates a BottomSheetDialog, which is what allows this cast.
		BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
		Window window = dialog.getWindow();
		// Resize mode shrinks the window when the keyboard opens, so the text box and buttons stay
		// reachable.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// The sheet container exists only once the dialog is shown, so its behaviour is set up in
		// the show listener.
		dialog.setOnShowListener(d -> {
			BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) d;
			FrameLayout bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);

			// If the Material sheet container cannot be found, the default behaviour is kept.
			if (bottomSheet == null) {
				return;
			}
			CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
			final BottomSheetBehavior<View> bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
			// Sizing to the content, skipping the collapsed state and opening expanded show the
			// whole form at once.
			bottomSheetBehavior.setFitToContents(true);
			bottomSheetBehavior.setSkipCollapsed(true);
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
			// With dragging off, the sheet cannot be swiped away; it closes through Cancel or
			// Post.
			bottomSheetBehavior.setDraggable(false);
		});
		return dialog;
	}

	public void setApiResponseHandler(APIResponseHandler apiResponseHandler)
	{
		this.apiResponseHandler = apiResponseHandler;
	}

	public void setImageHandler(ImageHandler imageHandler) { this.imageHandler = imageHandler; }

	/**
	 * Receives the post JSON returned by the server after a successful add.
	 */
	interface NewPostAddedListener
	{
		void postAdded(JSONObject addedPostJSON);
	}

	//---------------------------------------------------------------------
	// Task to add a new post to a feed in a background thread
	//---------------------------------------------------------------------

	private class AddFeedPostTask extends MHCAsyncTask
	{
		String feedID;
		String text;
		/**
		 * The image given at construction; when it is non-null, the request is sent as a file
		 * upload.
		 */
		File imageFilename;
		JSONObject postJSON;
		JSONArray errors;

		public AddFeedPostTask(Context context, String feedID, String text, File imageFilename)
		{
			super(context, false);
			this.feedID = feedID;
			this.text = text;
			this.imageFilename = imageFilename;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				// The endpoint name is resolved to a full URL by Utils.getUrlForApi.
				String api = "addFeedPost/";
				String apiURL = Utils.getUrlForApi(api);
				JSONObject result;

				List<NameValuePair> fields = new ArrayList<NameValuePair>();
				fields.add(new NameValuePair("feedID", feedID));
				fields.add(new NameValuePair("postText", text));
				final HashMap<String, File> files = new HashMap<>();
				// The image goes under the field name newAttachments.
				if (imageFilename != null)
					files.put("newAttachments",imageFile);

				// A request with any file uses the multipart upload; otherwise it is a plain API
				// call with the same fields.
				if (files.size() > 0)
				{
					result = Utils.uploadFilesToServer(apiURL, fields, files);
				}
				else
					result = Utils.getAPIResult(apiURL, fields);

				// Any status other than success counts as a failure; a missing status throws a
				// JSONException, which the catch below handles.
				if (!result.getString("status").equals("success"))
				{
					if (apiResponseHandler != null)
						apiResponseHandler.setError(result);
					return false;
				}
				else
				{
					// The data block is optional, and post and errorMessages are each read only if
					// present.
					if (result.has("data"))
					{
						JSONObject jsonDataObject = result.getJSONObject("data");
						if (jsonDataObject.has("post"))
							postJSON = jsonDataObject.getJSONObject("post");
						if (jsonDataObject.has("errorMessages"))
							errors = jsonDataObject.getJSONArray("errorMessages");
					}
				}
			}
			catch (Exception e)
			{
				Log.e("FeedCreatePost", "Exception", e);
				if (apiResponseHandler != null)
					apiResponseHandler.setAPIException();
				return false;
			}
			// True even when the response carried no post.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			// On failure, the error recorded in the background by setError or setAPIException is
			// now shown.
			if (!result)
			{
				if (apiResponseHandler != null)
					apiResponseHandler.showError();
			}
			else
			{
				try
				{
					// Adds the local avatar URL to the returned post so the listener can show it.
					// If no post came back, put throws on null; that is logged, and the listener
					// still receives null.
					postJSON.put("posterAvatarURL", userAvatarURL);
				}
				catch (Exception e)
				{
					Log.e("FeedCreatePost", "Could not add userAvatarURL to a new post: " + e);
				}
				if (newPostAddedListener != null)
					newPostAddedListener.postAdded(postJSON);
			}
		}
	}
}
