package com.obledor.smartphone;

/**
 * How a sender's new messages are announced: vibration, ringtone and LED. Sender sets the defaults
 * and saves the fields under "<senderId>.<field>".
 */
public class NotificationSetting {
	
	private boolean vibrate;
	private int vibratePattern;
	private int vibrateTimes;
	private boolean ring;
	/**
	 * Ringtone URI, e.g. "content://settings/system/notification_sound".
	 */
	private String ringtone;
	private boolean led;
	/**
	 * No setter; every sender's LED is white.
	 */
	private int ledColor = 0xffffffff;
	
	public boolean shouldVibrate() {
		return vibrate;
	}
	
	public void setVibrate(boolean vibrate) {
		this.vibrate = vibrate;
	}
	
	public int getVibratePattern() {
		return vibratePattern;
	}
	
	public void setVibratePattern(int pattern) {
		this.vibratePattern = pattern;
	}
	
	public int getVibrateTimes() {
		return vibrateTimes;
	}
	
	public void setVibrateTimes(int times) {
		this.vibrateTimes = times;
	}
	
	public boolean shouldRing() {
		return ring;
	}
	
	public void setRing(boolean ring) {
		this.ring = ring;
	}
	
	public String getRingtone() {
		return ringtone;
	}
	
	public void setRingtone(String ringtoneUri) {
		this.ringtone = ringtoneUri;
	}
	
	public boolean isLed() {
		return led;
	}
	
	public void setLed(boolean led) {
		this.led = led;
	}
	
	public int getLedColor() {
		return ledColor;
	}
}
