/*
 * Shows the screen after a workout ends. On it the user can take up to five photos, view or delete
 * them and share them, then save a workout history record and return to MainActivity. A photo
 * request checks the camera permission and then the storage permission, and launches a camera app
 * with an output file. A successful result decodes a downsampled bitmap, registers the file with
 * the media scanner and adds a thumbnail to a horizontal strip. Photos live in two static
 * SparseArrays keyed by the bitmap's generation id: one holds bitmaps, the other holds file paths.
 * They outlive any single fragment instance until finishWorkout resets them, and a Facebook
 * UiLifecycleHelper is given every lifecycle call and activity result.
 */
package com.talterix.ui.fragments.workoutcomplete;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talterix.R;
import com.talterix.common.DataController;
import com.talterix.common.SharingHelper;
import com.talterix.entity.WorkoutHistory;
import com.talterix.ui.MainActivity;
import com.talterix.ui.TwitterSharingActivity;
import com.talterix.ui.fragments.BaseFragment;
import com.talterix.ui.fragments.ImageDialogFragment;
import com.talterix.ui.widgets.ImageCaptureView;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as the click listener for the take-photo and add-photo buttons, and for every thumbnail and
 * delete button added to the strip; onClick tells them apart by view id.
 */
public class WorkOutCompleteFragment extends BaseFragment implements OnClickListener
{
	/**
	 * The two permission request codes let onRequestPermissionsResult tell which step of the
	 * camera-then-storage chain answered.
	 */
	private static final int CAMERA_REQUEST_CODE = 0x1267;
	private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 0x1268;
	/**
	 * Matched in onActivityResult to pick out the camera app's result from other results, such as
	 * the Facebook dialog's.
	 */
	static final int REQUEST_IMAGE_CAPTURE = 1;
	/**
	 * Set by takePicture just before the camera is launched, read by onActivityResult to decode
	 * the photo, and cleared once the photo is stored; null means no capture is pending.
	 */
	private String m_CurrentPhotoPath;
	// Workout properties
	private String m_WorkoutName;
	private String m_WorkoutGenre;
	private String m_WorkoutTrainingMode;

	private ImageButton m_ibSharePictureWorkoutComplete;

	/**
	 * Needs every lifecycle call and activity result forwarded to it, which the overrides at the
	 * end of the class do.
	 */
	private UiLifecycleHelper uiHelper;

	/**
	 * Built in onCreateView from the sharing_message resource with the workout name as its
	 * argument.
	 */
	private String sharingMessage;

	/**
	 * Anchor view for the permission Snackbars.
	 */
	private View m_mainView;

	// ActionBar ImageButtons
	private ImageButton m_ibBack = null;
	private ImageButton m_ibExit = null;

	private ImageButton m_ibTakePhotoWorkoutComplete;
	private TextView m_tvTakePhotoWorkoutComplete;

	private ImageButton m_ibAddImageCapture = null;

	/**
	 * Horizontal container created inside the scroll view; thumbnails are added to it and rebuilt
	 * in it after a delete.
	 */
	private LinearLayout lnScrollView;
	private LinearLayout m_lnScollViewImagesCapture = null;
	private LinearLayout m_lnButtonTakePhoto = null;
	private HorizontalScrollView m_hsvImagesCapture = null;

