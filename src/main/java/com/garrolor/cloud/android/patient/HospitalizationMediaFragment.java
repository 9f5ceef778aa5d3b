/*
 * Lists the media items stored for the host activity's hospitalization and opens a tapped item in
 * ViewImageActivity. loadViewData gets the hospitalization from the
 * HospitalizationInformationActivity host, builds a HospitalizationMediaAdapter from the
 * DRBO_Media records for its id, and attaches it with a click listener. refresh repeats that on
 * the current view. The static fields let the static saveMedia path unpack stored zip data after a
 * delay and then refresh the most recently created fragment. Each card shows title, author and
 * date, type, and a status line taken from the download and upload flags.
 */
package com.garrolor.cloud.android.patient;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_Media;
import com.garrolor.cloud.android.business.dto.DRDTO_Hospitalization;
import com.garrolor.cloud.android.business.dto.DRDTO_Media;
import com.garrolor.cloud.android.business.util.TimeController;
import com.garrolor.cloud.android.common.BaseFragment;

import java.util.ArrayList;

public class HospitalizationMediaFragment extends BaseFragment {

    /**
     * Set in onCreateView, so it points at the most recently created instance until another one
     * replaces it.
     */
    private static HospitalizationMediaFragment _fragment = null;

    private HospitalizationMediaAdapter adapter = null;
    /**
     * Needs getView() to be non-null, which holds only after onCreateView. Rebuilds the adapter
     * from storage.
     */
    public void refresh() {
        View v = getView();
        loadViewData(v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _fragment = this;
        View v = inflater.inflate(R.layout.drc_fragment_hospitalization_media, container, false);
        loadViewData(v);
        return v;
    }

    private void viewMedia(DRDTO_Media media) {
        Intent i = ViewImageActivity.getIntentToViewActivity(getActivity(), media);
        getActivity().startActivity(i);
    }

    private static byte[] downloadedMedia = null;
    private static DRDTO_Media currentMedia = null;
    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one. saveMediaFinished then runs on that same thread 350 ms later.
     */
    private static void saveMedia() {
        //Finish on the handler's thread after a short delay.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                saveMediaFinished();
            }
        }, 350);
    }

    private static void saveMediaFinished() {
        // Needs both downloadedMedia and currentMedia to be set beforehand. It clears both
        // afterwards, then refreshes the fragment held in _fragment.
        DRBO_Media.unpackZipData(downloadedMedia, currentMedia.getClientGuid());
        currentMedia = null;
        downloadedMedia = null;

        _fragment.refresh();
    }

    private void loadViewData(View v) {

        ListView listView = (ListView) v.findViewById(R.id.drc_list_view);
        // Assumes the host is HospitalizationInformationActivity. Any other host makes the cast
        // throw ClassCastException.
        DRDTO_Hospitalization h = ((HospitalizationInformationActivity) getActivity()).getHospitalization();

        // A new adapter is built on each call, so the list reflects the media stored at that
        // moment.
        adapter = new HospitalizationMediaAdapter(h);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new SelectMediaListener());

    }

    private void downloadMedia(DRDTO_Media media) {
    }


    private class SelectMediaListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            // Negative positions are ignored so that adapter.getItem is not called with them.
            if(position < 0) {
                return;
            }

            DRDTO_Media m = (DRDTO_Media) adapter.getItem(position);
            viewMedia(m);
        }
    }

    public class HospitalizationMediaAdapter extends BaseAdapter {

        private ArrayList<DRDTO_Media> mediaItems = null;

        public HospitalizationMediaAdapter(DRDTO_Hospitalization hospitalization) {
            // A null result becomes an empty list, so getCount returns 0 instead of throwing.
            this.mediaItems = DRBO_Media.getAllForHospitalization(hospitalization.getHospitalizationId());
            if(this.mediaItems == null) {
                this.mediaItems = new ArrayList<DRDTO_Media>();
            }
        }

        @Override
        public int getCount() { return mediaItems.size(); }

        @Override
        public Object getItem(int position) {
            return mediaItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows report the media id, unlike HospitalizationAdapter, whose rows all report 0.
            return mediaItems.get(position).getMediaId();
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {

            //1. Create/Reuse View
            if(v == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                v = inflater.inflate(R.layout.drc_card_hospitalization_media, null);
            }

            // Media type 1 is labelled "Face Sheet" and every other value "Picture". The author
            // line reads "<physician> on <local date>".
            DRDTO_Media media = (DRDTO_Media) getItem(position);
            // Both branches set visibility, so a recycled card never keeps another item's title.
            if(media.getTitle() != null && media.getTitle().length() != 0) {
                ((TextView) v.findViewById(R.id.drc_hospitalization_media_description)).setText(media.getTitle());
                ((TextView) v.findViewById(R.id.drc_hospitalization_media_description)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) v.findViewById(R.id.drc_hospitalization_media_description)).setVisibility(View.GONE);
            }

            ((TextView) v.findViewById(R.id.drc_hospitalization_media_author)).setText(String.format("%s on %s", media.getPhysicianName(), TimeController.formatDateInLocal(media.getCreated())));

            //Add in the media type
            ((TextView) v.findViewById(R.id.drc_hospitalization_media_type)).setText((media.getMediaType() == 1 ? "Face Sheet" : "Picture"));

            //Add in the description.
            TextView downloadDescriptionAction = (TextView) v.findViewById(R.id.drc_hospitalization_media_download_action);
            // The status line is hidden for downloaded items whose upload did not fail. Downloaded
            // items whose upload failed show "Upload failed...". Items neither uploaded nor
            // needing upload show a waiting message. Otherwise the status line is hidden.
            if(media.isDownloaded() == true && media.isDidUploadFail() == false) {
                downloadDescriptionAction.setVisibility(View.GONE);
            } else if(media.isDownloaded() == true && media.isDidUploadFail() == true) {
                downloadDescriptionAction.setText("Upload failed...");
                downloadDescriptionAction.setVisibility(View.VISIBLE);
            } else if(media.isUploaded() == false && media.isNeedsUpload() == false) {
                downloadDescriptionAction.setText("Waiting for upload by other user");
                downloadDescriptionAction.setVisibility(View.VISIBLE);
            } else if(media.isDownloaded() == true) {
                throw new RuntimeException("Media description action empty...");
            } else {
                downloadDescriptionAction.setVisibility(View.GONE);
            }
            return v;
        }
    }
}
