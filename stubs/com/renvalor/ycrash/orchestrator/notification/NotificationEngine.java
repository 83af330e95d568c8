package com.renvalor.ycrash.orchestrator.notification;

import com.renvalor.ycrash.entity.notification.NotificationEntity;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * STAND-IN for the notification service of the host product (mail and chat messages), which is not
 * part of this project. It is reached only under the product licence, which is never held here;
 * it sends nothing.
 */
public class NotificationEngine {

	public static List<NotificationEntity> processIncident(HttpServletRequest request) {
		return new ArrayList<>();
	}
}
