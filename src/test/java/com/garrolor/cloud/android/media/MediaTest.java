/*
 * Covers photos attached to a hospitalization. A photo is taken with the app's camera screen,
 * titled, listed and viewed, and it is uploaded after a sync. A failed upload is retried from
 * Pending Uploads, and a photo uploaded by another group member is downloaded.
 * CameraTakingTestPicture stands in for the platform camera: its shutter hands the app the JPEG
 * held in its static picture field, and it can be made to fail on open. takePhoto runs the whole
 * capture path and reads the stored media back by the screen's last media guid.
 */
package com.garrolor.cloud.android.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Parcel;
import android.view.SurfaceHolder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.CloudFeaturesTestBase;
import com.garrolor.cloud.android.business.bo.DRBO_Hospitalizations;
import com.garrolor.cloud.android.business.bo.DRBO_Media;
import com.garrolor.cloud.android.business.bo.DRBO_Sync;
import com.garrolor.cloud.android.business.dto.DRDTO_Media;
import com.garrolor.cloud.android.business.util.FileUtil;
import com.garrolor.cloud.android.core.camera.Preview;
import com.garrolor.cloud.android.core.camera.V2CameraActivity;
import com.garrolor.cloud.android.patient.HospitalizationInformationActivity;
import com.garrolor.cloud.android.patient.ViewImageActivity;
import com.garrolor.cloud.android.settings.PendingUploadsActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;

/**
 * Registers the camera shadow for every test in this class, so Camera.open and takePicture go
 * through it.
 */
@Config(shadows = MediaTest.CameraTakingTestPicture.class)
public class MediaTest extends CloudFeaturesTestBase {

    /** The device's camera: takes the picture the test holds up to it. */
    @Implements(Camera.class)
    public static class CameraTakingTestPicture extends ShadowCamera {
        /**
         * Bytes handed to the app's JPEG callback; each test sets them before the shutter is
         * pressed.
         */
        static byte[] picture;
        /**
         * When set, open throws, so the app's open-failure path runs; it is static and outlives a
         * test, so it is reset in finally.
         */
        static boolean broken;
        /**
         * The real Camera is passed back to the callback as the camera that took the picture.
         */
        @RealObject
        private Camera camera;

        @Implementation
        protected static Camera open() {
            if (broken) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            // Otherwise Robolectric's own shadow provides the camera.
            return ShadowCamera.open();
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The shutter and raw callbacks are ignored, and the JPEG callback gets the test's
            // bytes synchronously.
            jpeg.onPictureTaken(picture, camera);
        }
    }

    private static byte[] jpeg(int color) {
        // An 8x8 bitmap in a single colour, compressed at quality 90; each test uses its own
        // colour, so uploads can be told apart.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Media tab, "Add", camera permission and picture type: the camera, its preview's surface made and sized. */
    private V2CameraActivity openCamera(HospitalizationInformationActivity screen) {
        // The device reports a camera, so the Add action can offer it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        screen.getSupportActionBar().setSelectedNavigationItem(2);
        idle();
        choose(screen, "Add");
        // The app must have asked for the camera permission; Robolectric does not answer such a
        // request, so it is granted and the result delivered by hand.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // The picture-type dialog is answered with its negative button before the camera screen
        // starts.
        dialog(screen, "picture-type-fragment").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        V2CameraActivity camera = nextOf(screen, V2CameraActivity.class);
        Preview preview = preview(camera);
        // The fake surface holder never calls its callbacks, so creation and an 480x800 size are
        // sent by hand; this is what opens the camera and sizes the preview.
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(preview.getHolder());
            c.surfaceChanged(preview.getHolder(), 0, 480, 800);
        }
        return camera;
    }

    private static Preview preview(V2CameraActivity camera) {
        // The Preview is the first child of the camera_preview container.
        return (Preview) ((android.view.ViewGroup) camera.findViewById(R.id.camera_preview)).getChildAt(0);
    }

