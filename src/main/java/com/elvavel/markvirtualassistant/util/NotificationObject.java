package com.elvavel.markvirtualassistant.util;

import java.util.Date;

/**
 * What the notification reader keeps of one notification: the posting package, its text and when
 * it was read.
 */
public class NotificationObject {

	private String notificationPackage;
	private String notificationText;
	private Date notificationDTM;

	public void setNoficationPackage(String notificationPackage) {
		this.notificationPackage = notificationPackage;
	}

	public void setNotificationText(String notificationText) {
		this.notificationText = notificationText;
	}

	public String getNotificationText() {
		return notificationText;
	}

	public void setNotificationDTM(Date notificationDTM) {
		this.notificationDTM = notificationDTM;
	}
}
