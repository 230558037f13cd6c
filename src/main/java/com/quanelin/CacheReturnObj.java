/*
 * Result of checkRequestToService: retFlag says whether the caller's app id takes this turn, and
 * retCacheList carries the updated list once the next entry is scheduled.
 */
package com.quanelin;

import java.util.List;

public class CacheReturnObj {
	private boolean retFlag = false;
	private List<CacheObj> retCacheList;
	
	public boolean isRetFlag() {
		return retFlag;
	}
	public void setRetFlag(boolean retFlag) {
		this.retFlag = retFlag;
	}
	public List<CacheObj> getRetCacheList() {
		return retCacheList;
	}
	public void setRetCacheList(List<CacheObj> retCacheList) {
		this.retCacheList = retCacheList;
	}
	
}
