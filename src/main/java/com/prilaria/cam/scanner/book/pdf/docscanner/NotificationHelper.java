/*
 * Shows one ongoing notification with a percentage text, then updates or cancels it.
 * createNotification must run first, because it sets the manager, the notification and the ID that
 * progressUpdate and completed use. Each call draws a new ID from 0 to 99, so completed cancels
 * only the latest notification from this helper.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Random;

public class NotificationHelper {
    private NotificationManager mNotificationManager;
    private Notification mNotification;
    /**
     * createNotification replaces this value; update and cancel act on whatever notification it
     * names.
     */
    private int    NOTIFICATION_ID = 1;

    private PendingIntent contentIntent;
    private Context mContext;
    private CharSequence contentTitle;

    public NotificationHelper(Context context)  {
        mContext = context;
    }

    public void createNotification(String name, int percent) {
    	Random rn = new Random();
    	// If two helpers draw the same ID, they share one notification, and the later post
    	// replaces the earlier.
    	NOTIFICATION_ID = rn.nextInt(100);
    	
        // Build the Notification, setting the initial percent amount, etc.
    	    	
        String ns = Context.NOTIFICATION_SERVICE;
        mNotificationManager = (NotificationManager) mContext.getSystemService(ns);
        
        int icon = android.R.drawable.stat_sys_download;
        CharSequence tickerText = name;
        long when = System.currentTimeMillis();
        
        mNotification = new Notification(icon, tickerText, when);

        contentTitle = name;
        CharSequence contentText = percent+"%";

        Intent notificationIntent = new Intent();
        contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);

        mNotification.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);

        // FLAG_ONGOING_EVENT stops the user from clearing the notification; completed removes it.
        mNotification.flags = Notification.FLAG_ONGOING_EVENT;

        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }

    /**
     * Updates the progress percentage shown in the notification
     */
    public void progressUpdate(int percent) {
        CharSequence contentText = percent+"%";

        mNotification.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);

        // Posting again with the same ID updates the text of the notification already shown.
        mNotificationManager.notify(NOTIFICATION_ID, mNotification); 
    }

    /**
     * Removes the notification
     */
    public void completed(){
        // cancel the notification 
        mNotificationManager.cancel(NOTIFICATION_ID);
    }
}
