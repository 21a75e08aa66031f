/*
 * Checks the plug-ins that hand data to other apps: Mailer, ScreenSharer and InvokeContact, called
 * through PluginBridgeTest's bridge helpers from a logged-in ApplicationActivity. Mail is not sent
 * directly. The plug-in starts a chooser for a SEND_MULTIPLE intent and answers the page only when
 * the test delivers the chooser's result back through onActivityResult with the same request code.
 * ScreenSharer can first route through AnnotationActivity, whose result is fed back the same way
 * before the mail chooser appears. The tests also cover a screenshot folder that cannot be created
 * and a login that follows a logout, where the mail must come from the newer activity.
 */
package com.welvatia.mobility.plugin;

import static com.welvatia.mobility.TestSupport.waitUntil;
import static com.welvatia.mobility.plugin.PluginBridgeTest.exec;
import static com.welvatia.mobility.plugin.PluginBridgeTest.result;
import static com.welvatia.mobility.plugin.PluginBridgeTest.sharedWebView;
import static com.welvatia.mobility.plugin.PluginBridgeTest.waitForResult;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welvatia.mobility.ApplicationActivity;
import com.welvatia.mobility.R;
import com.welvatia.mobility.login.LoginActivity;
import com.welvatia.mobility.login.LoginTestBase;
import com.welvatia.mobility.login.UsernameLoginFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Mailer, ScreenSharer and InvokeContact through the Cordova bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingPluginsTest extends LoginTestBase {

    /**
     * Unwraps the chooser and asserts it carries a SEND_MULTIPLE intent, the form every mail here
     * uses, even with a single attachment.
     */
    private static Intent mailIn(ShadowActivity.IntentForResult chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent mail = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        return mail;
    }

    private static ArrayList<Uri> attachments(Intent mail) {
        return mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void mailerOpensTheMailChooserAndAnswersWhenItReturns() throws Exception {
        ApplicationActivity activity = enterApplication("acme", "alice", "secret1");
        // An empty file is enough, since only its path becomes an attachment URI.
        File report = new File(activity.getFilesDir(), "report.csv");
        new FileOutputStream(report).close();
        String before = shadowOf(sharedWebView()).getLastLoadedUrl();

        exec("Mailer", "sendMail", "mail1", new JSONObject()
                .put("recipientAddresses", new JSONArray().put("ops@example.com"))
                .put("subject", "Report").put("message", "See attached").put("isHTML", false)
                .put("attachments", new JSONArray().put(new JSONObject().put("filePath", report.getPath()))));
        // The page URL is unchanged after the call, so sendMail gives no answer until the chooser
        // returns.
        assertEquals(before, shadowOf(sharedWebView()).getLastLoadedUrl());

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent mail = mailIn(chooser);
        assertArrayEquals(new String[]{"ops@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See attached", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("message/rfc822", mail.getType());
        // The attachment is the file: URI of the path given in filePath.
        assertEquals(Collections.singletonList(Uri.fromFile(report)), attachments(mail));

        // Delivering RESULT_OK with the chooser's own request code is what releases the OK answer
        // for mail1.
        activity.onActivityResult(chooser.requestCode, Activity.RESULT_OK, null);
        assertEquals(result("mail1", true, 1, "\"OK\"", false), waitForResult("mail1"));
    }

    @Test
    public void screenSharerMailsTheScreenWithOrWithoutAnnotation() throws Exception {
        ApplicationActivity activity = enterApplication("acme", "alice", "secret1");
        JSONObject mailConfig = new JSONObject().put("recipientAddresses", new JSONArray().put("help@example.com")).put("subject", "Screen");

        exec("ScreenSharer", "screenshotAndSend", "shot1", mailConfig);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The screenshot is written as a PNG into a folder named screenshots and can be decoded.
        // It is attached by file path.
        File screenshot = new File(attachments(mailIn(chooser)).get(0).getPath());
        assertEquals("screenshots", screenshot.getParentFile().getName());
        assertTrue(screenshot.getName().endsWith(".png"));
        assertNotNull(BitmapFactory.decodeFile(screenshot.getPath()));
        activity.onActivityResult(chooser.requestCode, Activity.RESULT_OK, null);
        assertEquals(result("shot1", true, 1, "\"OK\"", false), waitForResult("shot1"));

        exec("ScreenSharer", "screenshotAnnotateAndSend", "shot2", mailConfig);
        ShadowActivity.IntentForResult annotate = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AnnotationActivity.class.getName(), annotate.intent.getComponent().getClassName());
        assertEquals(ScreenSharer.ANNOTATION_ACTIVITY_CODE, annotate.requestCode);
        // The annotation activity is built from the exact intent ScreenSharer started, and its
        // email button is pressed. Its result code and intent are then handed back under the
        // request code ScreenSharer used.
        AnnotationActivity annotation = Robolectric.buildActivity(AnnotationActivity.class, annotate.intent).setup().get();
        annotation.findViewById(R.id.emailButton).performClick();
        activity.onActivityResult(annotate.requestCode, shadowOf(annotation).getResultCode(), shadowOf(annotation).getResultIntent());

        // Only after the annotated image returns does a mail chooser appear, and its attachment is
        // again a decodable image.
        ShadowActivity.IntentForResult annotatedChooser = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(BitmapFactory.decodeFile(attachments(mailIn(annotatedChooser)).get(0).getPath()));
        activity.onActivityResult(annotatedChooser.requestCode, Activity.RESULT_OK, null);
        assertEquals(result("shot2", true, 1, "\"OK\"", false), waitForResult("shot2"));
    }

    @Test
    public void screenSharerReportsAScreenshotItCannotWrite() throws Exception {
        enterApplication("acme", "alice", "secret1");
        // mkdirs fails when the folder already exists, hence the isDirectory alternative. A
        // regular file named screenshots then blocks that folder from being created.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertTrue(pictures.mkdirs() || pictures.isDirectory());
        new FileOutputStream(new File(pictures, "screenshots")).close();

        // With the folder blocked, the plug-in answers with failure status 9 and its "Failed to
        // write the screenshot" message, instead of opening a chooser.
        exec("ScreenSharer", "screenshotAndSend", "shot4", new JSONObject());
        assertEquals(result("shot4", false, 9, "\"Failed to write the screenshot\"", false), waitForResult("shot4"));
    }

    @Test
    public void screenSharerMailsFromTheActivityOfTheCurrentLogin() throws Exception {
        ApplicationActivity first = enterApplication("acme", "alice", "secret1");
        // Logs out through the logout control and its confirmation dialog, then logs back in with
        // a fresh login activity and a second ApplicationActivity.
        first.findViewById(R.id.logoutContainer).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        final LoginActivity login = startLogin();
        waitUntil("the username screen", () -> shown(login) instanceof UsernameLoginFragment);
        logIn((UsernameLoginFragment) shown(login), "alice", "secret1");
        waitForStartedActivity(login);
        ApplicationActivity second = startApplication();
        exec("ScreenSharer", "screenshotAndSend", "shot3", new JSONObject());

        // Skips any other activities started for a result until the chooser turns up. Finding the
        // chooser on the second activity proves the mail came from the current login's activity.
        ShadowActivity.IntentForResult chooser;
        do {
            chooser = shadowOf(second).getNextStartedActivityForResult();
        } while (!Intent.ACTION_CHOOSER.equals(chooser.intent.getAction()));
        second.onActivityResult(chooser.requestCode, Activity.RESULT_OK, null);
        assertEquals(result("shot3", true, 1, "\"OK\"", false), waitForResult("shot3"));
    }

    @Test
    public void invokeContactOffersAButtonPerContactThatAnAppCanHandle() throws Exception {
        ApplicationActivity activity = enterApplication("acme", "alice", "secret1");
        // Registers one app for the sms: URI of the contact's number. The tel number gets no
        // handler, so its button is expected to be disabled.
        ResolveInfo messaging = new ResolveInfo();
        messaging.activityInfo = new ActivityInfo();
        messaging.activityInfo.packageName = "com.example.sms";
        messaging.activityInfo.name = "Compose";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:5550100")), messaging);
        // The email entry is an empty string, so no mail button is created. Each button's text is
        // its label followed by a space and the value.
        JSONObject contact = new JSONObject().put("sms", "5550100").put("tel", "5550199").put("email", "")
                .put("smsButtonText", "Text").put("telButtonText", "Call").put("mailtoButtonText", "Mail")
                .put("errorMessage", "Contact not supported");

        // promptForContact answers OK as soon as the dialog is shown, not when a button is
        // pressed.
        exec("InvokeContact", "promptForContact", "contact1", contact);
        assertEquals(result("contact1", true, 1, "\"OK\"", false), waitForResult("contact1"));
        LinearLayout buttons = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Two buttons result, one for sms and one for tel. Only the sms button is enabled, and
        // clicking it starts a VIEW intent for its URI.
        assertEquals(2, buttons.getChildCount());
        Button sms = (Button) buttons.getChildAt(0);
        Button tel = (Button) buttons.getChildAt(1);
        assertEquals("Text 5550100", sms.getText().toString());
        assertEquals("Call 5550199", tel.getText().toString());
        assertTrue(sms.isEnabled());
        assertFalse(tel.isEnabled());
        sms.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("sms:5550100", started.getDataString());

        // dial answers at once with failure status 9 and the contact's own errorMessage text,
        // since no app was registered for the tel URI.
        assertEquals(result("contact2", false, 9, "\"Contact not supported\"", false), exec("InvokeContact", "dial", "contact2", contact));
    }
}
