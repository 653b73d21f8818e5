/*
 * Application subclass whose onCreate runs once per process, before any screen. It sets the debug
 * flag from a string resource, creates the storage folders, configures the image loader, and
 * initializes the chat SDK, ActiveAndroid, the emoticon tags and ShareSDK. Its static fields hold
 * process-wide state shared between screens, such as the login flag, the main activity, location,
 * account and counters. They also hold the exitShowing guard used by BaseActivity.showExit. These
 * values last only as long as the process and return to their initial values when it restarts.
 */
package com.cyvevio.patient.utils;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;

import cn.madeapps.android.library.movingdoctor.entity.Account;
import cn.madeapps.android.library.movingdoctor.entity.GetMessageCount;
import cn.madeapps.android.library.movingdoctor.entity.GetNoticeCount;
import cn.sharesdk.framework.ShareSDK;

import com.activeandroid.ActiveAndroid;
import com.cyvevio.patient.R;
import com.cyvevio.patient.service.MyService;
import com.cyvevio.patient.ui.MainActivity;
import com.cyvevio.patient.ui.Option;
import com.easemob.chat.EMChat;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;

public class Global extends Application {
	public static final String RING = "tip_ring";
	public static final String SHAKE = "tip_shake";

	/**
	 * A boxed Boolean, returned as is by getIsLogin; BaseActivity.showExit sets it to false.
	 */
	private static Boolean isLogin = false;

	/**
	 * Read by BaseActivity.showExit, which skips closing the main screen when this is still null.
	 */
	private static MainActivity mainActivity = null;
	public static String cityName = "";
	// 经度
	public static double longitude = 0;
	// 纬度
	public static double latitude = 0;

	/**
	 * Set to true in onCreate only when the debug string resource equals "true"; otherwise it
	 * stays false.
	 */
	public static boolean debug = false;

	/**
	 * These paths are built once, when the class loads, from the external storage directory.
	 */
	public static final String path =  Environment.getExternalStorageDirectory()+ "/movingdoctor";
	public static final String imagePath = path + "/image/";
	public static final String photoPath = path + "/photo/";
	public static final String apkPath = path + "/apk/";
	
	private static Account account = null;
	
	private static Option option = null;
	
	private static MyService myService = null;
	
	public static int msgCount = 0;
	public static int newCount = 0;
	
	/**
	 * True while the expired-login dialog is showing, so that a second expiry does not open
	 * another one.
	 */
	public static boolean exitShowing = false;
	
	private static GetNoticeCount getNoticeCount = null;
	private static GetMessageCount getMessageCount = null;
	
	
	@Override
	public void onCreate() {
		super.onCreate();

		// 根据debug=true/false来配置当前是否为调试模式
		if (getResources().getString(R.string.debug).equals("true"))
			debug = true;

		initImageLoader(getApplicationContext());
		
		//初始化环信
		EMChat.getInstance().init(this);
		ActiveAndroid.initialize(getApplicationContext());
		
		// Emoticon tags are built here so they exist before any screen reads Emo.expressionIMG.
		Emo.setExpressionIMG();
		ShareSDK.initSDK(this);
	
	}

	public static Boolean getIsLogin() {
		return isLogin;
	}

	public static void setIsLogin(Boolean isLogin) {
		Global.isLogin = isLogin;
	}

	

	public static MainActivity getMainActivity() {
		return mainActivity;
	}

	public static void setMainActivity(MainActivity mainActivity) {
		Global.mainActivity = mainActivity;
	}

	public static Account getAccount() {
		return account;
	}

	/**
	 * A single Account object is created on first use and then overwritten in place on every later
	 * call.
	 */
	public static void setAccount(String uid,String password) {
		if(account == null){
			account = new Account();
		}
		
		account.setAccount(uid);
		account.setPassword(password);
	}

	/**
	 * The three folders are created if missing. After these steps cacheDir points at apkPath, so
	 * the disk cache configured below lives in the apk folder.
	 */
	private void initImageLoader(Context context) {
		File cacheDir = new File(imagePath);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		cacheDir = new File(photoPath);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		cacheDir = new File(apkPath);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		// Images are cached both in memory and on disk, and decoded as ARGB_8888 with power-of-two
		// downsampling.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(false).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(false)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				// 解码设置
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.cacheOnDisk(true)
				.handler(new Handler()).build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				// 内存缓存文件的最大长宽
				.memoryCacheExtraOptions(480, 800)
				// 本地缓存的最大长宽
				.diskCacheExtraOptions(480, 800, null)
				// 线程池内加载的数量
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 1)
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024)
				.memoryCacheSizePercentage(13)
				// 磁盘缓存放在apk目录下
				.diskCache(new UnlimitedDiscCache(cacheDir))
				.diskCacheSize(50 * 1024 * 1024)
				.diskCacheFileCount(100)
				// 图片名称生成器
				.diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
				// 可以自定义图片下载方式
				.imageDownloader(new BaseImageDownloader(context))
				.imageDecoder(new BaseImageDecoder(true))
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				// 打印debug
				.writeDebugLogs().defaultDisplayImageOptions(options) // 上面的options对象，一些属性配置
				.build();
		// The loader must be initialized before any image is displayed; doing it in onCreate
		// ensures that.
		ImageLoader.getInstance().init(config);
	}

	public static Option getOption() {
		return option;
	}

	public static void setOption(Option option) {
		Global.option = option;
	}

	public static MyService getMyService() {
		return myService;
	}

	public static void setMyService(MyService myService) {
		Global.myService = myService;
	}

	public static GetNoticeCount getGetNoticeCount() {
		return getNoticeCount;
	}

	public static void setGetNoticeCount(GetNoticeCount getNoticeCount) {
		Global.getNoticeCount = getNoticeCount;
	}

	public static GetMessageCount getGetMessageCount() {
		return getMessageCount;
	}

	public static void setGetMessageCount(GetMessageCount getMessageCount) {
		Global.getMessageCount = getMessageCount;
	}
	

}