	/**
	 * Both arrays use the same key, the decoded bitmap's generation id, so a key found in one
	 * finds the matching entry in the other. Being static, they keep their contents across
	 * fragment instances.
	 */
	public static SparseArray<Bitmap> mCollectionImagesCapture = new SparseArray<Bitmap>();
	public static SparseArray<String> mCollectionImagesName = new SparseArray<String>();
	private TextView mTextViewTooltip;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Create a Facebook ui helper instance
		uiHelper = new UiLifecycleHelper(getActivity(), null);
		uiHelper.onCreate(savedInstanceState);
		// The camera may outlive this screen: the path its photo goes to is kept over a re-creation.
		if (savedInstanceState != null)
		{
			m_CurrentPhotoPath = savedInstanceState.getString("photo_path");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// Get arguments from bundle
		Bundle b = getArguments();
		// Assumes the fragment was created with arguments; a missing workout name falls back to
		// the open_goal string.
		m_WorkoutName = b.getString("WORKOUT_LAUNCH_NAME");
		if (m_WorkoutName == null)
		{
			m_WorkoutName = getString(R.string.open_goal);
		}
		m_WorkoutGenre = b.getString("WORKOUT_GENRE");
		m_WorkoutTrainingMode = b.getString("WORKOUT_TRAINING_MODE");
		sharingMessage = MessageFormat.format(getString(R.string.sharing_message), m_WorkoutName);

		View root_view = inflater.inflate(R.layout.fragment_workout_complete, container, false);
		// The inflated view is not yet attached to a parent here, so getRootView returns root_view
		// itself.
		m_mainView = root_view.getRootView();
		m_ibTakePhotoWorkoutComplete = (ImageButton) root_view.findViewById(R.id.ibTakePhotoWorkoutComplete);

		m_tvTakePhotoWorkoutComplete = (TextView) root_view.findViewById(R.id.tvTakePhotoWorkoutComplete);

		m_ibAddImageCapture = (ImageButton) root_view.findViewById(R.id.ibAddImageCapture);
		m_lnScollViewImagesCapture = (LinearLayout) root_view.findViewById(R.id.lnScollViewImagesCapture);
		m_lnButtonTakePhoto = (LinearLayout) root_view.findViewById(R.id.lnButtonTakePhoto);
		m_hsvImagesCapture = (HorizontalScrollView) root_view.findViewById(R.id.hsvImagesCapture);
		m_ibSharePictureWorkoutComplete = (ImageButton) root_view.findViewById(R.id.ibSharePictureWorkoutComplete);
		mTextViewTooltip = (TextView) root_view.findViewById(R.id.workout_tooltip);

		m_ibSharePictureWorkoutComplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareWorkout();
			}
		});
		// Sets the share button's state from the static names array, which may still hold photos
		// from an earlier instance.
		updateSharingStatus();
		m_ibTakePhotoWorkoutComplete.setOnClickListener(this);
		m_ibAddImageCapture.setOnClickListener(this);
		// Must run after m_hsvImagesCapture is found, because the gallery layout is added into
		// that scroll view.
		lnScrollView = createHorizontalScrollGalleryLayout();
		// Setup ActionBar
		setupActionBar();

		// A completion type equal to WORKOUT_COMPELETE_FTW turns on the test mode. It replaces the
		// workout name and tooltip, and it changes how finishWorkout saves history.
		if(b.getString("WORKOUT_COMPELETE_TYPE") != null &&
				b.getString("WORKOUT_COMPELETE_TYPE").equals("WORKOUT_COMPELETE_FTW")) {
			isFWTTest = true;
			m_WorkoutName = getResources().getString(R.string.ftw_test);
			mTextViewTooltip.setText(R.string.workout_complete_take_photo_ftw_test_description);
		}
		// Runs after setupActionBar, which sets the generic title, so in test mode this call
		// overrides it with the test title.
		setTitle(isFWTTest ? getActivity().getResources().getString(R.string.ftw_test)
				:
				getActivity().getResources().getString(R.string.workout_complete_title_action_bar));

		// Set font to take photo text
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/futura-condensed-extrabold.ttf");
		m_tvTakePhotoWorkoutComplete.setTypeface(font, Typeface.BOLD);

		return root_view;
	}

	/**
	 * Uses views owned by the host activity's action bar, so it only works once the fragment is
	 * attached. The back button is hidden and the exit button ends the workout through
	 * finishWorkout.
	 */
	private void setupActionBar()
	{
		// Setup ActionBar style
		// Hide back button
		m_ibBack = (ImageButton) getActivity().findViewById(R.id.ibBack);
		m_ibBack.setVisibility(ImageButton.INVISIBLE);
		// Show exit button
		m_ibExit = (ImageButton) getActivity().findViewById(R.id.ibExit);
		m_ibExit.setVisibility(ImageButton.VISIBLE);
		m_ibExit.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finishWorkout();

			}
		});
		// Hide icon
		setIcon(null);
		setTitle(getActivity().getResources().getString(R.string.workout_complete_title_action_bar));
		onBackPressed(false);
	}

	/**
	 * Sharing needs at least one stored photo path: with none, the share button is greyed with a
	 * multiply filter and disabled.
	 */
	private void updateSharingStatus() {
		if (mCollectionImagesName.size() > 0) {
			m_ibSharePictureWorkoutComplete.setColorFilter(null);
			m_ibSharePictureWorkoutComplete.setEnabled(true);
		} else {
			m_ibSharePictureWorkoutComplete.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
			m_ibSharePictureWorkoutComplete.setEnabled(false);
		}
	}

	private void dispatchTakePictureIntent()
	{
		// The limit counts stored bitmaps; the sixth attempt only shows a toast.
		if (mCollectionImagesCapture.size() < 5)
		{
			askForPermissionAndTakePicture();
		}
		else
		{
			Toast.makeText(getActivity().getApplicationContext(), R.string.maximum_number_pictures_taken,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before Android M, permissions are granted at install, so the runtime checks are skipped and
	 * the chain goes straight on.
	 */
	private void askForPermissionAndTakePicture(){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			askForPermissionToWriteExternalStorageAndTakePicture();
			return;
		}
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// The answer arrives in onRequestPermissionsResult, which continues the chain with the
			// storage step.
			requestPermissions(new String[]{ Manifest.permission.CAMERA }, CAMERA_REQUEST_CODE);
		} else {
			askForPermissionToWriteExternalStorageAndTakePicture();
		}
	}

	private void askForPermissionToWriteExternalStorageAndTakePicture(){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			takePicture();
			return;
		}
		// Second step of the chain; a storage grant leads to takePicture here or in
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
		} else {
			takePicture();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A camera grant moves on to the storage check. A denial shows a Snackbar only when
		// shouldShowRequestPermissionRationale is false, as after the user chose not to be asked
		// again, and offers a link to the app settings. The two request codes differ, so only one
		// of the two blocks runs.
		if (requestCode == CAMERA_REQUEST_CODE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				askForPermissionToWriteExternalStorageAndTakePicture();
			} else {
				if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
					final Snackbar snackBar = Snackbar.make(m_mainView, R.string.need_access_to_the_camera_to_take_photo,
							Snackbar.LENGTH_LONG);
					snackBar.setAction("Application Settings", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showApplicationSettings();
						}
					});
					snackBar.show();
				}
			}
		} if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				takePicture();
			} else {
				if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					final Snackbar snackBar = Snackbar.make(m_mainView, "We need permission to write to external storage for saving your images.",
							Snackbar.LENGTH_LONG);
					snackBar.setAction("Application Settings", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showApplicationSettings();
						}
					});
					snackBar.show();
				}
			}
		}
	}

	/**
	 * Opens the system app-details screen for this package so the user can grant permissions by
	 * hand; it does nothing if the fragment is detached.
	 */
	private void showApplicationSettings(){
		if(getActivity() == null)return;
		Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(uri);
		startActivity(intent);
	}

	/**
	 * Does nothing when no app handles ACTION_IMAGE_CAPTURE. Otherwise it creates the output file,
	 * using the shared workout history id, and records its path before launching, so
	 * onActivityResult knows where the photo went.
	 */
	private void takePicture(){
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		Activity activity = getActivity();
		if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				photoFile = SharingHelper.createExternalPhotoFile(getContext(), generatedWorkoutHistoryId());
				m_CurrentPhotoPath = photoFile.getAbsolutePath();
				Uri externalUriForUse = SharingHelper.getURIForExternalUse(getContext(), photoFile);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, externalUriForUse);
				startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
			} catch (IOException ex) {
				// Error occurred while creating the File
				m_CurrentPhotoPath = null;
			} catch (SecurityException e){
				Log.e("","",e);
			} catch (Exception e){
				Log.e("","",e);
			}

		}
	}
	/**
	 * Despite the file path, this works on the file's MediaStore entry through
	 * deleteFileFromMediaStore.
	 */
	private void deleteFileFromSdCard(String path){
		File file = new File(path);
		deleteFileFromMediaStore(getActivity().getContentResolver(), file);
	}

	/**
	 * Deletes MediaStore rows whose DATA column equals the file's canonical path. It falls back to
	 * the absolute path when the canonical path cannot be resolved. If that deleted no rows and
	 * the absolute path is different, it tries again with the absolute path, for example when a
	 * symbolic link in the path makes the two differ.
	 */
	public static void deleteFileFromMediaStore(final ContentResolver contentResolver, final File file) {
		String canonicalPath;
		try {
			canonicalPath = file.getCanonicalPath();
		} catch (IOException e) {
			canonicalPath = file.getAbsolutePath();
		}
		final Uri uri = MediaStore.Files.getContentUri("external");
		final int result = contentResolver.delete(uri,
				MediaStore.Files.FileColumns.DATA + "=?", new String[] { canonicalPath });
		if (result == 0) {
			final String absolutePath = file.getAbsolutePath();
			if (!absolutePath.equals(canonicalPath)) {
				contentResolver.delete(uri,
						MediaStore.Files.FileColumns.DATA + "=?", new String[] { absolutePath });
			}
		}
	}

	/**
	 * For a directory, each child's MediaStore entry is removed before the directory itself is
	 * deleted with File.delete.
	 */
	public void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteFileFromMediaStore(getActivity().getContentResolver(),child);

		fileOrDirectory.delete();
	}


	private void deleteFolderImagesSdCard(String path){
		File file = new File(path);
		deleteRecursive(file);
	}


	/**
	 * In test mode a history record is saved only when at least one photo exists. Otherwise a
	 * record is always saved, with an album path only if photos exist. Afterwards the static photo
	 * arrays and the cached history id are reset, so the next workout starts empty, and the host
	 * activity is replaced by MainActivity.
	 */
	private void finishWorkout()
	{

		if(isFWTTest) {
			if (mCollectionImagesName.size() > 0) {
				WorkoutHistory workoutHistory = new WorkoutHistory();
				workoutHistory.setName(getResources().getString(R.string.ftw_test));
				workoutHistory.setGenre(m_WorkoutGenre);
				workoutHistory.setTrainingMode(m_WorkoutTrainingMode);
				// keyAt(0) is the smallest key, since SparseArray keeps keys sorted. The album
				// path is that photo's folder: "/a/b/c.jpg" gives "/a/b".
				String imagePath = mCollectionImagesName.get(mCollectionImagesName.keyAt(0));
				workoutHistory.setAlbumPath(imagePath.substring(0, imagePath.lastIndexOf("/")));
				workoutHistory.setWorkoutHistoryId(generatedWorkoutHistoryId());
				DataController.getInstance().saveWorkoutHistory(workoutHistory);
			}
		} else {
			WorkoutHistory workoutHistory = new WorkoutHistory();
			workoutHistory.setName(m_WorkoutName);
			workoutHistory.setGenre(m_WorkoutGenre);
			workoutHistory.setTrainingMode(m_WorkoutTrainingMode);
			if (mCollectionImagesName.size() > 0) {
				String imagePath = mCollectionImagesName.get(mCollectionImagesName.keyAt(0));
				workoutHistory.setAlbumPath(imagePath.substring(0, imagePath.lastIndexOf("/")));
			}
			workoutHistory.setWorkoutHistoryId(generatedWorkoutHistoryId());
			DataController.getInstance().saveWorkoutHistory(workoutHistory);
		}
		mCollectionImagesCapture = new SparseArray<Bitmap>();
		mCollectionImagesName = new SparseArray<String>();
		mWorkoutHistoryId = null;

		// Start MainActivity
		Intent intentStartMainActivity = new Intent(this.getActivity().getBaseContext(), MainActivity.class);
		startActivity(intentStartMainActivity);
		pendingTransitionLeft2Right();
		getActivity().finish();
	}

	/**
	 * Cached so that every photo file and the saved history record use one id for this workout;
	 * finishWorkout resets it to null.
	 */
	private String mWorkoutHistoryId = null;

	/**
	 * On first use, builds the id from the workout name and the current date through
	 * fixBadWorkoutHistoryId, then returns the cached value on later calls.
	 */
	private String generatedWorkoutHistoryId() {
		if (mWorkoutHistoryId == null) {
			WorkoutHistory workoutHistory = new WorkoutHistory();
			workoutHistory.setName(m_WorkoutName);
			workoutHistory.setDate(new Date());
			workoutHistory.fixBadWorkoutHistoryId();
			mWorkoutHistoryId = workoutHistory.getWorkoutHistoryId();
		}
		return mWorkoutHistoryId;
	}

	/**
	 * Reads m_CurrentPhotoPath, so it must run before onActivityResult clears it; the broadcast
	 * asks the media scanner to index the new photo.
	 */
	private void galleryAddPic()
	{
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(m_CurrentPhotoPath);
		Uri contentUri = SharingHelper.getURIForExternalUse(getContext(),f);
		mediaScanIntent.setData(contentUri);
		getActivity().sendBroadcast(mediaScanIntent);
	}

	/**
	 * Reads only the image bounds first, then decodes with inSampleSize so the bitmap is near the
	 * thumbnail size. For a 200 px target and a 3264x2448 photo, the factor is min(16, 12) = 12;
	 * BitmapFactory rounds inSampleSize down to a power of two, so 8 is used and the bitmap is
	 * 408x306.
	 */
	private Bitmap setPic()
	{
		// Get the dimensions of the View
		int targetW = getResources().getDimensionPixelSize(R.dimen.workoutcomplete_scrollview_heigth);
		int targetH = targetW;
		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(m_CurrentPhotoPath, bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;

		// Determine how much to scale down the image
		int scaleFactor = 1;
		if ((targetW > 0) || (targetH > 0))
		{
			scaleFactor = Math.min(photoW / targetW, photoH / targetH);
		}

		// Decode the image file into a Bitmap sized to fill the view
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;
		return BitmapFactory.decodeFile(m_CurrentPhotoPath, bmOptions);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Handles only a successful camera result with a pending path. The strip is shown in place
		// of the take-photo button, the bitmap's generation id becomes the key for both arrays and
		// for the thumbnail tags, and the share button is updated.
		if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK)
		{

			if (m_CurrentPhotoPath != null)
			{
				m_lnScollViewImagesCapture.setVisibility(LinearLayout.VISIBLE);
				m_lnButtonTakePhoto.setVisibility(LinearLayout.INVISIBLE);
				Bitmap imageBitmap = setPic();
				int keyImage = imageBitmap.getGenerationId();
				galleryAddPic();
				// The path is stored before the field is cleared on the next line; the reverse
				// order would store null.
				mCollectionImagesName.put(keyImage, m_CurrentPhotoPath);
				m_CurrentPhotoPath = null;
				mCollectionImagesCapture.put(keyImage, imageBitmap);
				addImagetoScroolView(lnScrollView, keyImage, imageBitmap);
				updateSharingStatus();
			}

		}

		// Every result, not just camera results, is passed on so the helper can finish any pending
		// Facebook dialog call.
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				Log.e("Activity", String.format("Error: %s", error.toString()));
			}

			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				Log.i("Activity", "Success!");
			}
		});
	}

	/**
	 * Static accessors give other classes the shared photo arrays; the setters replace the
	 * reference instead of copying.
	 */
	public static SparseArray<Bitmap> getM_collectionImagesCapture()
	{
		return mCollectionImagesCapture;
	}

	public static void setM_collectionImagesCapture(SparseArray<Bitmap> m_collectionImages)
	{
		WorkOutCompleteFragment.mCollectionImagesCapture = m_collectionImages;
	}

	public static SparseArray<String> getM_collectionImagesName()
	{
		return mCollectionImagesName;
	}

	public static void setM_collectionImagesName(SparseArray<String> m_collectionImagesName)
	{
		WorkOutCompleteFragment.mCollectionImagesName = m_collectionImagesName;
	}
	/**
	 * Set in onCreateView from the completion-type argument; it changes the title, the tooltip and
	 * the saving rules in finishWorkout.
	 */
	private boolean isFWTTest = false;

	/*** ImageScroll View ***/
	public void addImagetoScroolView(LinearLayout layout, Integer id, Bitmap bitmap)
	{
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.workoutcomplete_scrollview_width), getResources().getDimensionPixelSize(R.dimen.workoutcomplete_scrollview_heigth));
		LinearLayout.LayoutParams lnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		ImageCaptureView imageCaptureView = new ImageCaptureView(getActivity());
		imageCaptureView.ivImageCapture.setImageBitmap(bitmap);
		imageCaptureView.ibDelete.setBackgroundResource(R.drawable.icon_close_workout_complete);
		imageCaptureView.ivImageCapture.setTag(id);
		imageCaptureView.ibDelete.setTag(id);
		imageCaptureView.ibDelete.setOnClickListener(this);
		imageCaptureView.ivImageCapture.setOnClickListener(this);
		LinearLayout ln = new LinearLayout(getActivity());
		ln.setOrientation(LinearLayout.VERTICAL);
		ln.addView(imageCaptureView, params);
		layout.addView(ln, lnParams);

	}

	/*** ImageScroll View ***/
	public LinearLayout createHorizontalScrollGalleryLayout()
	{
		LinearLayout linearLayout = new LinearLayout(getActivity());
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams scrollContainerParamas = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		m_hsvImagesCapture.addView(linearLayout, scrollContainerParamas);
		return linearLayout;
	}

	/** OnClick event ***/
	@Override
	public void onClick(View v)
	{

		if (v.getId() == R.id.ibTakePhotoWorkoutComplete)
		{
			dispatchTakePictureIntent();
		}
		else if (v.getId() == R.id.ibAddImageCapture)
		{
			dispatchTakePictureIntent();
		}
		else if (v.getId() == R.id.ibDelete)
		{
			// Removes the bitmap and the path under the tagged key and deletes the file's
			// MediaStore entry. It then rebuilds the whole strip from the remaining bitmaps in
			// ascending key order.
			int tagDelete = (Integer) v.getTag();
			mCollectionImagesCapture.remove(tagDelete);
			String fullPathName = mCollectionImagesName.get(tagDelete);
			deleteFileFromSdCard(fullPathName);
			mCollectionImagesName.remove(tagDelete);
			updateSharingStatus();
			lnScrollView.removeAllViews();
			int size = mCollectionImagesCapture.size();
			for (int i = 0; i < size; i++)
			{
				int key = mCollectionImagesCapture.keyAt(i);
				Bitmap bitmap = mCollectionImagesCapture.get(key);
				addImagetoScroolView(lnScrollView, key, bitmap);
			}
		}
		else if (v.getId() == R.id.ivImageCapture)
		{
			// Opens an ImageDialogFragment for the photo whose key matches the tapped thumbnail's
			// tag, passing its file path and this fragment as target.
			int tag = (Integer) v.getTag();
			for (int i = 0; i < mCollectionImagesName.size(); i++)
			{
				int key = mCollectionImagesName.keyAt(i);
				String imageFullPathName = mCollectionImagesName.get(key);
				if (key == tag)
				{
					Bundle bundle = new Bundle();
					bundle.putString("IMG_WORKOUT_COMPLETE_CAPTURE_ID", imageFullPathName);

					ImageDialogFragment imageDialogFragment = new ImageDialogFragment();
					imageDialogFragment.setArguments(bundle);
					imageDialogFragment.setTargetFragment(this, 0);
					imageDialogFragment.show(getFragmentManager(), "dialog");
				}
			}
		}
	}

	/**
	 * Collects a shareable URI for every stored path in ascending key order and offers them
	 * through a chooser as one ACTION_SEND_MULTIPLE of PNG type. The read flag lets the receiving
	 * app open those URIs.
	 */
	private void shareWorkout() {
		Activity activity = getActivity();
		ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(activity);
		intentBuilder.setType("image/png");
		ArrayList<Uri> streams = new ArrayList<Uri>();
		if (mCollectionImagesName!=null && mCollectionImagesName.size()>0) {
			int size = mCollectionImagesName.size();
			for (int i =0;i < size;i++){
				String filepath = mCollectionImagesName.valueAt(i);
				Uri uriForExternalUse = SharingHelper.getURIForExternalUse(getContext(), new File(filepath));
				streams.add(uriForExternalUse);
			}
		}
		// support-v4 23.2.1's addStream keeps only the last one or two of three or more streams, so
		// the photos go on the shared intent as one list.
		Intent chooserIntent = Intent.createChooser(intentBuilder.getIntent().setAction(Intent.ACTION_SEND_MULTIPLE)
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams), null);
		chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(chooserIntent);
	}

	/**
	 * Hands TwitterSharingActivity the sharing message and, if any photo exists, the path with the
	 * largest key.
	 */
	private void sharePhotoViaTwitter()
	{
		Intent sharingIntent = new Intent(getActivity(), TwitterSharingActivity.class);
		if (mCollectionImagesName!=null && mCollectionImagesName.size()>0){
			String imageFullPathName = mCollectionImagesName.valueAt(mCollectionImagesName.size()-1);
			sharingIntent.putExtra("twitter_photo_path", imageFullPathName);
		}
		sharingIntent.putExtra("twitter_message", sharingMessage);
		startActivity(sharingIntent);
	}

	/**
	 * Shares the photo with the largest key, plus the sharing message, to the package checked by
	 * verifyInstagram. It shows a toast when that package is missing and does nothing when no
	 * photos exist.
	 */
	private void sharePhotoViaInstagram()
	{
		if (mCollectionImagesName!=null && mCollectionImagesName.size()>0) {
			if (verifyInstagram()) {
				String imageFullPathName = mCollectionImagesName.valueAt(mCollectionImagesName.size()-1);
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("image/*");
				File media = new File(imageFullPathName);
				Uri uri = SharingHelper.getURIForExternalUse(getContext() ,media);
				share.putExtra(Intent.EXTRA_STREAM, uri);
				share.putExtra(Intent.EXTRA_TEXT, sharingMessage);
				share.setPackage("com.instagram.android");
				startActivity(Intent.createChooser(share, "Share to"));
			}
			else
			{
				Toast.makeText(getActivity(), "You should install Instagram app first", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Verify if Instagram is installed
	 * 
	 * @return true if installed, false otherwise.
	 */
	private boolean verifyInstagram() {
		// getApplicationInfo throws NameNotFoundException when the package is absent, leaving the
		// result false.
		boolean installed = false;
		try {
			getActivity()
					.getPackageManager()
					.getApplicationInfo("com.instagram.android", 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException ex) {
		}
		return installed;
	}

	/**
	 * Shares every stored bitmap, in descending key order, through the Facebook photo share
	 * dialog. With no photos it presents an empty link share dialog instead. Each path shows a
	 * toast when the dialog cannot be presented, and a presented dialog is tracked so its result
	 * reaches uiHelper in onActivityResult.
	 */
	private void sharePhotosViaFacebook()
	{
		if (mCollectionImagesCapture!=null && mCollectionImagesCapture.size()>0)
		{
			List<Bitmap> images = new ArrayList<Bitmap>();
			for (int i = mCollectionImagesCapture.size() - 1; i >= 0; i--)
			{
				Bitmap bitmap = mCollectionImagesCapture.valueAt(i);
				images.add(bitmap);
			}
			if (FacebookDialog.canPresentShareDialog(getActivity().getApplicationContext(), FacebookDialog.ShareDialogFeature.PHOTOS))
			{
				// Publish the post using the Share Dialog
				FacebookDialog shareDialog = (new FacebookDialog.PhotoShareDialogBuilder(getActivity())).addPhotos(images).build();

				uiHelper.trackPendingDialogCall(shareDialog.present());
			}
			else
			{

				Toast.makeText(getActivity(), "You should install Facebook app first", Toast.LENGTH_SHORT).show();

			}
		}
		else
		{
			if (FacebookDialog.canPresentShareDialog(getActivity(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG))
			{

				FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(getActivity()).setName("").setDescription("").build();
				uiHelper.trackPendingDialogCall(shareDialog.present());
			}
			else
			{

				Toast.makeText(getActivity(), "You should install Facebook app first", Toast.LENGTH_SHORT).show();
			}

		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
		// Saved under the key onCreate reads back.
		outState.putString("photo_path", m_CurrentPhotoPath);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		uiHelper.onDestroy();
	}

}