    /** The camera, a tap on its preview, the shutter, then the title. */
    private DRDTO_Media takePhoto(HospitalizationInformationActivity screen, byte[] picture, String title) {
        CameraTakingTestPicture.picture = picture;
        V2CameraActivity camera = openCamera(screen);
        // A tap on the lower right focuses there, in the sensor's -1000..1000 (turned 90 degrees).
        Preview preview = preview(camera);
        // Touches the last pixel in the preview's lower right corner.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, preview.getWidth() - 1, preview.getHeight() - 1, 0));
        Rect focus = preview.getCamera().getParameters().getFocusAreas().get(0).rect;
        // The area is clamped to the sensor's edge, so its outer sides sit on 1000 and -1000 while
        // the rest stays inside.
        assertTrue(focus.toShortString(), focus.right == 1000 && focus.top == -1000 && focus.left > 0 && focus.bottom < 0);
        click(camera, R.id.shutter_button);
        click(camera, R.id.use_button);
        assertTrue(camera.isFinishing());
        // The camera's result is handed back to the screen with the recorded request and the
        // camera's result code, without any data.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                shadowOf(camera).getResultCode(), null);
        // Leaves time for the work the screen starts after the result, before the notes dialog is
        // read.
        later(800);
        AlertDialog note = dialog(screen, "media-notes-fragment");
        ((EditText) note.findViewById(2109465)).setText(title);
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The stored media is read back through the guid the screen created last.
        return DRBO_Media.getByGuid(screen.getLastMediaGuid());
    }

