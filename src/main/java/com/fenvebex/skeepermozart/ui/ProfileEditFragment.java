/*
 * Runs the page that adds a profile or edits the current one, with ProfileClickListener doing the
 * button work. A picked image is copied to a single temp file, cropped square by the first crop
 * activity found if there is one, then shrunk and shown on the picture button. editMode must be
 * set through showOption before the view is built, because onCreateView wires the mode area
 * according to it. pictureState stops onResume from reloading the fields when returning from the
 * picker or cropper.
 */
package com.fenvebex.skeepermozart.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.UiConstants;
import com.fenvebex.skeepermozart.database.ProfileDao;
import com.fenvebex.skeepermozart.model.BabyProfile;
import com.fenvebex.skeepermozart.util.AppSettings;
import com.fenvebex.skeepermozart.util.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

public class ProfileEditFragment extends BaseFragment {

	// 0: add a new profile, 1: edit the current profile
	public int editMode;
	ImageButton pictureButton;
	ImageButton rotateLeftButton;
	ImageButton rotateRightButton;
	TextView pictureText;
	EditText nameInput;
	TextView birthdayText;
	TextView modeText;
	/**
	 * The picture handed to ProfileDao on save; onResume loads it in edit mode and the click
	 * listener replaces it.
	 */
	Bitmap pictureBitmap;

	private int aspectX;
	private int aspectY;
	/**
	 * Longest side allowed for a picture, in pixels; set in onCreateView.
	 */
	private int maxSize;

	/**
	 * Request codes for the pick and crop results, told apart in onActivityResult.
	 */
	final int requestPick = 1280;
	private final int requestCrop = 1281;

	// 0: untouched, 1: picking a picture, 2: picture shown or rotated
	int pictureState = 0;
	private final int stateDefault = 0;
	final int statePicking = 1;

	View.OnClickListener clickListener = new ProfileClickListener(this);
	DatePickerDialog.OnDateSetListener dateSetListener = new BirthdaySetListener(this);

	private Bitmap scaleToHeight(Bitmap pictureBitmap, int height) {
		if (pictureBitmap == null) {
			return null;
		}

		int srcWidth = pictureBitmap.getWidth();
		int srcHeight = pictureBitmap.getHeight();
		// Scales both sides by height/srcHeight, keeping the aspect ratio: 600x800 to height 304
		// uses 0.38 and gives 228x304 after truncation.
		float ratio = height * 1.0f / srcHeight;
		return Bitmap.createScaledBitmap(pictureBitmap, (int) (srcWidth * ratio), (int) (srcHeight * ratio), true);
	}

