/*
 * Holds process-wide state in static fields and, when the process starts, sets up storage folders,
 * the image loader, the shared manager objects, push and sharing. Android runs
 * Application.onCreate before any activity, so screens can read the static managers without null
 * checks. Before onCreate they are null. The role, the current user, child, class and school JSON
 * objects and the reload flags are plain mutable statics that screens read and write to share
 * state across activities.
 */
package com.belbelor.flowerkindergarten;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.tordara.yey.R;
import com.lalongooo.videocompressor.file.FileUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.belbelor.util.API;
import com.belbelor.util.AppInitManager;
import com.belbelor.util.ContactSyncManager;
import com.belbelor.util.DataSyncManager;
import com.belbelor.util.DatabaseManager;
import com.belbelor.util.DownloadManager;
import com.belbelor.util.EmojiExpressManager;
import com.belbelor.util.LoginManager;
import com.belbelor.util.UpdateManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class MyApplication extends Application {

	
	/**
	 * Each manager is built once in onCreate from the application context, so it outlives any
	 * single activity that uses it.
	 */
	static public LoginManager mLoginManager = null;
	static public DatabaseManager mDbManager = null;
	static public DataSyncManager mDataSyncManager = null;
	static public EmojiExpressManager mEmojiExpressManager = null;
	static public DownloadManager mDownloadManager = null;
	static public  AppInitManager mAppInitManager = null;
	static public  UpdateManager mUpdateManager = null;
	static public  ContactSyncManager mContactSyncManager = null;
	
	static public int APPID = 1;
	/**
	 * Starts as whatever LoginManager remembered from an earlier session, read at the end of
	 * manager setup in onCreate.
	 */
	static public String token = null;
	/**
	 * Filled from the push service's registration id right after push init in onCreate.
	 */
	static public String DEVICEID = null;
	

	
	
	
	/**
	 * The role values 1, 2, 4, 8 and 16 are distinct powers of two, each its own bit.
	 */
	static public final int ROLE_ADMIN = 1;
	static public final int ROLE_NORMAL = 2;
	static public final int ROLE_LEADER = 4;
	static public final int ROLE_TEACHER = 8;
	static public final int ROLE_PARENT = 16;
	/**
	 * NormalActivityGroup checks this value: parent opens LoginActivity, and any other value opens
	 * LoginTeacherActivity.
	 */
	static public int ROLE = ROLE_PARENT;		// 家长
	static public int CHILD_ROLE = ROLE_ADMIN;
	
	
	/**
	 * Parsed JSON for the signed-in user and the current selections, null until other code assigns
	 * them.
	 */
	static public JSONObject userInfo = null;
	static public JSONObject currentChild = null;
	static public JSONObject currentClass = null;
	static public JSONObject currentSchool = null;
	

	
	/**
	 * Flags that other code sets and clears to mark cached data as stale. Most start true. The
	 * notice list, highlights, notice detail and both kindergarten-info flags start false.
	 */
	static public boolean reloadGrowData = true;			// 成长记录
	static public boolean reloadUserInfo = true;			// 用户信息
	static public boolean reloadChildInfo = true;			// 孩子信息
	static public boolean reloadChildList = true;			// 孩子列表
	static public boolean reloadClassInfo = true;			// 班级信息
	static public boolean reloadClassList = true;			// 班级列表
	static public boolean reloadTeacherList = true;			// 老师列表
	
	
	static public boolean reloadMealList = true;			// 班级食谱
	static public boolean reloadNoticeList = false;			// 班级通告
	
	
	static public boolean reloadHomeWorkInfo = false;		// 每日亮点
	static public boolean reloadPhotoList = true;			// 点滴成长照片
	
	static public boolean reloadNoticeInfo = false;			// 通知详情
	static public boolean reloadKindergartenInfo = false;   // 幼儿园信息
	static public boolean reloadModifyKindergartenInfo = false; // 用户修改的幼儿园信息
	
	static public boolean reloadFamilyMemberList = true;    	// 成员列表
	
	
	static public boolean isInBackground = false;
	static public boolean isInLoginView = false;
	
	
	
	@Override
    public void onCreate() {
        super.onCreate();
        
        
        FileUtils.createApplicationFolder(getApplicationContext());
        
        
        String temp;
       // 创建一些路径
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        	// On mounted external storage the temp folder is <external root>/<app_name>/Temp.
        	// Otherwise it is the same relative path under the app's private files directory.
        	temp = Environment.getExternalStorageDirectory().getPath()+"/"+getResources().getString(R.string.app_name)+"/Temp";
        } else {
        	temp = getFilesDir().getPath()+"/"+getResources().getString(R.string.app_name)+"/Temp";
        }
        
        // The path is published before the folder is created. mkdirs builds any missing parent
        // folders, and its boolean result is not checked.
        API.TEMP_PATH = temp;
        File tempDir = new File(temp);
        if (!tempDir.exists()) {
        	tempDir.mkdirs();
        }
        
        // UIL
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(getApplicationContext());
        // Loader threads run two steps below normal priority so decoding yields to the UI thread.
        // The memory cache size is 20 × 1024 × 1024 = 20,971,520 bytes. Images in memory are
        // capped at 480×800, with one size per image, and the disk cache is 200 MB with MD5-named
        // files.
        builder.threadPriority(Thread.NORM_PRIORITY - 2);
        builder.memoryCache(new WeakMemoryCache());
        builder.memoryCacheSize(20 *1024 * 1024);
        builder.memoryCacheExtraOptions(480, 800);
        builder.denyCacheImageMultipleSizesInMemory();
        builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        builder.diskCacheSize(200 *1024 * 1024);
        
        builder.tasksProcessingOrder(QueueProcessingType.FIFO);
        // Must run before any ImageLoader.getInstance() display call elsewhere, because the
        // singleton refuses to load images until it is initialised.
        ImageLoader.getInstance().init(builder.build());
		
        
        
        mLoginManager = new LoginManager(getApplicationContext());
        mDbManager = new DatabaseManager(getApplicationContext());
        mDataSyncManager = new DataSyncManager(getApplicationContext());
        mEmojiExpressManager = new EmojiExpressManager(getApplicationContext());
        mDownloadManager = new DownloadManager(getApplicationContext());
        mAppInitManager = new AppInitManager(getApplicationContext());
        mUpdateManager = new UpdateManager(getApplicationContext());
        mContactSyncManager = new ContactSyncManager(getApplicationContext());
        // Read only after mLoginManager exists, since the remembered token comes from it.
        token = mLoginManager.getRememberToken();
        
        
        // 推送
        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);
        DEVICEID = JPushInterface.getRegistrationID(this);
		Log.d("JPush", 
				("start init : " + new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss").format(new Date())));
        
        
        ShareSDK.initSDK(this);
    }

}
