package com.renvalor.ycrash.entity.notification;

/**
 * A notification sent for an incident.
 */
public class NotificationEntity {
}
