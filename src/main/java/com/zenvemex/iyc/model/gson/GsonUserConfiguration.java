package com.zenvemex.iyc.model.gson;

import com.zenvemex.iyc.NotificationConfiguration;

/**
 * The notification settings of a user profile: which events are notified in the app and by
 * e-mail.
 */
public class GsonUserConfiguration {
    private NotificationConfiguration app_notifications;

    private NotificationConfiguration email_notifications;

    public NotificationConfiguration getApp_notifications() {
        return app_notifications;
    }

    public NotificationConfiguration getEmail_notifications() {
        return email_notifications;
    }
}
