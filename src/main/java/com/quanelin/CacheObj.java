/*
 * Holds one app id and its nextTime in milliseconds, starting at 0.
 */
package com.quanelin;

public class CacheObj {
	private String appId;
	private Long nextTime = 0l;
	
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public Long getNextTime() {
		return nextTime;
	}
	public void setNextTime(Long nextTime) {
		this.nextTime = nextTime;
	}
}