    private static String listed(Activity screen) {
        ListView list = screen.findViewById(R.id.drc_list_view);
        StringBuilder titles = new StringBuilder();
        // Each row is built through the adapter, and the titles are joined in list order, each one
        // followed by '|'.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.append(((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.drc_hospitalization_media_description)).getText()).append('|');
        }
        return titles.toString();
    }

    @Test
    public void photoTakenTitledListedAndViewed() throws Exception {
        Activity main = paidSignedIn("ann@example.com");
        firstSyncDone();
        choose(main, "Media Sync Options");
        AlertDialog wifiOnly = dialog((FragmentActivity) main, "fragment_media_sync");
        // Entry 0 of the media sync options is chosen; with it, the Wi-Fi upload notice appears
        // after the photo.
        wifiOnly.getListView().performItemClick(null, 0, 0);
        wifiOnly.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HospitalizationInformationActivity screen = newHospitalization("Doe");
        // Arrays.copyOf pads the small JPEG with zero bytes up to 1 << 20 = 1,048,576 bytes, so
        // the file and saved-state checks use a large picture.
        byte[] picture = Arrays.copyOf(jpeg(0xff336699), 1 << 20); // a photo of a megabyte
        DRDTO_Media media = takePhoto(screen, picture, "Wound, day 1");

        assertEquals("Wound, day 1", media.getTitle());
        assertEquals(2, media.getMediaType());
        // The stored file holds exactly the bytes the camera handed over, padding included.
        assertArrayEquals(picture, FileUtil.getStandardPictureData(media.getClientGuid()));
        assertTrue(media.isNeedsUpload());
        assertTrue("Wi-Fi upload notice", dialog(screen, "fragment_edit_name").isShowing());
        assertEquals("Wound, day 1|", listed(screen));

        tap(screen.findViewById(R.id.drc_list_view), 0);
        ViewImageActivity view = nextOf(screen, ViewImageActivity.class);
        // The viewer decodes in the background, so the test waits before checking that the image
        // is set.
        later(1000);
        assertNotNull(((ImageView) view.findViewById(R.id.drc_image_view_image)).getDrawable());
        ActivityController<ViewImageActivity> rotated = Robolectric.buildActivity(ViewImageActivity.class, view.getIntent()).setup();
        later(400);
        rotated.recreate(); // while decrypting
        later(1000);
        assertNotNull(((ImageView) rotated.get().findViewById(R.id.drc_image_view_image)).getDrawable());
        Bundle state = new Bundle();
        rotated.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Once parcelled, the saved state must stay under 100,000 bytes, which keeps the megabyte
        // of picture data out of it.
        assertTrue("saved state of " + parcel.dataSize() + " bytes", parcel.dataSize() < 100_000);
        parcel.recycle();
    }

    @Test
    public void cameraThatFailsToOpenLeavesItsScreenStanding() throws Exception {
        paidSignedIn("ann@example.com");
        firstSyncDone();
        CameraTakingTestPicture.broken = true;
        try {
            V2CameraActivity camera = openCamera(newHospitalization("Doe"));
            // Pressing the shutter with no open camera must not bring the screen down, and
            // destroying the surface leaves the preview without a camera.
            click(camera, R.id.shutter_button);
            Preview preview = preview(camera);
            for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
                c.surfaceDestroyed(preview.getHolder());
            }
            assertNull(preview.getCamera());
        } finally {
            CameraTakingTestPicture.broken = false;
        }
    }

    @Test
    public void photoUploadedAfterSyncAndMarked() throws Exception {
        Activity main = paidSignedIn("ann@example.com");
        firstSyncDone();
        byte[] picture = jpeg(0xff00aa00);
        DRDTO_Media media = takePhoto(newHospitalization("Doe"), picture, "Facesheet");
        String group = server.groupGuid("ann@example.com");
        // Before the bytes reach the server, the sync data must send the media record as not yet
        // uploaded.
        JSONArray toSend = DRBO_Sync.getSyncData();
        for (int i = 0; i < toSend.length(); i++) {
            if ("media".equals(toSend.getJSONObject(i).getString("type"))) {
                assertFalse("sent as uploaded before its upload", toSend.getJSONObject(i).getBoolean("uploaded"));
            }
        }

        // Checking pending uploads before the server has the media record must not count an upload
        // try.
        DRBO_Media.checkPendingUploads();
        later(500);
        assertEquals("a picture the server has no record of is not tried", 0,
                DRBO_Media.getByGuid(media.getClientGuid()).getUploadTries());
        choose(main, "Sync Now");
        // Sync Now sends the record and then the upload, so the test waits until the media is
        // flagged as uploaded.
        waitFor("upload", () -> DRBO_Media.getByGuid(media.getClientGuid()).isUploaded());

        assertArrayEquals(picture, server.mediaBytes(group, media.getClientGuid()));
        assertTrue(server.records(group, "media").get(0).getBoolean("uploaded"));
        DRDTO_Media marked = DRBO_Media.getByGuid(media.getClientGuid());
        assertFalse(marked.isNeedsUpload());
        // After the upload both flags are cleared, so neither another upload nor another sync of
        // the record is pending.
        assertFalse(marked.isNeedsSync());
    }

    @Test
    public void failedUploadNotRetriedUntilTappedInPendingUploads() throws Exception {
        Activity main = paidSignedIn("ann@example.com");
        firstSyncDone();
        byte[] picture = jpeg(0xffaa0000);
        String guid = takePhoto(newHospitalization("Doe"), picture, "Chart").getClientGuid();
        File file = new File(FileUtil.getImageFilePath(FileUtil.getStandardImageName(guid)));
        File away = new File(file.getPath() + ".away");
        // Moving the image file away makes the upload fail while the media record stays in place.
        assertTrue(file.renameTo(away));

        choose(main, "Sync Now");
        waitFor("failed upload", () -> DRBO_Media.getByGuid(guid).getUploadTries() == 1);
        assertTrue("shown as failed", DRBO_Media.getByGuid(guid).isDidUploadFail());
        // The last sync date tells when the second sync has ended, and later(500) leaves time for
        // any upload it might start.
        Date firstSync = DRBO_Sync.getLastSyncDate();
        choose(main, "Sync Now");
        waitFor("second sync", () -> !firstSync.equals(DRBO_Sync.getLastSyncDate()));
        later(500);
        assertEquals("a failed upload is not tried again by itself", 1, DRBO_Media.getByGuid(guid).getUploadTries());

        // The file is put back before the retry, so the retry can succeed.
        assertTrue(away.renameTo(file));
        choose(main, "Pending Uploads");
        PendingUploadsActivity pending = nextOf(main, PendingUploadsActivity.class);
        ListView rows = pending.findViewById(R.id.drc_pending_uploads);
        assertEquals("Upload failed... Tap to retry", ((TextView) rows.getAdapter().getView(0, null, rows)
                .findViewById(R.id.drc_hospitalization_media_download_action)).getText().toString());
        // Tapping the failed row retries the upload; once it succeeds, the empty-list view is
        // shown.
        tap(rows, 0);
        waitFor("retried upload", () -> DRBO_Media.getByGuid(guid).isUploaded());
        later(500);
        assertArrayEquals(picture, server.mediaBytes(server.groupGuid("ann@example.com"), guid));
        assertEquals(View.VISIBLE, pending.findViewById(R.id.drc_no_uploads).getVisibility());
    }

    @Test
    public void anotherMembersPhotoDownloadedAndShown() throws Exception {
        // The server is set up directly: an owner with a group, an approved member, and a payment
        // for the member lasting 30 days.
        serverAccountWithGroup("ann@example.com", "secret1", "Ward 4");
        memberOfGroupOf("bea@example.com", "ann@example.com");
        server.setPaid("bea@example.com", "monthly", System.currentTimeMillis() + 30 * DAY);
        byte[] picture = jpeg(0xff0000aa);
        JSONObject ann = new JSONObject().put("username", "ann@example.com").put("password", "secret1");
        JSONArray records = new JSONArray()
                .put(new JSONObject().put("type", "patient").put("clientGuid", "p-1").put("firstName", "Pat").put("lastName", "Roe"))
                .put(new JSONObject().put("type", "hospitalization").put("clientGuid", "h-1").put("patientClientGuid", "p-1")
                        .put("hospitalizationDate", System.currentTimeMillis() / 1000))
                .put(new JSONObject().put("type", "media").put("clientGuid", "m-1").put("hospitalizationGuid", "h-1")
                        .put("title", "X-ray").put("mediaType", 2).put("extension", "jpg")
                        .put("physicianGuid", server.accountGuid("ann@example.com")).put("created", System.currentTimeMillis() / 1000));
        // The owner's device syncs up the patient, the stay and the media record as a fresh
        // install, with timestamps in seconds.
        post("sync.ashx", new JSONObject().put("action", "login").put("userInfo", ann).put("freshInstall", true).put("data", records));
        uploadAs(ann, "m-1", picture);

        logInAndSetPin("bea@example.com", "secret1", "1234");
        firstSyncDone();
        // Broken zip bytes for the media must leave it not downloaded, so that viewing fetches it
        // again.
        DRBO_Media.unpackZipData(new byte[] {1, 2, 3}, "m-1");
        assertFalse("a broken download is fetched again", DRBO_Media.getByGuid("m-1").isDownloaded());
        // The stay is opened by the local id looked up from its guid.
        HospitalizationInformationActivity screen = launch(HospitalizationInformationActivity.class,
                HospitalizationInformationActivity.getIntentToViewActivity(RuntimeEnvironment.getApplication(),
                        DRBO_Hospitalizations.getHospitalizationId("h-1"), true)).get();
        screen.getSupportActionBar().setSelectedNavigationItem(2);
        idle();
        assertEquals("X-ray|", listed(screen));
        tap(screen.findViewById(R.id.drc_list_view), 0);
        ViewImageActivity view = nextOf(screen, ViewImageActivity.class);
        later(400);
        // Opening the viewer starts the download; once it is flagged as downloaded, idling lets
        // the image be set.
        waitFor("download", () -> DRBO_Media.getByGuid("m-1").isDownloaded());
        idle();
        assertNotNull(((ImageView) view.findViewById(R.id.drc_image_view_image)).getDrawable());
        assertArrayEquals(picture, FileUtil.getStandardPictureData("m-1"));
    }

    /** A second account that joined the first one's group and was approved. */
    private void memberOfGroupOf(String email, String adminEmail) throws Exception {
        JSONObject user = new JSONObject().put("firstName", "Bea").put("lastName", "Second")
                .put("username", email).put("password", "secret1");
        post("register.ashx", new JSONObject().put("action", "register").put("userInfo", user));
        server.verifyAccount(email);
        // Joining sends only the credentials, not the full profile used for registration.
        post("register.ashx", new JSONObject().put("action", "joinGroup")
                .put("userInfo", new JSONObject().put("username", email).put("password", "secret1"))
                .put("groupData", new JSONObject().put("groupId", server.groupGuid(adminEmail))));
        server.approveMembership(email);
    }

    /** up2.ashx as another member's device sends it: the picture as body, the request in the json header. */
    private void uploadAs(JSONObject userInfo, String mediaGuid, byte[] picture) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/up2.ashx").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The request goes in the json header and the picture is the raw body, the same way a
        // member's device sends up2.ashx.
        c.setRequestProperty("json", new JSONObject().put("action", "upload").put("userInfo", userInfo).put("file", mediaGuid).toString());
        try (OutputStream out = c.getOutputStream()) {
            out.write(picture);
        }
        assertEquals(200, c.getResponseCode());
        // Reading and closing the response stream finishes the exchange with the test server.
        c.getInputStream().close();
    }
}
