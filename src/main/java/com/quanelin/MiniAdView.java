/*
 * Shows a rotating text ad inside a caller-supplied LinearLayout. DisplayAd checks a stored flag,
 * asks AppConnect for an ad with this object as the notifier, and starts a thread that asks again
 * each interval while the activity has window focus. On success, showMiniAd loads the icon, builds
 * an icon-plus-text row and posts mUpdateResults to mHandler, which swaps the row into the layout
 * and runs an animation chosen by flag. On failure the layout is just cleared. A click opens the
 * ad in a browser, downloads an .apk, or starts the offer activity.
 */
package com.quanelin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class MiniAdView implements MiniAdNotifier
{

	/**
	 * Bound to the looper of the thread that creates the view; the notifier callbacks arrive on a
	 * worker thread, so all layout changes are posted here.
	 */
	private final Handler		mHandler						= new Handler();
	private Context				context;
	private View				adView;
	private AnimationType animationType;
	private boolean				update_display_ad				= false;

	/**
	 * 广告内容承载的线性布局
	 */
	private LinearLayout		adLinearLayout;

	/**
	 * Static, so every instance shares it; the polling thread compares it against the current
	 * time.
	 */
	private static long		last_time						= 0;					// 定义上一次显示广告的当前系统时间；
	/**
	 * Static and shared; DisplayAd(int) overwrites it with the clamped interval in seconds.
	 */
	private static int			second							= 10;				// 默认显示广告的时间间隔10秒

	private String				iconUrl;
	private String				content;
	private String				clickUrl;
	private String				newBrowser;
	private int					location;

	/**
	 * 0 is set by the layout constructor, and 1 or 2 by the setAnimationType overloads;
	 * updateResultsInUi uses it to pick the AnimationType constructor.
	 */
	private int flag = -1;// 设置广告切换效果标记位
	private int[] animTypeArr;// 定义切换动画的类型,数组格式
	private int animType;// 定义切换动画的类型,int格式
	private String os_sdk = "";// 手机SDK版本

	// 用于存储广告展示标记
	private SharedPreferences preferences = null;
	private SharedPreferences.Editor editor = null;

	private static final int		MIN_TIME						= 10;

	private int					textColor						= AppConnect.miniForeColor;
	TextView textView;
	private MiniAdViewStatusListener statusListener = null;

	/**
	 * 底部方式构造函数
	 * 
	 * @param context
	 * @param linearLayout
	 */
	public MiniAdView(Context context,LinearLayout linearLayout) {
		this.context = context;
		this.adLinearLayout = linearLayout;
		this.adLinearLayout.setBackgroundColor(AppConnect.miniBackColor);
		// A one-element default array, used when no animation type is set (flag 0).
		this.animTypeArr = new int[1];
		this.animType = -2;
		this.flag = 0;
		preferences = context.getSharedPreferences("AppSettings",
				Context.MODE_PRIVATE);
		editor = preferences.edit();
	}
	
	/**
	 * This constructor and the context-only one leave the layout, preferences and editor null;
	 * showMiniAd and updateResultsInUi need the ones set by the layout constructor.
	 */
	public MiniAdView()
	{
	}
	
	public MiniAdView(Context context )
	{
		this.context = context;
	}
	
	

	/**
	 * 设置广告切换动画效果,实例化之后调用
	 * 
	 * @param type
	 * @return
	 */
	public MiniAdView setAnimationType(int type) {
		this.animType = type;
		this.flag = 1;
		return this;
	}

	/**
	 * 设置广告切换动画效果,实例化之后调用
	 * 
	 * @param type
	 * @return
	 */
	public MiniAdView setAnimationType(int[] type) {
		this.animTypeArr = type;
		this.flag = 2;
		return this;
	}

	public void DisplayAd()
	{
		DisplayAd(second);// 展现广告，默认为10秒
	}

	public void DisplayAd(int time)
	{
		// A missing show_mini_flag key means the ad is shown.
		SharedPreferences sp = context.getSharedPreferences("ShowAdFlag", Context.MODE_PRIVATE);
		boolean show_ad_flag = sp.getBoolean("show_mini_flag", true);

		if (show_ad_flag)
		{
			showADS();

			last_time = System.currentTimeMillis();// 每成功显示一个广告，重置起始时间
			// Values below MIN_TIME are raised, so DisplayAd(5) polls every 10 seconds.
			second = time;
			if (second < MIN_TIME)
			{// 轮询间隔最小要求MIN_TIME
				second = MIN_TIME;
			}

			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						while (true)
						{
							long diff_time = System.currentTimeMillis() - last_time;

							// Casts context to Activity, so an Activity is required; any exception
							// in this loop ends the thread silently.
							boolean curRunningActivity = ((Activity) context).hasWindowFocus();
							// With a 10 s interval, a new ad is requested once more than 9000 ms
							// have passed; without window focus, no request is made and the loop
							// only sleeps.
							if (curRunningActivity && diff_time > second * 1000 - 1000)
							{
								showADS();
								last_time = System.currentTimeMillis();// 每成功显示一个广告，重置起始时间
							}

							// Whether the activity has ended is checked only after each full
							// sleep, so the thread can outlive it by up to one interval.
							sleep(second * 1000);

							// 当前Activity处于Finish或已销毁(如屏幕旋转重建)时,退出当前的循环
							if (SDKUtils.isActivityEnded(context))
							{
								break;
							}
						}
					} catch (Exception e)
					{
					}
				}
			};
			thread.start();
		}
	}

	final Runnable mUpdateResults = new Runnable()
	{
		public void run()
		{
			updateResultsInUi();
		}
		
		
	};

	private void updateResultsInUi()
	{
			try
			{
				// 更新布局界面前先移除原来的view
				adLinearLayout.removeView(adLinearLayout.getChildAt(0));
				// Clearing every child first means that the layout holds at most the newest ad,
				// and a failure post leaves it empty.
				adLinearLayout.removeAllViews();
				
				// showMiniAd sets update_display_ad to true just before posting, and the failure
				// path sets it to false, so only a success adds a view.
				if (adView != null && update_display_ad)
				{
					adLinearLayout.refreshDrawableState();
					adLinearLayout.setAlwaysDrawnWithCacheEnabled(true);
					adLinearLayout.clearFocus();
					
					//清除所有动画效果
					adLinearLayout.clearDisappearingChildren();
					
					//更新当前布局文件
					adLinearLayout.addView(adView);
					
					os_sdk = Build.VERSION.SDK;
					adLinearLayout.clearAnimation();
					adView.clearAnimation();
					
					// Flags 0 and 2 both build from animTypeArr; with flag 0 this is the default
					// one-element array.
					if (flag == 0)
					{
						this.animationType = new AnimationType(animTypeArr);
					}
					else if (flag == 1)
					{

						this.animationType = new AnimationType(this.animType);

					} else if (flag == 2)
					{
						this.animationType = new AnimationType(animTypeArr);
					}

					// 广告布局载入动画开始
					this.animationType.startAnimation(adView);
					// Reset so that a later post without a fresh ad only clears the layout.
					update_display_ad = false;
					}
				
			} catch (Exception e)
			{
				e.printStackTrace();
			}
	}

	public void showADS()
	{
		AppConnect.getInstance(context).getMiniDisplayAd(this);
	}

	/**
	 * Runs on the request's worker thread; the stored fields are read later by showMiniAd and by
	 * the click listener.
	 */
	public void getDisplayAdResponse(String url, String text, String clickUrlText, String browserText)
	{
		iconUrl = url;
		content = text;
		clickUrl = clickUrlText;
		newBrowser = browserText;
		if (statusListener !=null)
		{
			statusListener.onMiniAdViewSucceed();
		}
		showMiniAd();
	}

	public void getDisplayAdResponseFailed(String error)
	{
		update_display_ad = false;
		mHandler.post(mUpdateResults);

		if (statusListener !=null)
		{
			statusListener.onMiniAdViewFailed();
		}
	}

	private void showMiniAd()
	{
		try
		{
			Bitmap bitmapImage = null;
			try {
				// If the icon fails to load, the bitmap stays null and getMiniView shows a
				// built-in star drawable instead.
				bitmapImage = getBitmap(context, iconUrl);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			int width = new SDKUtils(context).initAdWidth();
			// The rate is 400/30, so the height is width×30/400; a width of 480 gives 36.
			float rate = 400 / (float) 30;
			int height = (int) (width / rate);
			adView = getMiniView(context, bitmapImage, content, width);
			ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(width,
					height);
			adView.setLayoutParams(layout);
			// 按下时改变文字颜色，抬起或取消时恢复
            mHandler.post(new Runnable()
			{
		           public void run()
					{
		        	    adView.setOnTouchListener(new View.OnTouchListener()
							{

								public boolean onTouch(View v,MotionEvent event)
								{
									switch (event.getAction())
									{
									case MotionEvent.ACTION_DOWN:
																// A press turns the text grey, and an up or cancel
																// restores textColor; returning false lets the click
																// listener still fire.
																textView.setTextColor(Color.argb(255, 180, 180, 180));
										break;

									case MotionEvent.ACTION_UP:
																textView.setTextColor(textColor);
										break;
										
									case MotionEvent.ACTION_CANCEL:
										textView.setTextColor(textColor);
										break;

									default:
										break;
									}
									return false;
								}
							});	 
					};
				});
			adView.setOnClickListener(getMiniAdClickListener(context, location));

			if (adView != null)
			{
				update_display_ad = true;
				mHandler.post(mUpdateResults);

			}
			
			// Stores location under MiniAd_ShowTag in AppSettings.
			editor.putInt("MiniAd_ShowTag", location);
			editor.commit();

		} catch (Exception e)
		{

		}

	}

	public View.OnClickListener getMiniAdClickListener(Context context, int location)
	{
		return new MiniAdViewClickListener(context, location);
	}

	public void setMiniAdViewStatusListener(MiniAdViewStatusListener statusListener) {
		this.statusListener = statusListener;
	}

	public final class MiniAdViewClickListener implements View.OnClickListener
	{
		int	index	= 0;
		Context context;
		public MiniAdViewClickListener(Context context,int location)
		{
			this.index = location;
			this.context = context;
		}

		public void onClick(View v)
		{
			try
			{
				// When SDKUtils.isNull reports that newBrowser is set, clickUrl is opened through
				// it.
				if(!SDKUtils.isNull(newBrowser)){
					new SDKUtils(context).openUrlByBrowser(newBrowser,clickUrl);
				}else{
					// 直接跳转到 offersWeb
					if (clickUrl.endsWith(".apk")) //下载类型的广告
					  {
						// A URL ending in .apk is handed to a download task instead of a page.
						new AppDownloadFileTask(context, null,clickUrl).execute(clickUrl);
						
						}else
						{
							// Any other URL opens in the offer activity and is passed in the URL
							// extra.
							Intent offersIntent = new Intent(context, AppConnect.getOfferClass(context));
							offersIntent.putExtra("URL", clickUrl);
							context.startActivity(offersIntent);
						}
				}
			} catch (Exception e)
			{
				
			}
		}
	}

	/**
	 * Returns null when there is no stream or on any exception; the stream is always closed in
	 * finally.
	 */
	protected Bitmap getBitmap(Context context, String url) {
		Bitmap bitmapImage = null;
		InputStream inStream = null;
		try {
			inStream = new SDKUtils(context).getNetDataToStream(url);
			if (inStream != null) {
				bitmapImage = BitmapFactory.decodeStream(inStream);
				return bitmapImage;
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
				}
			}
		}
	}
	private LinearLayout getMiniView(Context context, Bitmap bitmap,String content, int width) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(Color.argb(0, 0, 0, 0));
		layout.setPadding(5, 0, 0, 0);

		// The icon box is width/16 on each side, so a width of 480 gives 30 px.
		float rate = 16;
		int img_width = (int) (width / rate);
		int img_height = (int) (width / rate);
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(img_width,img_height));
		if (bitmap != null) {
			// A bitmap wider than the box uses CENTER_INSIDE; otherwise it uses FIT_CENTER.
			if (bitmap.getWidth() > img_height) {
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			} else {
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(android.R.drawable.btn_star_big_on);
		}

		// The field is replaced on every build, and the touch listener reads it, so the newest
		// text view is the one recoloured.
		textView = new TextView(context);
		textView.setText(content);
		textView.setTextSize(15);
		textView.setTextColor(textColor);
		textView.setPadding(5, 0, 0, 0);
		
		layout.addView(imageView);
		layout.addView(textView);
		return layout;
	}	

}
