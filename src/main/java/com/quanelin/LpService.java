/*
 * Runs on each start from LpContactReceiver's repeating alarm and asks CacheInstance whether this
 * app is due to request an ad under INTERVAL_TIME. When it is, it broadcasts the returned cache
 * list to the other apps as an LPC_UPDATE_CACHE_CODE message, then requests an ad. Errors are
 * reported through SDKUtils.sendErrorInfor, and the service stops itself after each start; binding
 * returns null.
 */
package com.quanelin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LpService extends Service {
	
  
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		//判断Cache
		 try {
			CacheInstance cacheInstance = CacheInstance.getInstance();
			CacheReturnObj obj = cacheInstance.checkRequestToService(LpContactReceiver.APP_ID,
					LpContactReceiver.INTERVAL_TIME);
			if (obj.isRetFlag()) {
				String appIdStr = LpContactReceiver.listToStr(obj.getRetCacheList());
				// 发出应用信息
				Intent pIntent = new Intent();
				pIntent.setAction(LpContactReceiver.IPUSH_CONTACT_RECEIVER_ACTION);
				pIntent.putExtra(LpContactReceiver.LPC_KEY_REQUEST, LpContactReceiver.LPC_UPDATE_CACHE_CODE);
				pIntent.putExtra(LpContactReceiver.LPC_KEY_APP_ID_STR,appIdStr);
				sendBroadcast(pIntent);
				
				LpSendNotification sendLpNotification = new LpSendNotification();
				sendLpNotification.sendLpushNotification(this);
				AppLog.i(LpContactReceiver.TAG, "智能push:检查广播发出AppIdStr = " + appIdStr);
			}
			AppLog.i(LpContactReceiver.TAG, "智能push:检查service执行 INTERVAL_TIME = " + LpContactReceiver.INTERVAL_TIME);
		 }catch (Exception e) {		
			 SDKUtils.sendErrorInfor(new AppURLConnection(this), "L_push:checkService:"+ e.toString());
		 }finally{
			 try {
				 stopSelf();
			 } catch (Throwable t) {
			 }
	     }
		
		
	}
}
