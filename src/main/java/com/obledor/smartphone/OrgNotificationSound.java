package com.obledor.smartphone;

/**
 * One built-in notification sound: the id the server knows it by and its name (NotificationSounds holds its R.raw resource).
 */
public class OrgNotificationSound {
	
	private int soundId;
	private String name;
	
	public OrgNotificationSound(int soundId, int resourceId, String name) {
		this.soundId = soundId;
		this.name = name;
	}
	
	public int getSoundId() {
		return soundId;
	}
	
	public String getName() {
		return name;
	}
}
