/*
 * Shows one stored media picture full screen, downloading it first if it is not on the device. Two
 * flags drive the screen: isDownloading while the loader fetches the picture and isImageLoading
 * while the file is read. While either flag is set, checkVisibility shows the loading view and
 * hides the image and the action bar. On a fresh start the media is reloaded by id, and then
 * either viewDelayed reads the picture file or downloadImageFromServer points the loader at the
 * media guid and triggers it. onLoadFinished saves a successful download, marks the media
 * downloaded and shows it, and both flags survive recreation through saved state.
 */
package com.garrolor.cloud.android.patient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_Media;
import com.garrolor.cloud.android.business.dto.DRDTO_Media;
import com.garrolor.cloud.android.business.loaders.DownloadImageLoader;
import com.garrolor.cloud.android.business.loaders.DownloadImageResult;
import com.garrolor.cloud.android.business.util.DRLog;
import com.garrolor.cloud.android.business.util.FileUtil;
import com.garrolor.cloud.android.business.util.GeneralUtilities;
import com.garrolor.cloud.android.common.BaseCloudActivity;
import com.garrolor.cloud.android.core.LoadingView;

public class ViewImageActivity extends BaseCloudActivity implements LoaderManager.LoaderCallbacks<DownloadImageResult> {
	private DRDTO_Media media = null;
	private static final String IS_IMAGE_LOADING = "IS_LOADED";
	private static final String IS_DOWNLOADING = "IS_DOWNLOADING";
	private boolean isImageLoading = false;
	private boolean isDownloading = false;
	/**
	 * The bytes last shown; they are not saved with the instance state.
	 */
	private byte[] data = null;
	private static final int DOWNLOAD_IMAGE_LOADER = 1;
	
	
	/**
	 * "Downloading..." takes priority over "Decrypting..." when both flags are set. The layout
	 * must already be set, since views and the action bar are looked up on every call.
	 */
	private void checkVisibility() {
		if (isImageLoading || isDownloading) {				
			((LoadingView) findViewById(R.id.drc_loading_view)).setText(isDownloading ? "Downloading..." : "Decrypting...");
			((LoadingView) findViewById(R.id.drc_loading_view)).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.drc_image_view_image)).setVisibility(View.GONE);	

