/*
 * Dialog that previews the back camera, takes an autofocused photo, saves it as a timestamped JPEG
 * under public Pictures/CameraAPIDemo and hands the path to its target fragment. onCreateView
 * opens the camera, picks the picture size and attaches a CameraPreview. The capture button calls
 * autoFocus, and the focus callback calls takePicture. onPictureTaken writes the bytes, rotates
 * them per EXIF and rewrites the file, asks the media scanner to index it, and calls done, which
 * returns "selectedFilename" with RESULT_OK through onActivityResult. onPause releases the camera
 * and dismisses the dialog, so it never outlives leaving the screen.
 */
package com.obberex.mhc;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class CameraPhotoHandler  extends DialogFragment implements
		PictureCallback {
	private static final String TAG = "CameraPhotoHandler";

	private Camera cameraObject;
	private CameraPreview cameraPreview;
	/**
	 * Full path of the latest photo. It is set in onPictureTaken before saving and read by
	 * saveFile's log and by done().
	 */
	String filename = "";

	private View rootView;

	AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback() {

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// The picture is taken whether or not focusing succeeded.
			snapIt();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.photo_preview, container);
		getDialog().setTitle(getResources().getString(R.string.capture_image));
		// -1 means no back camera. In that case no camera is opened and the capture button gets no
		// listener.
		int cameraId = findBackFacingCamera();
		if (cameraId < 0) {
			Toast.makeText(getActivity(), "No camera found.",
					Toast.LENGTH_SHORT).show();
		} else {
			// Start default camera
			cameraObject = Camera.open(cameraId);
			Parameters params = cameraObject.getParameters();
			Size size = null;

			// use for loop to get desired resolution
			for (Iterator<Size> iterator = params.getSupportedPictureSizes()
					.iterator(); iterator.hasNext();) {
				size = iterator.next();
				if (size.width * size.height < 1000000) {
					break;
				}
			}
			params.setPictureSize(size.width, size.height);
			// This will rotate camera image by 90 degrees
			params.setRotation(90);
			cameraObject.setParameters(params);
			// start preview with new settings
			cameraPreview = new CameraPreview(getActivity(), cameraObject);
			FrameLayout cameraLayout = (FrameLayout) rootView
					.findViewById(R.id.camera_preview);
			cameraLayout.addView(cameraPreview);

			View capture = rootView.findViewById(R.id.button_capture);
			capture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					takeFocusedPicture();
				}
			});

		}
		return rootView;
	}

	private int findBackFacingCamera() {
		int cameraId = -1;
		// Search for the back facing camera
		// get the number of cameras
		int numberOfCameras = Camera.getNumberOfCameras();
		// for every camera check
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			// Returns the first back-facing index, or -1 if no camera faces back.
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraId = i;
				break;
			}
		}
		return cameraId;
	}

	private void takeFocusedPicture() {
		try {
			// autoFocus throws on devices without autofocus. Here that is only logged, so no
			// picture is taken.
			cameraObject.autoFocus(mAutoFocusCallback);
		} catch (Exception e) {
			Log.v(TAG, "THIS PHONE DOES NOT SUPPORT AUTOFOCUS!!");
		}
	}

	private void snapIt() {
		cameraObject.takePicture(null, null, this);
	}

	private void done() {
		// pass result back to activity and close
		Intent returnIntent = getActivity().getIntent();
		returnIntent.putExtra("selectedFilename", filename);
		// Whoever shows this dialog must have set a target fragment and request code.
		getTargetFragment().onActivityResult(getTargetRequestCode(),
				Activity.RESULT_OK, returnIntent);
		this.dismiss();
	}

	@Override
	public void onPause() {

		// when on Pause, release camera in order to be used from other
		// applications
		if (cameraObject != null) {
			// The field is nulled after release, so a later onPause does not touch the released
			// camera.
			cameraObject.lock();
			cameraObject.release();
			cameraObject = null;
		}
		super.onPause();
		this.dismiss();

	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		// Save picture and pass its path back

		File pictureFileDir = getDir();

		// mkdirs is tried only when the folder is missing. If it fails, the method returns before
		// done(), so the target gets no result.
		if (!pictureFileDir.exists() && !pictureFileDir.mkdirs()) {

			Log.d(TAG, "Can't create directory to save image.");
			Toast.makeText(getActivity(),
					"Can't create directory to save image.", Toast.LENGTH_LONG)
					.show();
			return;

		}

		// Locale.US keeps the digits ASCII, giving names of "Picture_" plus 14 digits plus ".jpg".
		// Two shots in the same second share a name, and the second overwrites the first.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss",
				Locale.US);
		String date = dateFormat.format(new Date());
		String photoFile = "Picture_" + date + ".jpg";

		filename = pictureFileDir.getPath() + File.separator + photoFile;

		File mainPicture = new File(filename);

		// The raw bytes are saved first because ExifInterface reads orientation from the file
		// path.
		saveFile(mainPicture, data);

		// get image metadata regarding orientation
		ExifInterface exif = null;
		int rotation = 0;
		try {
			exif = new ExifInterface(filename);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the 90 and 180 tags set a rotation; every other tag, 270 included, leaves the
            // file as first saved.
            switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180;
					break;
				default:
					rotation = 0;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}


		if (rotation > 0) { // need to rotate

			// The decoded photo is rotated, re-encoded as JPEG at quality 100 and written over the
			// same file.
			Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);

			Bitmap resultImage = rotateImage(rotation, photo);

			ByteArrayOutputStream outStream = new ByteArrayOutputStream();

			resultImage.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			byte[] byteArray = outStream.toByteArray();
			saveFile(mainPicture, byteArray);
			// Both bitmaps are recycled once written, to free their pixel memory before the dialog
			// closes.
			photo.recycle();
			resultImage.recycle();
		} // end if

		// show in gallery app
		getActivity().sendBroadcast(
				new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
						.parse(filename)));

		done();
	}

	private File getDir() {
		File sdDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		return new File(sdDir, "CameraAPIDemo");
	}

	private boolean saveFile(File file, byte[] byteArray) {

		try {
			// Deleting first makes the write replace the old contents. A failure is logged and
			// returns false, which onPictureTaken does not check.
			file.delete();

			FileOutputStream outputStream = new FileOutputStream(file);
			outputStream.write(byteArray);
			outputStream.close();
			return true;
		} catch (Exception e) {
			Log.d(TAG,
					"File" + filename + "not saved: " + e.getMessage());
			return false;
		}

	}

	private Bitmap rotateImage(int angle, Bitmap image) {
		Matrix matrix = new Matrix();
		// postRotate turns by the given degrees, so createBitmap returns a new bitmap whose width
		// and height swap for 90 and stay the same for 180; true enables filtering.
		matrix.postRotate(angle);
		return Bitmap.createBitmap(image, 0, 0, image.getWidth(),
				image.getHeight(), matrix, true);
	}

}
