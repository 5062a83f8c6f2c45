package com.LorsaLin.shamdo;

/**
 * Hands the feedback panel's results on to the UI through the listener that it sets.
 */
public class CallProxy
{
    /**
     * sent is true for the IME Send action and false for a cancel with Back.
     */
    public interface Listener
    {
        void onFeedback(boolean sent, String feedbackMessage);
    }

    private static Listener m_listener = null;

    public static void setListener(Listener listener)
    {
        m_listener = listener;
    }

    public static void callFeedbackSendNotification(String feedbackMessage)
    {
        if(m_listener != null)
            m_listener.onFeedback(true, feedbackMessage);
    }

    public static void callFeedbackCancelNotification(String feedbackMessage)
    {
        if(m_listener != null)
            m_listener.onFeedback(false, feedbackMessage);
    }
}