			if (this.getSupportActionBar().isShowing()) {
				this.getSupportActionBar().hide();
			}
		} else {
			((LoadingView) findViewById(R.id.drc_loading_view)).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.drc_image_view_image)).setVisibility(View.VISIBLE);
			
			if (!this.getSupportActionBar().isShowing()) {
				this.getSupportActionBar().show();
			}
		}
	}

	public static Intent getIntentToViewActivity(Context context, DRDTO_Media media) {
		Intent intent = new Intent(context, ViewImageActivity.class);

		intent.putExtra("Constants.UIDataConstants.PARCABLE_DATA", media);
		
		return intent;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.drc_activity_view_image);

		// Runs on every create, so downloadImageFromServerCallback can fetch the loader by id. The
		// media guid is given to the loader later, not at creation.
		getSupportLoaderManager().initLoader(DOWNLOAD_IMAGE_LOADER, null, this);
		
		// On recreation the picture is read from its file again below: its bytes are too large for
		// the saved state.
		if (savedInstanceState != null) {
			media =  savedInstanceState.getParcelable("Constants.UIDataConstants.PARCABLE_DATA");
			isImageLoading =  savedInstanceState.getBoolean(IS_IMAGE_LOADING);
			isDownloading =  savedInstanceState.getBoolean(IS_DOWNLOADING);
		} else {
			media = getIntent().getExtras().getParcelable("Constants.UIDataConstants.PARCABLE_DATA");
			
			// Reloaded from the store by id, so the downloaded flag checked below is the stored
			// one and not the parceled copy from the intent.
			media = DRBO_Media.getById(media.getMediaId());
		}
		
		// The screen shows the restored state before any read or download is scheduled.
		checkVisibility();
		
		// A read that was in progress when state was saved starts again; a download goes on in its
		// loader, which initLoader has reattached.
		if (isImageLoading) {
			viewDelayed();
			return;
		}
		
		if (isDownloading) {
			return;
		}
		
		if (!media.isDownloaded()) {
			downloadImageFromServer();
			return;
		}
				
		// A handler with no arguments uses the current thread's looper, which is the main one in
		// onCreate. After this 350 ms delay viewDelayed waits a further 500 ms, so the read starts
		// about 850 ms after onCreate.
		Handler handler = new Handler();
		
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				viewDelayed();
			}
		}, 350);
	}
	
	/**
	 * Posts the refresh to the main looper so the screen is updated there.
	 */
	private void updateCheckVisibility() {
		Handler handler = new Handler(Looper.getMainLooper());
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				checkVisibility();
			}
		});
	}
	
	/**
	 * The flag is set before the wait, so the loading view reads "Decrypting..." until the file
	 * has been read and shown.
	 */
	private void viewDelayed() {
		isImageLoading = true;
		
		updateCheckVisibility();
		
		Handler handler = new Handler(Looper.getMainLooper());
		
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Reads the picture file named by the client guid, which is the name
				// onLoadFinished gives the downloaded temp picture.
				data = FileUtil.getStandardPictureData(media.getClientGuid());
				DRLog.i("CareApp", "Picture Size = " + Integer.toString(data.length));
				GeneralUtilities.setImageViewWithByteArray((ImageView) findViewById(R.id.drc_image_view_image), data);		
				isImageLoading = false;
				updateCheckVisibility();
			}
		}, 500);			
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putParcelable("Constants.UIDataConstants.PARCABLE_DATA", media);
		outState.putBoolean(IS_IMAGE_LOADING, isImageLoading);
		outState.putBoolean(IS_DOWNLOADING, isDownloading);
	}	

	private void downloadImageFromServerCallback() {
		// The loader exists because onCreate ran initLoader with this id; it is given the guid
		// only now.
		DownloadImageLoader loader = (DownloadImageLoader) getSupportLoaderManager().<DownloadImageResult>getLoader(DOWNLOAD_IMAGE_LOADER);
		
		loader.setMediaGuid(media.getClientGuid());
		
		// Signals a content change so the loader loads again with the guid just set.
		loader.onContentChanged();
		
		isDownloading = true;
		
		updateCheckVisibility();
	}	
	/**
	 * Waits 350 ms on the current thread's looper before pointing the loader at the media.
	 */
	private void downloadImageFromServer() {
		Handler handler = new Handler();
		
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
			downloadImageFromServerCallback();
			}
		}, 350);
		
		
	}
	
	@Override
	public Loader<DownloadImageResult> onCreateLoader(int id, Bundle args) {
		if (id == DOWNLOAD_IMAGE_LOADER) {
			DRLog.i("CareApp", "Download Image Loader...");
			return new DownloadImageLoader(ViewImageActivity.this);
		}
		// Only DOWNLOAD_IMAGE_LOADER is handled; any other id gets no loader.
		return null;
	}

	@Override
	public void onLoadFinished(Loader<DownloadImageResult> loader, DownloadImageResult imageResult) {
		byte[] data = imageResult.getData();

		// Only status 200 with non-empty data is handled. Any other result leaves isDownloading
		// set, so the loading view stays on screen.
		if (imageResult.getStatus() == 200) {
			if (data != null && data.length != 0) {
				// The bytes are saved as a temp picture, renamed to the guid and then marked
				// downloaded in the store, so the next open reads the file through viewDelayed.
				FileUtil.saveTempPicture(data);
				
				FileUtil.renameTempPicture(media.getClientGuid());

				DRBO_Media.setFileDownloaded(media.getClientGuid());
				
				isDownloading = false;						
				isImageLoading = false;	
				
				this.data = data;					
				
				GeneralUtilities.setImageViewWithByteArray((ImageView) findViewById(R.id.drc_image_view_image), data);		

				media.setDownloaded(true);
				
				updateCheckVisibility();				
			}
		}

		// After every result the loader is replaced with a new one from onCreateLoader, which has
		// no media guid until downloadImageFromServerCallback sets one.
		getSupportLoaderManager().restartLoader(DOWNLOAD_IMAGE_LOADER, null, this);
	}
	
	@Override
	public void onLoaderReset(Loader<DownloadImageResult> loader) {
		DRLog.i("CareApp", "ViewImageActivity onLoaderReset");
	}
}
