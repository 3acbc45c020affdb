package com.obledor.smartphone;

/**
 * One built-in notification sound: the id the server knows it by, its R.raw resource and its name.
 */
public class OrgNotificationSound {
	
	private int soundId;
	private int resourceId;
	private String name;
	
	public OrgNotificationSound(int soundId, int resourceId, String name) {
		this.soundId = soundId;
		this.resourceId = resourceId;
		this.name = name;
	}
	
	public int getSoundId() {
		return soundId;
	}
	
	public String getName() {
		return name;
	}
}
