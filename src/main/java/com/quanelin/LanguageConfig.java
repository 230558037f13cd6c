/*
 * Stores the package's user-facing message text in two languages, Chinese and English, under a
 * shared set of string key constants. Each getter builds a new HashMap that maps every key
 * constant to its text in one language. A caller picks the map for the wanted language and looks
 * text up through the same constants, whichever language was picked.
 */
package com.quanelin;

import java.util.HashMap;
import java.util.Map;

public class LanguageConfig {

	/**
	 * The keys are protected static, so only classes in com.quanelin and subclasses can use them.
	 * The text returned is what the maps hold, which can differ from these inline notes; for
	 * example, KEY_FAILED_TO_UPDATE_POINTS maps to 无法更新积分.
	 */
	protected static final String KEY_FAILED_TO_UPDATE_POINTS = "failed_to_update_points"; // 更新积分失败
	protected static final String KEY_FAILED_TO_SPEND_POINTS = "failed_to_spend_points"; // 消费积分失败
	protected static final String KEY_FAILED_TO_AWARD_POINTS = "failed_to_award_points"; // 奖励积分失败

	protected static final String KEY_UPDATE_VERSION = "update_version"; // 新版本提示
	protected static final String KEY_IS_NEWEST_VERSION = "is_newest_version"; // 使用的已经是最新版本
	/**
	 * KEY_NEW_VERSION and KEY_VERSION_IS_FOUND hold the two halves of one sentence. The first ends
	 * with an opening parenthesis and the second starts with the closing one, so text placed
	 * between them, say 2.0, reads "New version(2.0)is found. Download now?" in English.
	 */
	protected static final String KEY_NEW_VERSION = "new_version"; // 有新版本
	protected static final String KEY_VERSION_IS_FOUND = "version_is_found"; // 是否下载？
	protected static final String KEY_DOWNLOAD = "download"; // 下载
	protected static final String KEY_NEXT_TIME = "next_time"; // 下次再说
	protected static final String KEY_GETTING_FILENAME = "getting_filename"; // 正在获取文件名
	protected static final String KEY_FAILED_TO_DOWNLOAD = "failed_to_download"; // 下载失败
	protected static final String KEY_CLICK_TO_INSTALL = "click_to_install"; // 下载完成，点击安装
	protected static final String KEY_DOWNLOAD_COMPLETE = "download_complete"; // 下载完成
	protected static final String KEY_NEW_APP_IS_FOUND = "new_app_is_found"; // 发现新应用程序
	protected static final String KEY_NEW_APP_INSTALL = "new_app_install"; // 新应用程序已安装
	protected static final String KEY_NEW_APP = "new_app"; // 新应用
	protected static final String KEY_DOWNLOADING = "downloading"; // 下载中
	protected static final String KEY_FINISH_DOWNLOAD = "finish_download"; // 下载完成
	protected static final String KEY_EXCEPTION = "exception"; // 程序遇到了异常
	protected static final String KEY_REMINDER = "reminder"; // 提醒
	protected static final String KEY_APP_ALREADY_EXISTS = "app_already_exists"; // 应用程序已存在
	protected static final String KEY_INSTALL = "install"; // 安装
	protected static final String KEY_DOWNLOAD_AGAIN = "download_again"; // 重新下载
	protected static final String KEY_PREPARE_TO_DOWNLOAD = "prepare_to_download"; // 正在准备下载
	protected static final String KEY_CANCEL = "cancel"; // 取消
	protected static final String KEY_WAITTING_FOR_DOWNLOAD = "waitting_for_download"; // 正在下载，请稍候
	protected static final String KEY_NETWORK_LINKS_FAILURE = "network_links_failure"; // 网络链接失败
	protected static final String KEY_OK = "ok"; // 确定
	protected static final String KEY_CLOSE = "close"; // 关闭
	protected static final String KEY_NEW_APP_LIST = "new_app_list"; // 新应用列表
	protected static final String KEY_MESSAGE_TITLE = "message_title"; // 消息
	/**
	 * The key string is wrong_url, which differs from the constant's name, so any code that builds
	 * or logs keys as plain strings sees wrong_url.
	 */
	protected static final String KEY_WRONG_DOWNLOAD_URL = "wrong_url"; // 下载地址错误
	protected static final String KEY_POINTS = "points"; // 积分

