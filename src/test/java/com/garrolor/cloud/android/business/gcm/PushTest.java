/*
 * Checks push messaging under Robolectric. At startup the app registers for push, and the
 * registration id it stores is then added to every web-service request under the "apns" key. A
 * broadcast push intent is handed on to GCMIntentService, which posts a notification that carries
 * the message's alert text. Robolectric only records started services, so the second test builds
 * and starts the service itself.
 */
package com.garrolor.cloud.android.business.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garrolor.cloud.android.CloudFeaturesTestBase;
import com.garrolor.cloud.android.business.webservices.BaseWebService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends CloudFeaturesTestBase {

    @Test
    public void registeredAtStartAndSentWithEveryRequest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registration runs in the background, so the test polls until the stored id is no longer
        // empty.
        waitFor("registration", () -> !GcmRegisterTask.getStaticRegistrationId(app).isEmpty());
        String id = GcmRegisterTask.getStaticRegistrationId(app);

        assertTrue(id.startsWith("push-"));
        // The standard request dictionary built for any action carries the same id under "apns".
        assertEquals(id, new BaseWebService().getStandardRequestDictionary("ping").getString("apns"));
    }

    @Test
    public void pushMessageBecomesNotification() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("alert", "Roe, Pat: sign-off requested"));
        idle();
        // The receiver only starts the service; the recorded start says which service it handed
        // the intent to.
        Intent handed = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), handed.getComponent().getClassName());
        Robolectric.buildService(GCMIntentService.class, handed).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service may post its notification later, so the test waits until exactly one is
        // posted.
        waitFor("notification", () -> shadowOf(notifications).size() == 1);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Roe, Pat: sign-off requested", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
