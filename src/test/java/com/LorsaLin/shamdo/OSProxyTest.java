/*
 * Checks OSProxy's calls to the platform, each after a full app start. They cover the feedback
 * panel's text, focus and keyboard, and its send and cancel results through CallProxy, including
 * reuse of the field and a panel in a recreated activity. They also cover the share chooser and
 * the analytics event from its callback, opening the store page with a fallback when nothing
 * handles it, toast lengths and moving the task back. Results are read from Robolectric's shadows
 * and the log tags that the libraries write to.
 */
package com.LorsaLin.shamdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class OSProxyTest extends AppHost
{
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=com.LorsaLin.shamdo";

    @Test
    public void feedbackPanelSendsCancelsAndConsumesTheRest()
    {
        MainActivity activity = start();
        List<String> results = new ArrayList<>();
        // Each result is stored as send: or cancel: plus its text, so order and text are checked
        // together at the end.
        CallProxy.setListener((sent, message) -> results.add((sent ? "send:" : "cancel:") + message));
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        OSProxy.showFeedbackPanel("Lovely");
        FeedbackEditText field = activity.findViewById(R.id.feedback_panel_view_edit_text);
        // The host's part: Robolectric keeps the activity's current focus only where it is told.
        shadowOf(activity).setCurrentFocus(field);
        // The field's parent is the panel, whose visibility shows whether it is open.
        View panel = (View) field.getParent();
        assertEquals("Lovely", field.getText().toString());
        assertTrue(field.isFocused());
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // Neither Done nor a plain Enter is a send, so the panel must stay visible after both.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Only the Send action closes the panel, hides the keyboard and reports the text.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // A second show reuses the same field, now with the empty text it was given.
        OSProxy.showFeedbackPanel("");
        assertSame(field, activity.findViewById(R.id.feedback_panel_view_edit_text));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Back on key-up reaches the listener through FeedbackEditText.onKeyPreIme, which cancels
        // with the field's current text, here empty.
        field.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals(List.of("send:Lovely", "cancel:"), results);

        // After a rotation the panel is shown in the new activity.
        MainActivity recreated = m_activity.recreate().get();
        // The lookup goes to the recreated activity, so the panel must be built in the new view
        // tree.
        OSProxy.showFeedbackPanel("Again");
        FeedbackEditText newField = recreated.findViewById(R.id.feedback_panel_view_edit_text);
        assertEquals("Again", newField.getText().toString());
        assertTrue(newField.isShown());
    }

    @Test
    public void shareLinkOffersTheStoreUrlAndLogsTheChosenApp() throws Exception
    {
        MainActivity activity = start();
        OSProxy.shareAppLink();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(STORE_URL, share.getStringExtra(Intent.EXTRA_TEXT));

        // FLAG_NO_CREATE returns the callback that shareAppLink already registered under request
        // code 123, or null if there is none, in which case send fails.
        PendingIntent callback = PendingIntent.getBroadcast(activity, 123,
                new Intent(activity, ShareLinkBroadcastReceiver.class), PendingIntent.FLAG_NO_CREATE);
        // A callback with no chosen component must log no analytics event.
        callback.send(activity, 0, new Intent());
        idle();
        assertEquals(List.of(), logs("FirebaseAnalytics"));
        callback.send(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.example.chat", "com.example.chat.Share")));
        idle();
        // With a component, only its package name goes into the share event's parameter.
        assertEquals(List.of("share share_link_app_package=com.example.chat"), logs("FirebaseAnalytics"));
    }

    @Test
    public void storePageOpensOrReportsThatNothingHandlesIt()
    {
        MainActivity activity = start();
        assertTrue(OSProxy.showApplicationPage());
        assertEquals("market://details?id=com.LorsaLin.shamdo", shadowOf(activity).getNextStartedActivity().getDataString());

        // With activity checking on, startActivity throws when nothing resolves the intent, so the
        // call must return false and write one crash-log line.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(OSProxy.showApplicationPage());
        assertEquals(1, logs("FirebaseCrashlytics").stream().filter(m -> m.contains("showApplicationPage")).count());
    }

    @Test
    public void toastShowsTheTextForTheAskedLength()
    {
        start();
        OSProxy.showToastMessage("Saved", true);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // true selects the long duration and false the short one.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        OSProxy.showToastMessage("Done", false);
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void moveToBackgroundMovesTheTaskBack()
    {
        MainActivity activity = start();
        OSProxy.moveActivityToBackground();
        // Under Robolectric the move shows only as the shadow's flag.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
