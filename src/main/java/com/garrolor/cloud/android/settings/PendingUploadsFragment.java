/*
 * Shows the media that DRBO_Media.getAllNeedingUpload returns, with a status line per row, and
 * lets a tap queue a retry. loadData rebuilds the list with a new PendingUploadsAdapter on every
 * call and switches between the empty message and the list container. It runs when the view is
 * created, when upload-started or upload-finished messages arrive through Otto, and after every
 * row tap; the last three cases post it to the main thread. The row labels in getView and the
 * retry rules in the click listener test the same status flags.
 */
package com.garrolor.cloud.android.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.backgroundservices.UploadService;
import com.garrolor.cloud.android.business.bo.DRBO_Media;
import com.garrolor.cloud.android.business.dto.DRDTO_Media;
import com.garrolor.cloud.android.business.dto.DRDTO_RefData;
import com.garrolor.cloud.android.business.otto.UploadFinishedMessage;
import com.garrolor.cloud.android.business.otto.UploadStartedMessage;
import com.garrolor.cloud.android.business.util.DRLog;
import com.garrolor.cloud.android.business.util.TimeController;
import com.garrolor.cloud.android.common.BaseFragment;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class PendingUploadsFragment extends BaseFragment {
	/**
	 * Replaced on every loadData; the click listener reads items from whichever adapter was set
	 * last.
	 */
	private PendingUploadsAdapter adapter = null;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The fragment instance is kept across configuration changes, so fields such as adapter
		// keep their values.
		setRetainInstance(true);
		View v = inflater.inflate(R.layout.drc4_fragment_pending_uploads_list_layout, container, false);

		loadData(v);
		
		return v;
	}

	/**
	 * The reload is posted to the main looper because it touches views.
	 */
	@Subscribe
	public void handleUploadFinished(final UploadFinishedMessage message) {
		DRLog.i("Dr. Rounds", "Reloading Pending Uploads...");
		// getView() is read inside the posted task, so it uses the fragment's view as it is when
		// the task runs, not when the message arrived.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				loadData(getView());
			}
		});
	}
	
	@Subscribe
	public void handleUploadStarted(final UploadStartedMessage message) {
		DRLog.i("Dr. Rounds", "Reloading Pending Uploads...");
		// Same reload as for a finished upload, so a row can switch to "Uploading..." once
		// UploadService reports the item as uploading.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				loadData(getView());
			}
		});
	}
	
	/**
	 * Reads the pending list again on each call. With zero items the list container is hidden and
	 * the message shown; otherwise the reverse, and a new adapter and click listener are set.
	 */
	public void loadData(View v) {

		ArrayList<DRDTO_Media> pendingMedia = DRBO_Media.getAllNeedingUpload();

		if (pendingMedia.size() == 0) {
			v.findViewById(R.id.drc_no_uploads).setVisibility(View.VISIBLE);
			v.findViewById(R.id.drc_main_container).setVisibility(View.GONE);

			((TextView) v.findViewById(R.id.drc_no_uploads))
					.setText("There are no pending uploads");
		} else {
			v.findViewById(R.id.drc_no_uploads).setVisibility(View.GONE);
			v.findViewById(R.id.drc_main_container).setVisibility(View.VISIBLE);

			ListView lv = v.findViewById(R.id.drc_pending_uploads);

			// A new adapter per load, not setItems on the old one, so the adapter field always
			// matches the list just shown.
			adapter = new PendingUploadsAdapter(pendingMedia);
			lv.setAdapter(adapter);

			lv.setOnItemClickListener(new SelectMediaListener());
		}
	}

	private class SelectMediaListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position < 0) return; // Must have tapped on a decorator row

			// Reads from the adapter field, which holds the list set by the latest loadData.
			DRDTO_Media item = (DRDTO_Media) adapter.getItem(position);
			
			if (UploadService.isUploading(item)) {
				// DO NOT single upload if we are currently uploading
				return;
			}
			
			// Retries in the same two states that getView labels "Tap to retry": the failed flag
			// is set, or the item is not uploaded and has at least one try. "Waiting to upload"
			// and "Tap to download..." rows trigger no call here.
			if (item.isDidUploadFail()) {
				// must have failed, so let's try again...
				DRBO_Media.retryUpload(item.getClientGuid());
			} else if (!item.isUploaded() && item.getUploadTries() > 0) {
				// not uploaded yet but already tried, so re-try
				DRBO_Media.retryUpload(item.getClientGuid());
			}
			
			// The list is reloaded after every tap, retry or not, so the labels show what
			// retryUpload changed.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					loadData(PendingUploadsFragment.this.getView());
				}
			});
		}
	}

	public class PendingUploadsAdapter extends BaseAdapter {

		/**
		 * The constructor stores the given list without copying it; setItems clears and refills
		 * that same list object.
		 */
		private ArrayList<DRDTO_Media> items = null;

		public PendingUploadsAdapter(ArrayList<DRDTO_Media> items) {
			this.items = items;
		}

		public void setItems(ArrayList<DRDTO_Media> items) {
			this.items.clear();
			this.items.addAll(items);
		}

		public void removeItem(DRDTO_RefData item) {
			this.items.remove(item);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids come from the media id, not from the position.
			return items.get(position).getMediaId();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View v = view;
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			// Rows are recycled: an existing view is reused and every field below is set again,
			// which is why both visibilities are reset.
			if (v == null) {
				v = inflater.inflate(R.layout.drc4_view_pending_upload, null);
			}

			DRDTO_Media item = (DRDTO_Media) getItem(position);

			// A null title and an empty title both hide the description line.
			if (item.getTitle() == null || item.getTitle().length() == 0) {
				((TextView) v.findViewById(R.id.drc_hospitalization_media_description))
						.setVisibility(View.GONE);
			} else {
				((TextView) v.findViewById(R.id.drc_hospitalization_media_description))
						.setText(item.getTitle());
				// a recycled row may have been hidden before
				((TextView) v.findViewById(R.id.drc_hospitalization_media_description))
						.setVisibility(View.VISIBLE);
			}

			((TextView) v.findViewById(R.id.drc_hospitalization_media_author)).setText(String.format(
					"%s on %s", item.getPhysicianName(), TimeController.formatDateInLocal(item
							.getCreated())));
			((TextView) v.findViewById(R.id.drc_hospitalization_media_type)).setText(item.getMediaType() == 1 ? "Face Sheet" : "Picture");
			
			TextView actionItem = v.findViewById(R.id.drc_hospitalization_media_download_action);
			// a recycled row may have been hidden before
			actionItem.setVisibility(View.VISIBLE);
			// Order matters: an active upload wins over every stored flag, and a downloaded,
			// uploaded, not-failed item hides the action. For example not uploaded, not failed and
			// 0 tries gives "Waiting to upload", while the same item with 2 tries gives the retry
			// text.
			if (UploadService.isUploading(item)) {
				actionItem.setText("Uploading...");
			} else if (item.isDownloaded() && !item.isDidUploadFail() && item.isUploaded()) {
				actionItem.setVisibility(View.GONE);
			} else if (item.isDidUploadFail()) {
				actionItem.setText("Upload failed... Tap to retry");
			} else if (!item.isUploaded() && item.getUploadTries() > 0) {
				actionItem.setText("Upload failed... Tap to retry");
			} else if (!item.isUploaded() && item.getUploadTries() == 0) {
				actionItem.setText("Waiting to upload");
			} else if (!item.isDownloaded()) {
				actionItem.setText("Tap to download...");
			} else {
				throw new RuntimeException("Media description action empty...");
			}

			return v;
		}
	}
}