	private Bitmap decodeSampled(File imageFile) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The first pass reads only the image size, without allocating pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFile.getAbsolutePath(), o);

		// Integer sample factor taken from the longer side: 2000x1500 with maxSize 304 gives 6,
		// and scaleToLimit finishes the fit.
		int limit = Math.max(o.outWidth, o.outHeight);
		int scaleFactor = 1;
		if (limit > maxSize) {
			scaleFactor = limit / maxSize;
		}

		o.inJustDecodeBounds = false;
		o.inSampleSize = scaleFactor;
		o.inPurgeable = true;
		o.inDither = false;
		return BitmapFactory.decodeFile(imageFile.getAbsolutePath(), o);
	}

	/**
	 * Overwrites the temp file as lossless PNG; failures are only logged, so the file can keep its
	 * earlier content.
	 */
	private void saveTempImage(Bitmap pictureBitmap) {
		File pictureFile = getTempFile();
		try {
			FileOutputStream fos = new FileOutputStream(pictureFile, false);
			pictureBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The cast requires the resolver stream to be a FileInputStream. Any failure is logged and
	 * the destination deleted, so no partial or earlier picture is shown for it.
	 */
	private void copyUriToFile(Uri uri, File destFile) {
		FileInputStream in = null;
		FileOutputStream out = null;
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			in = (FileInputStream) ((Context) host).getContentResolver().openInputStream(uri);
			out = new FileOutputStream(destFile);
			inChannel = in.getChannel();
			outChannel = out.getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}
		catch (Exception e) {
			e.printStackTrace();
			destFile.delete();
		}
		finally {
			try {
				if (outChannel != null) {
					outChannel.close();
				}
			}
			catch (IOException e) {}
			try {
				if (inChannel != null) {
					inChannel.close();
				}
			}
			catch (IOException e) {}
			try {
				if (out != null) {
					out.close();
				}
			}
			catch (IOException e) {}
			try {
				if (in != null) {
					in.close();
				}
			}
			catch (IOException e) {}
		}
	}

	/**
	 * Fits the longer side to maxSize. Square pictures take the height branch, and pictures
	 * already within the limit are returned as the same object.
	 */
	private Bitmap scaleToLimit(Bitmap pictureBitmap) {
		int width = pictureBitmap.getWidth();
		int height = pictureBitmap.getHeight();
		if (width > height) {
			if (width > maxSize) {
				return scaleToWidth(pictureBitmap,	maxSize);
			}
		}
		else if (height > maxSize) {
			return scaleToHeight(pictureBitmap,	maxSize);
		}
		return pictureBitmap;
	}

	/**
	 * Width counterpart of scaleToHeight: 800x600 to width 304 uses 0.38 and gives 304x228.
	 */
	private Bitmap scaleToWidth(Bitmap pictureBitmap, int width) {		
		if (pictureBitmap == null) {
			return null;
		}

		int srcWidth = pictureBitmap.getWidth();
		int srcHeight = pictureBitmap.getHeight();
		float ratio = width * 1.0f / srcWidth;
		return Bitmap.createScaledBitmap(pictureBitmap, (int) (srcWidth * ratio), (int) (srcHeight * ratio), true);
	}

	/**
	 * One fixed file under the app's folder on external storage. It is shared by the pick copy,
	 * the crop input and output, and showPicture, and its folder is created when needed.
	 */
	private File getTempFile() {
		File imgStoragePath = new File(Environment.getExternalStorageDirectory() + "/Android/data/" 
				+ ((Context) host).getPackageName() + "/temp/");
		if (!imgStoragePath.exists()) {
			imgStoragePath.mkdirs();
		}
		return new File(imgStoragePath, "tempimage.png");			
	}

	/**
	 * Decodes, shrinks, then rewrites and reloads the temp file, so the file matches what the
	 * button shows. State 2 makes save read the picture back from the button. A missing or
	 * undecodable temp file leaves the button as it was.
	 */
	private void showPicture() {
		Bitmap pictureBitmap = decodeSampled(getTempFile());
		if (pictureBitmap == null) {
			return;
		}
		pictureBitmap = scaleToLimit(pictureBitmap);
		saveTempImage(pictureBitmap);
		pictureBitmap = BitmapFactory.decodeFile(getTempFile().getAbsolutePath());
		pictureButton.setBackground(new BitmapDrawable(getResources(), pictureBitmap));
		rotateLeftButton.setVisibility(View.VISIBLE);
		rotateRightButton.setVisibility(View.VISIBLE);
		pictureState = 2;
	}

	private void startCrop() {
		Intent cropIntent = new Intent("com.android.camera.action.CROP");								
		cropIntent.setType("image/*");
		PackageManager packageManager = ((Context) host).getPackageManager();
		List<ResolveInfo> intents = packageManager.queryIntentActivities(cropIntent, 0);
		// With no crop activity available, the copied picture is shown uncropped.
		if (intents.size() == 0) {	
			showPicture();
			return;
		}
		cropIntent.setData(Uri.fromFile(getTempFile()));
		// Equal aspect values ask the cropper for a square picture.
		cropIntent.putExtra("aspectX", aspectX);
		cropIntent.putExtra("aspectY", aspectY);
		// The crop writes back into the same temp file that showPicture reads.
		cropIntent.putExtra("output", Uri.fromFile(getTempFile()));			
		Intent intent = new Intent(cropIntent);				
		// The first matching activity is set as an explicit component, so no chooser appears.
		ResolveInfo res = intents.get(0);
		intent.setComponent(new ComponentName(res.activityInfo.packageName,	res.activityInfo.name));				
		startActivityForResult(intent, requestCrop);
	}

	@Override
	public void refreshPage() {}

	/**
	 * Ids within the mode range set the mode icon and name; 20482 and 20481 switch to edit mode
	 * and add mode.
	 */
	@Override
	public void showOption(int optionId) {		
		if (optionId >= 0 && optionId <= GuideResources.modeIcons.length) {  
			Drawable icon = (((ContextWrapper) host).getResources().getDrawable(GuideResources.modeIcons[optionId]));
			// The icon is a square of 146 units scaled by UiConstants.scaleY.
			icon.setBounds(0,  0, (int)(146 * UiConstants.scaleY), (int)(146 * UiConstants.scaleY));
			modeText.setCompoundDrawables(icon, null, null, null);
			modeText.setText(GuideResources.modeNameIds[optionId]);	
		}
		else if (optionId == 20482) {			
			editMode = 1;
		}
		else if (optionId == 20481) {
			editMode = 0;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == requestPick && resultCode == Activity.RESULT_OK) {
			// The picked image is copied to the temp file first, because the crop reads from that
			// file.
			copyUriToFile(data.getData(), getTempFile());						            
			startCrop();
		}
		else if (requestCode == requestCrop && resultCode == Activity.RESULT_OK) {
			showPicture();
		}
		else {
			// A cancelled pick or crop leaves pictureState as it was, so onResume still skips
			// reloading.
			super.onActivityResult(requestCode, resultCode, data);
		}				
	}

	@Override
	public void onAttach(Activity activity) {
		// BaseFragment.onAttach stores the activity as host, and every cast of host here relies on
		// that.
		super.onAttach(activity);				
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);				
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View hostView = inflater.inflate(R.layout.fgmt_profile_am_view, container, false);
		// Page id 5 identifies this page in onValuesChanged calls.
		pageId = 5;

		ImageUtils.setViewSize(hostView.findViewById(R.id.rl_profile_picture_area), -1, 590);
		pictureButton = (ImageButton) hostView.findViewById(R.id.btn_profile_picture);
		ImageUtils.setViewSize(pictureButton, 304, 304);
		// Pictures are limited to the picture button's 304-unit size scaled by scaleY, and are
		// cropped square to match.
		maxSize = (int) (304 * UiConstants.scaleY);
		aspectY = maxSize;
		aspectX = maxSize;		

		rotateLeftButton = (ImageButton) hostView.findViewById(R.id.ib_profile_r_left);
		ImageUtils.setViewSize(rotateLeftButton, 96, 130);
		rotateRightButton = (ImageButton) hostView.findViewById(R.id.ib_profile_r_right);
		ImageUtils.setViewSize(rotateRightButton, 96, 130);		

		pictureButton.setOnClickListener(clickListener);
		rotateLeftButton.setOnClickListener(clickListener);
		rotateRightButton.setOnClickListener(clickListener);

		View nameArea = hostView.findViewById(R.id.ll_profile_am_name);
		ImageUtils.setViewSize(nameArea, -1, 235);
		nameArea.setOnClickListener(clickListener);

		View birthdayArea = hostView.findViewById(R.id.ll_profile_am_birthday);
		ImageUtils.setViewSize(birthdayArea, -1, 235);
		birthdayArea.setOnClickListener(clickListener);

		View modeArea = hostView.findViewById(R.id.ll_profile_am_mode);
		ImageUtils.setViewSize(modeArea, -1, 235);
		// In edit mode the mode area takes no clicks and its text is grayed out.
		if (editMode == 0) {
			modeArea.setOnClickListener(clickListener);
		}

		ImageUtils.setViewSize(hostView.findViewById(R.id.iv_proflie_am_point1), 29, 29);
		ImageUtils.setViewSize(hostView.findViewById(R.id.iv_proflie_am_point2), 29, 29);
		ImageUtils.setViewSize(hostView.findViewById(R.id.iv_proflie_am_point3), 29, 29);

		nameInput = (EditText) hostView.findViewById(R.id.tv_profile_am_name);		
		birthdayText = (TextView) hostView.findViewById(R.id.tv_profile_am_birthday);
		modeText = (TextView) hostView.findViewById(R.id.tv_profile_am_mode);
		if (editMode == 1) {
			modeText.setTextColor(AppSettings.COLOR_GRAY);						
		}
		// Set here; the click listener removes it on save or cancel.
		nameInput.setOnFocusChangeListener(new NameFocusListener(this));		
		ImageUtils.setViewSize(nameInput, 877, -1);

		Button saveButton = (Button) hostView.findViewById(R.id.btn_profile_am_save);
		ImageUtils.setViewSize(saveButton, 365, 124);
		saveButton.setOnClickListener(clickListener);

		Button cancelButton = (Button) hostView.findViewById(R.id.btn_profile_am_cancel);
		ImageUtils.setViewSize(cancelButton, 365, 124);
		cancelButton.setOnClickListener(clickListener);

		pictureText = (TextView) hostView.findViewById(R.id.tv_profile_picture_text);

		// Reset so that onResume fills the fields for a freshly built view.
		pictureState = stateDefault;				
		return hostView;
	}

	@Override
	public void onResume() {		
		// Only a fresh view is filled. After a pick or crop, pictureState is 1 or 2 and the user's
		// edits stay.
		if (pictureState == stateDefault) {
			if (editMode == 0) {
				// Add mode starts from the name placeholder, which NameFocusListener clears and
				// save rejects.
				nameInput.setText(getResources().getString(R.string.profile_am_name));						
			}
			else if (BabyProfile.current != null){
				// Edit mode loads the name, birthday, mode and photo of the current profile; with
				// no current profile the fields stay as laid out.
				birthdayText.setText(ProfileDao.formatBirthday(ProfileDao.getProfileBirth(BabyProfile.current.profileId)));
				modeText.setText(GuideResources.modeNameIds[BabyProfile.current.type]);
				nameInput.setText(BabyProfile.current.name);
				pictureBitmap = BabyProfile.photo;				
				if (pictureBitmap != null) {					
					pictureButton.setBackground(new BitmapDrawable(getResources(), pictureBitmap));
					rotateLeftButton.setVisibility(View.VISIBLE);
					rotateRightButton.setVisibility(View.VISIBLE);
				}
			}
		}
		super.onResume();
	}
}
