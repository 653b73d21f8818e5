/*
 * Starts one-tap shares of a fixed title, the app's share_content text, an icon image and a link
 * to WeChat chats, WeChat Moments or QQ through ShareSDK. Each public method builds that
 * platform's ShareParams, looks up the Platform by name, attaches a new OneKeyShareCallback and
 * calls share. The callback reports success or failure as a short toast drawn with the application
 * context held in the static field. Each method therefore sets that field first, before any result
 * can arrive.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.madeapps.android.library.movingdoctor.utils.Tools;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.cyvevio.patient.R;

import java.util.HashMap;

public class Share {

	/**
	 * Shared by the three share methods and the callback's handler. It is null until a share
	 * method has run, and each later call overwrites it.
	 */
	public static Context context = null;

	/**
	 * Stores the application context statically so the callback's toasts can use it (not the
	 * calling activity, which it would keep alive). Each share method sets it before sharing.
	 */
	public static void shareWechat(Context context) {
		Share.context = context.getApplicationContext();
		// A new params object is built on every call, so nothing carries over between shares.
		Wechat.ShareParams sp = new Wechat.ShareParams();
		// 标题
		sp.setTitle("移动医聊");
		// 内容
		sp.setText(context.getString(R.string.share_content));
		// 分享图片的路径
		sp.setImagePath("https://203.0.113.10/upload/mdoctor/icon/patient_icon.png");

		// 分享网页的url
		sp.setUrl("http://www.baidu.com");
		// 表示消息的类型，为以下取值：Text、 Image、 Webpage和Music。
		sp.setShareType(Platform.SHARE_TEXT);
		sp.setShareType(Platform.SHARE_IMAGE);
		sp.setShareType(Platform.SHARE_WEBPAGE);

		// The listener is attached before share is called, so this call's outcome reaches the new
		// callback.
		Platform pf = ShareSDK.getPlatform(Wechat.NAME);
		pf.setPlatformActionListener(new OneKeyShareCallback());
		pf.share(sp);
	}

	public static void shareWechatCircle(Context context) {
		Share.context = context.getApplicationContext();
		// Same content as the WeChat share, built with the Moments params type.
		WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
		// 标题
		sp.setTitle("移动医聊");
		// 内容
		sp.setText(context.getString(R.string.share_content));
		// 分享图片的路径
		sp.setImagePath("https://203.0.113.10/upload/mdoctor/icon/patient_icon.png");

		// 分享网页的url
		sp.setUrl("http://www.share-site.example/");
		// 表示消息的类型，为以下取值：Text、 Image、 Webpage和Music。
		sp.setShareType(Platform.SHARE_TEXT);
		sp.setShareType(Platform.SHARE_IMAGE);
		sp.setShareType(Platform.SHARE_WEBPAGE);

		// The listener is attached before share, as in shareWechat.
		Platform pf = ShareSDK.getPlatform(WechatMoments.NAME);
		pf.setPlatformActionListener(new OneKeyShareCallback());
		pf.share(sp);
	}

	public static void shareQQ(Context context) {
		Share.context = context.getApplicationContext();
		// QQ also takes a title link and site name and URL, which the WeChat params here do not
		// set.
		QQ.ShareParams sp = new QQ.ShareParams();
		// 标题
		sp.setTitle("移动医聊");
		// 内容
		sp.setText(context.getString(R.string.share_content));

		// 标题的链接
		sp.setTitleUrl("http://www.share-site.example/");
		// 与QQ聊天界面上查看应用详情（appdetail）以及应用程序列表（applist）中显示的应用名称一致。
		sp.setSite("移动医聊");
		// 与QQ聊天界面上查看应用详情（appdetail）以及应用程序列表（applist）中显示的应用官网地址一致。
		sp.setSiteUrl("http://www.share-site.example/");

		// QQ is given the icon as an image URL, whereas both WeChat methods pass the same address
		// through setImagePath.
		sp.setImageUrl("https://203.0.113.10/upload/mdoctor/icon/patient_icon.png");

		// 分享网页的url
		sp.setUrl("http://www.share-site.example/");

		// The listener is attached before share, as in the other two methods.
		Platform pf = ShareSDK.getPlatform(QQ.NAME);
		pf.setPlatformActionListener(new OneKeyShareCallback());
		pf.share(sp);
	}

	/**
	 * Turns the platform's completion and error callbacks into toasts. Cancel is left silent.
	 */
	private static class OneKeyShareCallback implements PlatformActionListener {

		/**
		 * Built with no Looper argument, so the handler binds to the thread that creates the
		 * callback, which is the caller of a share method. Toasts are then shown there, whatever
		 * thread the platform calls back on.
		 */
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// msg.obj is always one of the two Strings set below, and context is the static
				// application context.
				Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT)
						.show();
			}
		};

		public void onComplete(Platform platform, int i,
				HashMap<String, Object> stringObjectHashMap) {
			Message msg = new Message();
			msg.obj = "分享成功";
			handler.sendMessage(msg);
		}

		/**
		 * Logs the error through Tools.print and a stack trace before posting the failure text.
		 */
		public void onError(Platform platform, int i, Throwable throwable) {
			Tools.print(throwable.toString());
			throwable.printStackTrace();
			Message msg = new Message();
			msg.obj = "分享失败";
			handler.sendMessage(msg);
		}

		/**
		 * Cancelling posts no message, so the user sees no toast.
		 */
		public void onCancel(Platform platform, int i) {

		}
	}

}