	/**
	 * Returns a new map on each call, with one entry for each of the 33 key constants, so a caller
	 * may change the returned map without affecting later calls. HashMap.get on a key that was
	 * never put returns null.
	 */
	protected static Map<String, String> getMap_Cn_Values() {
		Map<String, String> map_cn = new HashMap<String, String>();
		map_cn.put(KEY_FAILED_TO_UPDATE_POINTS, "无法更新积分");
		map_cn.put(KEY_FAILED_TO_SPEND_POINTS, "消费积分失败");
		map_cn.put(KEY_FAILED_TO_AWARD_POINTS, "奖励积分失败");
		map_cn.put(KEY_UPDATE_VERSION, "新版本提示");
		map_cn.put(KEY_IS_NEWEST_VERSION, "您使用的已经是最新版本");
		map_cn.put(KEY_NEW_VERSION, "有新版本（");
		map_cn.put(KEY_VERSION_IS_FOUND, "），是否下载？");
		map_cn.put(KEY_DOWNLOAD, "下载");
		map_cn.put(KEY_NEXT_TIME, "下次再说");
		map_cn.put(KEY_GETTING_FILENAME, "正在获取文件名...");
		map_cn.put(KEY_FAILED_TO_DOWNLOAD, "下载失败，请重新下载");
		map_cn.put(KEY_CLICK_TO_INSTALL, "下载完成，点击安装");
		map_cn.put(KEY_DOWNLOAD_COMPLETE, "下载完成！");
		map_cn.put(KEY_NEW_APP_IS_FOUND, "发现新应用");
		map_cn.put(KEY_NEW_APP_INSTALL, "您有新应用安装，点击查看！");
		map_cn.put(KEY_NEW_APP, "新安装应用");
		map_cn.put(KEY_DOWNLOADING, "正在下载");
		map_cn.put(KEY_FINISH_DOWNLOAD, "正在下载，已完成");
		map_cn.put(KEY_EXCEPTION, "程序异常：");
		map_cn.put(KEY_REMINDER, "温馨提示");
		// The directory path is part of the message text itself, so a change to where files are
		// stored also needs this text and its English counterpart changed.
		map_cn.put(KEY_APP_ALREADY_EXISTS, "该安装文件已存在于/sdcard/download/目录下，您可以直接安装或重新下载！");
		map_cn.put(KEY_INSTALL, "安装");
		map_cn.put(KEY_DOWNLOAD_AGAIN, "重新下载");
		map_cn.put(KEY_PREPARE_TO_DOWNLOAD, "正在准备下载,请稍候...");
		map_cn.put(KEY_CANCEL, "取消");
		map_cn.put(KEY_WAITTING_FOR_DOWNLOAD, "正在下载,请稍候...");
		map_cn.put(KEY_NETWORK_LINKS_FAILURE, "网络链接失败，请检查网络。");
		map_cn.put(KEY_OK, "确定");
		map_cn.put(KEY_CLOSE, "关闭");
		map_cn.put(KEY_NEW_APP_LIST, "新安装应用列表");
		map_cn.put(KEY_MESSAGE_TITLE, "提示");
		map_cn.put(KEY_WRONG_DOWNLOAD_URL, "未获取到正确的下载地址！");
		map_cn.put(KEY_POINTS, "积分");

		return map_cn;
	}

	/**
	 * Fills the same 33 keys as getMap_Cn_Values, so switching language only means switching which
	 * map is read. Here KEY_DOWNLOAD and KEY_DOWNLOAD_AGAIN both map to Download, while the
	 * Chinese map gives them different text.
	 */
	protected static Map<String, String> getMap_En_Values() {
		Map<String, String> map_en = new HashMap<String, String>();
		map_en.put(KEY_FAILED_TO_UPDATE_POINTS, "Failed to update points.");
		map_en.put(KEY_FAILED_TO_SPEND_POINTS, "Failed to spend points.");
		map_en.put(KEY_FAILED_TO_AWARD_POINTS, "Failed to award points.");
		map_en.put(KEY_UPDATE_VERSION, "Update For Version");
		map_en.put(KEY_IS_NEWEST_VERSION, "The version is newest.");
		map_en.put(KEY_NEW_VERSION, "New version(");
		map_en.put(KEY_VERSION_IS_FOUND, ")is found. Download now?");
		map_en.put(KEY_DOWNLOAD, "Download");
		map_en.put(KEY_NEXT_TIME, "Next time");
		map_en.put(KEY_GETTING_FILENAME, "File name is getting...");
		map_en.put(KEY_FAILED_TO_DOWNLOAD, "Failed to download!Please try again!");
		map_en.put(KEY_CLICK_TO_INSTALL, "The download is complete.Click to install!");
		map_en.put(KEY_DOWNLOAD_COMPLETE, "The download is complete.");
		map_en.put(KEY_NEW_APP_IS_FOUND, "New Application is found!");
		map_en.put(KEY_NEW_APP_INSTALL, "New Application is installed.Click to check.");
		map_en.put(KEY_NEW_APP, "New Application");
		map_en.put(KEY_DOWNLOADING, "Downloading");
		map_en.put(KEY_FINISH_DOWNLOAD, "The download is finish.");
		map_en.put(KEY_EXCEPTION, "Exception");
		map_en.put(KEY_REMINDER, "Reminder");
		// The escaped quotes put the directory path in quotation marks in the English text.
		map_en.put(KEY_APP_ALREADY_EXISTS, "The application is already exists in \"/sdcard/download/\",you can install or download again.");
		map_en.put(KEY_INSTALL, "Install");
		map_en.put(KEY_DOWNLOAD_AGAIN, "Download");
		map_en.put(KEY_PREPARE_TO_DOWNLOAD, "Prepare to download,please wait...");
		map_en.put(KEY_CANCEL, "Cancel");
		map_en.put(KEY_WAITTING_FOR_DOWNLOAD, "Downloading,please wait...");
		map_en.put(KEY_NETWORK_LINKS_FAILURE, "The network links failure,please check.");
		map_en.put(KEY_OK, "OK");
		map_en.put(KEY_CLOSE, "Close");
		map_en.put(KEY_NEW_APP_LIST, "New Application List");
		map_en.put(KEY_MESSAGE_TITLE, "Message");
		map_en.put(KEY_WRONG_DOWNLOAD_URL, "The url of download is wrong!");
		map_en.put(KEY_POINTS, "Points");
		return map_en;
	}

}
