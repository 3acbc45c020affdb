// Plain stand-in for the Firebase push service, written for this project.
package com.google.firebase.messaging;

import java.util.Map;

/** One push: its data pairs and, when it carries one, a notification body. */
public class RemoteMessage {
	private final Map<String, String> data;
	private final Notification notification;

	public RemoteMessage(Map<String, String> data) {
		this(data, null);
	}

	public RemoteMessage(Map<String, String> data, String notificationBody) {
		this.data = data;
		this.notification = notificationBody == null ? null : new Notification(notificationBody);
	}

	public Map<String, String> getData() {
		return data;
	}

	public Notification getNotification() {
		return notification;
	}

	public static class Notification {
		private final String body;

		Notification(String body) {
			this.body = body;
		}

		public String getBody() {
			return body;
		}
	}
}
