/*
 * Static helpers that run OS-level actions against the current MainActivity instance: sharing the
 * app's store link or opening its store page, sending the task to the background, showing toasts,
 * and a feedback text panel. View work is posted with runOnUiThread, and the Runnables check
 * MainActivity.getInstance() again because the activity can be gone by the time they run. The
 * feedback panel lives in two static fields: showFeedbackPanel creates it through
 * createFeedbackPanel, and FeedbackEditorActionListener hides it and passes the typed text to
 * CallProxy as a send or a cancel notification.
 */
package com.LorsaLin.shamdo;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class OSProxy {

    private static RelativeLayout m_feedbackView = null;
    private static FeedbackEditText m_feedbackEditText = null;

    public static void shareAppLink() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // The store link is built from the running package name, so it matches whatever id the app
        // is installed under.
        String appURL = "https://play.google.com/store/apps/details?id=" + MainActivity.getInstance().getPackageName();
        shareIntent.putExtra(Intent.EXTRA_TEXT, appURL);

        try {
            Intent chooser;
            // The three-argument createChooser exists from API 22 and reports the picked target to
            // ShareLinkBroadcastReceiver through the IntentSender; older versions get a plain
            // chooser with no report.
            if (Build.VERSION.SDK_INT >= 22) {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.getInstance(), ACTIVITY_REQUEST_CODE_SHARE_LINK,
                        new Intent(MainActivity.getInstance(), ShareLinkBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

                chooser = Intent.createChooser(shareIntent, null, pendingIntent.getIntentSender());
            } else {
                chooser = Intent.createChooser(shareIntent, null);
            }
            MainActivity.getInstance().startActivity(chooser);
        } catch (ActivityNotFoundException ex) {
            // A failure is only logged, so the caller gets no result here, unlike
            // showApplicationPage.
            FirebaseProxy.logMessage("OSProxy.shareAppLink ActivityNotFoundException = " + ex.getMessage());
            FirebaseProxy.logException(ex);
        }
    }

    /**
     * Request code of the chooser's PendingIntent; with FLAG_UPDATE_CURRENT, repeated shares reuse
     * the same PendingIntent.
     */
    private final static int ACTIVITY_REQUEST_CODE_SHARE_LINK = 123;

    /**
     * Returns false only when no app handles the market: link, so the caller can tell the page was
     * not opened.
     */
    public static boolean showApplicationPage() {
        try {
            MainActivity.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MainActivity.getInstance().getPackageName())));
        } catch (ActivityNotFoundException ex) {
            FirebaseProxy.logMessage("MyActivity showApplicationPage ActivityNotFoundException = " + ex.getMessage());
            FirebaseProxy.logException(ex);
            return false;
        }
        return true;
    }

    public static void startInappReviewFlow() {
        // Not implemented.
    }

    public static void moveActivityToBackground() {
        MainActivity.logMessage("OSProxy.moveActivityToBackground");
        if (MainActivity.getInstance() == null) {
            return;
        }
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the Runnable because the activity may have been destroyed
                // before the UI thread runs it.
                if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().moveTaskToBack(true);
                }
            }
        });
    }

    /**
     * The panel is inflated lazily on first use and then kept while the activity lives; later
     * calls only refill the text and show it again.
     */
    public static void showFeedbackPanel(final String feedbackMessage) {
        if (MainActivity.getInstance() == null) {
            return;
        }
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.getInstance() == null) {
                    return;
                }

                // A panel made for an earlier activity, such as one before a rotation, is made
                // again in the current one.
                if (m_feedbackView == null || m_feedbackView.getContext() != MainActivity.getInstance()) {
                    createFeedbackPanel();
                }
                // createFeedbackPanel leaves the field null when no activity exists, so there is
                // nothing to show.
                if (m_feedbackView == null) {
                    return;
                }
                // The text is replaced on every call, so an earlier message that was never sent is
                // overwritten.
                m_feedbackEditText.setText(feedbackMessage);
                m_feedbackView.setVisibility(View.VISIBLE);
                m_feedbackEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager)MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(m_feedbackEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    private static void createFeedbackPanel() {
        if (MainActivity.getInstance() == null) {
            return;
        }
        // The panel is added to the window's root view, so it sits above the activity's own
        // layout.
        ViewGroup rootView = (ViewGroup)MainActivity.getInstance().getWindow().getDecorView().getRootView();

        LayoutInflater inflater = (LayoutInflater)MainActivity.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; addView below attaches it and supplies its layout params.
        m_feedbackView = (RelativeLayout) inflater.inflate(R.layout.feedback_panel_view, null, false);

        m_feedbackEditText = m_feedbackView.findViewById(R.id.feedback_panel_view_edit_text);
        // A send action on a plain text field makes the keyboard show a send key, which reaches
        // the listener as IME_ACTION_SEND.
        m_feedbackEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        m_feedbackEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        m_feedbackEditText.setOnEditorActionListener(new FeedbackEditorActionListener());

        rootView.addView(m_feedbackView);
    }

    private static class FeedbackEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // A null event means a soft-keyboard action: only SEND hides the keyboard and the
            // panel and reports the text, while other actions return true and are consumed with no
            // effect.
            if (event == null) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    ((InputMethodManager)MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE)).
                            hideSoftInputFromWindow(MainActivity.getInstance().getCurrentFocus().getWindowToken(), 0);
                    m_feedbackEditText.clearFocus();
                    MainActivity.logMessage("FeedbackEditorActionListener.onEditorAction() actionId = EditorInfo.IME_ACTION_SEND");
                    // The text is read while the edit field still holds it; catching
                    // UnsatisfiedLinkError means that when CallProxy's native code is not loaded,
                    // the notification is dropped without crashing the UI.
                    String feedbackMessage = getFeedbackMessage();
                    if (m_feedbackView != null) {
                        m_feedbackView.setVisibility(View.INVISIBLE);
                    }
                    try {
                        CallProxy.callFeedbackSendNotification(feedbackMessage);
                    } catch (UnsatisfiedLinkError ex) {}
                }
                else {
                    return true;
                }
            } else if(event.getKeyCode() ==  KeyEvent.KEYCODE_BACK) {
                ((InputMethodManager)MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE)).
                        hideSoftInputFromWindow(MainActivity.getInstance().getCurrentFocus().getWindowToken(), 0);
                m_feedbackEditText.clearFocus();
                MainActivity.logMessage("FeedbackEditorActionListener.onEditorAction() event.getKeyCode() = KeyEvent.KEYCODE_BACK");
                // The Back key arrives as a key event and cancels: the same hiding steps run, but
                // the text goes to the cancel notification instead of send.
                String feedbackMessage = getFeedbackMessage();
                if (m_feedbackView != null) {
                    m_feedbackView.setVisibility(View.INVISIBLE);
                }
                try {
                    CallProxy.callFeedbackCancelNotification(feedbackMessage);
                } catch (UnsatisfiedLinkError ex) {}
            } else {
                // Any other key event is consumed and ignored.
                return true;
            }
            // Returning false after a handled send or Back also lets the default handling of that
            // action run.
            return false;
        }

    };

    /**
     * Returns an empty string when the panel was never created.
     */
    private static String getFeedbackMessage() {
        String feedbackMessage = "";
        if (m_feedbackEditText != null) {
            feedbackMessage = m_feedbackEditText.getText().toString();
        }
        return feedbackMessage;
    }

    public static void showToastMessage(final String message, final boolean durationLong) {
        if (MainActivity.getInstance() == null) {
            return;
        }
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.getInstance() == null) {
                    return;
                }

                // durationLong picks between the two fixed toast lengths; no custom duration is
                // possible.
                Toast.makeText(MainActivity.getInstance(), message, durationLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

}
