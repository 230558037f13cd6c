/*
 * Keeps one shared list of app ids, each with a next-run time, and uses it to let the ids take
 * turns at sending a heartbeat request. A nextTime of 0 means unscheduled, -1 means waiting for
 * its turn, and a positive value is the epoch millisecond when that entry is due.
 * addCacheListByOther registers ids, setSingle and updateSingleInterval reset or schedule them,
 * and checkRequestToService grants the turn to a due entry and then schedules the next entry in
 * list order.
 */
package com.quanelin;

import android.util.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CacheInstance {
	private CacheInstance(){}
	
	private static CacheInstance instance = null;
	private List<CacheObj> cacheObjList = Collections.synchronizedList(new LinkedList<CacheObj>()); 
	
	/**
	 * Creates the single instance on first call; the list inside it is a synchronized list.
	 */
	public static CacheInstance getInstance(){
		if(instance == null){
			instance = new CacheInstance();
			AppLog.i(LpContactReceiver.TAG,"取得缓存对象");
		}
		return instance;
	}
	
	public void setSingle(String appId){
		for(CacheObj cacheObj : cacheObjList){
			if(appId.equals(cacheObj.getAppId())){
				// A known id is reset to 0 (unscheduled); an unknown id is appended with the
				// default nextTime of 0.
				cacheObj.setNextTime(0l);
				return;
			}
		}
		CacheObj cacheObj = new CacheObj();
		cacheObj.setAppId(appId);
		cacheObjList.add(cacheObj);
	}
	
	public List<CacheObj> addCacheListByOther(String appId,Long timeLong){
		AppLog.i(LpContactReceiver.TAG,"添加appID：将要添加的appID = " + appId);  
		for(CacheObj cacheObj : cacheObjList){
			if(appId.equals(cacheObj.getAppId())){
				Log.i(LpContactReceiver.TAG,"添加appID：将要添加的appId在缓存中存在，更改执行状态");  
				cacheObj.setNextTime(-1l);
				return cacheObjList;
			}
		}
		CacheObj cacheObj = new CacheObj();
		AppLog.i(LpContactReceiver.TAG,"添加appID：缓存中数据的个数  = " + cacheObjList.size());  
		// Only the first id registered gets a real schedule: due at now + timeLong, or 0 when
		// timeLong is 0. Every later id waits at -1 until the rotation reaches it. E.g. at now =
		// 1,000,000 with timeLong = 60,000 the first id is due at 1,060,000.
		if(cacheObjList.size() >= 1){
			cacheObj.setNextTime(-1l);
		}else{
			if(timeLong!=0){
				Long currentTime = System.currentTimeMillis();
				cacheObj.setNextTime(currentTime + timeLong);
			}else{
				cacheObj.setNextTime(0l);
			}
		}
		cacheObj.setAppId(appId);
		cacheObjList.add(cacheObj);
		return cacheObjList;
	}
	
	public void updateSingleInterval(String appId,Long timeLong){
		Long currentTime = System.currentTimeMillis();
		AppLog.i(LpContactReceiver.TAG,"执行更新时间的操作");  
		for(CacheObj cacheObj : cacheObjList){
			// A non-zero interval schedules only matching entries that are at 0; entries at -1 or
			// already scheduled are left alone. A zero interval resets every matching entry to 0.
			if(appId.equals(cacheObj.getAppId()) && cacheObj.getNextTime() == 0l && timeLong!=0){
				cacheObj.setNextTime(currentTime + timeLong);
				AppLog.i(LpContactReceiver.TAG,"更新间隔时间" + (currentTime + timeLong));
			}else if(appId.equals(cacheObj.getAppId()) && timeLong==0){
				cacheObj.setNextTime(0l);
				AppLog.i(LpContactReceiver.TAG,"更新间隔时间0");
			}
		}
	}
	
	public void setCacheObjList(List<CacheObj> cacheObjList){
		// A null or empty list is ignored so the current cache stays; otherwise the given list is
		// adopted as is.
		if(cacheObjList == null || cacheObjList.isEmpty()){
			return;
		}
		this.cacheObjList = cacheObjList;
		for(int i = 0; i<this.cacheObjList.size();i++){
			CacheObj cacheObj = this.cacheObjList.get(i);
			AppLog.i(LpContactReceiver.TAG,"更新缓存：appId = " + cacheObj.getAppId() + "nextTime = " + cacheObj.getNextTime());
		}
	}
	
	public CacheReturnObj checkRequestToService(String appId,Long timeLong){
		CacheReturnObj cacheReturnObj = new CacheReturnObj();
		// A zero interval turns the check off: the result keeps retFlag false and no list.
		if(timeLong == 0){
			return cacheReturnObj;
		}
		int targetIndex = -1;
		Long currentTime = System.currentTimeMillis();
		for(int i = 0 ; i < cacheObjList.size() ; i++){
			CacheObj cacheObj = cacheObjList.get(i);
			AppLog.i(LpContactReceiver.TAG,"心跳检查：appId = " + cacheObj.getAppId() + "nextTime = " + cacheObj.getNextTime()+ "currentTime = " + System.currentTimeMillis());
		}
		for(int i = 0 ; i < cacheObjList.size() ; i++){
			CacheObj cacheObj = cacheObjList.get(i);
			if(cacheObj.getNextTime() > 0){
				AppLog.i(LpContactReceiver.TAG,"心跳检查：进行检测");  
				if(currentTime > cacheObj.getNextTime()){
					AppLog.i(LpContactReceiver.TAG,"心跳检查：检查时间大于执行时间");  
					// A due entry counts only within 61,000 ms after its time. Due at 1,060,000,
					// it is accepted until 1,121,000; after that it is dropped.
					if(currentTime <= cacheObj.getNextTime() + 61000){
						AppLog.i(LpContactReceiver.TAG,"心跳检查：检查时间小于超时时间");  
						if(appId.equals(cacheObj.getAppId())){
							AppLog.i(LpContactReceiver.TAG,"心跳检查：负责发送通知的 appId = " + appId);  
							// Points at the entry after the winner, the next one in turn.
							targetIndex = i+1;
							cacheObj.setNextTime(-1l);
							cacheReturnObj.setRetFlag(true);
							break;
						}
					}else{
						AppLog.i(LpContactReceiver.TAG,"心跳检查：检查时间大于超时时间");  
						// Removal shifts the following entry into index i; if the removed entry
						// was last, checking wraps to index 0, and that entry takes the turn if it
						// belongs to appId.
						cacheObjList.remove(i);
						if(cacheObjList.isEmpty()){
							break;
						}
						if(i >= cacheObjList.size()){
							i = 0;
						}
						cacheObj = cacheObjList.get(i);
						if(appId.equals(cacheObj.getAppId())){
							targetIndex = i + 1;
							cacheObj.setNextTime(-1l);
							cacheReturnObj.setRetFlag(true);
							AppLog.i(LpContactReceiver.TAG,"心跳检查：超时处理中，负责发送通知的appId = " + appId);  
						}
					}
				}
			}
		}
		if(targetIndex != -1){
			// Wraps past the end to the first entry and schedules it one interval from now. With
			// ids A and B and A winning, B becomes due at now + timeLong. The list is returned
			// only in this case.
			if(targetIndex >= cacheObjList.size()){
				targetIndex = 0;
			}
			CacheObj cacheObj = cacheObjList.get(targetIndex);
			cacheObj.setNextTime(currentTime + timeLong);
			cacheReturnObj.setRetCacheList(cacheObjList);
		}
		return cacheReturnObj;
	}
}
