/*
 * Keeps a chat session alive for the stored patient account and turns incoming chat traffic into
 * local records, UI refreshes and status-bar notifications. onCreate records the service in
 * Global, opens the "MOVINGPATIENT" preferences and adds group and connection listeners; each
 * start then logs in from the stored uid and password and registers the new-message receiver once.
 * A successful login applies sound and vibrate options, sets the nickname, starts background
 * threads that log the unread count, rebuild the local Contact table from the friends API and
 * fetch groups, and posts UN_READ_MSG to the handler. The receiver passes each new message to
 * show(), which handles system tips by their integer "type" attribute and stores chat messages. A
 * "conflict" disconnect clears the stored login, and onDestroy starts the service again.
 */
package com.cyvevio.patient.service;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import cn.madeapps.android.library.movingdoctor.entity.Commnication;
import cn.madeapps.android.library.movingdoctor.entity.Contact;
import cn.madeapps.android.library.movingdoctor.entity.DoctorOpinion;
import cn.madeapps.android.library.movingdoctor.entity.Request;
import cn.madeapps.android.library.movingdoctor.entity.UserInfo;
import cn.madeapps.android.library.movingdoctor.eventbus.entity.Chat;
import cn.madeapps.android.library.movingdoctor.http.HttpUtil;
import cn.madeapps.android.library.movingdoctor.result.RequestsResult;
import cn.madeapps.android.library.movingdoctor.result.UserInfoResult;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.CommnicationActivity_;
import com.cyvevio.patient.ui.DoctorPlanActivity_;
import com.cyvevio.patient.ui.DoctorRequestActivity_;
import com.cyvevio.patient.ui.LoginActivity_;
import com.cyvevio.patient.ui.MainActivity;
import com.cyvevio.patient.ui.MainActivity_;
import com.cyvevio.patient.ui.SystemMsgActivity_;
import com.cyvevio.patient.utils.Global;
import com.easemob.EMCallBack;
import com.easemob.chat.ConnectionListener;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.FileMessageBody;
import com.easemob.chat.GroupChangeListener;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.NetUtils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class MyService extends Service {

	/**
	 * Returning null means clients can only start this service, never bind to it.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Created and registered lazily by setIM. Null means no receiver is registered yet; onDestroy
	 * unregisters it and resets it to null.
	 */
	private MessageServiceBroadcastReceiver msgReceiver = null;
	/**
	 * Static editor over the same preferences, assigned in onCreate. MyConnectionListener uses it
	 * to clear the "login" flag, so it must be set before the connection listener is added.
	 */
	private static SharedPreferences.Editor editor = null;
	/**
	 * The what-code the login callback sends to handler so that MainActivity.getUnMsg runs on the
	 * handler's thread rather than the SDK callback thread.
	 */
	private static final int UN_READ_MSG=1;
	
	/**
	 * 对系统消息进行分类usertype:1为用户，2为医生
	 */
	/** @formatter:off */
	private String[] tips = {
			"申请添加好友的提醒",// 1
			"确认添加好友提醒",// 2
			"日程提醒", // 3
			"申请预约提醒",// 4
			"预约确认",// 5
			"预约婉拒", // 6
			"-会诊邀请",// 7
			"-会诊邀请确认",// 8
			"会诊邀请婉拒", // 9
			"提醒患者",// 10
			"普通消息",// 11
			"拒绝好友",// 12
			"移除好友", // 13
			"系统通知",// 14
			"申请会员", // 15
			"确认会员申请",// 16
			"拒绝会员申请", // 17
			"预约取消"//18
	};
	/** @formatter:on */

	private SharedPreferences preferences = null;

	/**
	 * The order matters: preferences and editor must exist before the listeners are added, because
	 * both callbacks and later starts read them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Makes this instance reachable through Global; onDestroy sets it back to null.
		Global.setMyService(this);
		preferences = getSharedPreferences("MOVINGPATIENT", MODE_PRIVATE);
		editor = preferences.edit();
		// Every group callback in addGroupListen only prints a label, so group events change no
		// state here.
		addGroupListen();
		EMChatManager.getInstance().addConnectionListener(new MyConnectionListener());
	}

	/**
	 * The default Service.onStartCommand calls this, so setIM runs after loginIM on each start.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onStart(final Intent intent, final int startId) {
		super.onStart(intent, startId);
		// setIM is idempotent through its null check, so repeated starts register only one
		// receiver.
		setIM();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Login is requested before super.onStartCommand, which leads to onStart and the receiver
		// registration.
		loginIM();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * One callback object is shared by every loginIM call, including the retries made from its own
	 * onError.
	 */
	private EMCallBack emCallBack = new EMCallBack() {

		@Override
		public void onSuccess() {
			Tools.print("登陆聊天服务器成功！");

			EMChatManager.getInstance().activityResumed();

			// Options are applied again after login, using the current tip_ring and tip_shake
			// preferences.
			setOptions();

			// MyConnectionListener.onDisConnected only acts while this flag is true.
			Global.setIsLogin(true);

			// The nickname comes from the "realname" preference and falls back to an empty string
			// when it is absent.
			EMChatManager.getInstance().updateCurrentUserNick(preferences.getString("realname", ""));

			// The three calls below each start their own thread and return at once. Their order
			// does not decide the order in which they finish.
			getUnChat();

			getContactData();

			getAllGroup();

		    // handler was built on the thread that created the service, so this message moves the
		    // unread-count refresh onto that thread.
		    Message msg=new Message();
		    msg.what=UN_READ_MSG;
		    handler.sendMessage(msg);
			
		}

		@Override
		public void onProgress(int progress, String status) {

		}

		// Waits ten seconds on the callback's thread and then calls loginIM again. This repeats
		// for as long as the login keeps failing and the stored credentials stay valid; an
		// interrupt ends the retries.
		@Override
		public void onError(int code, String message) {
			Tools.print("登陆聊天服务器失败！");

			try {
				Thread.sleep(10000);
				loginIM();
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Sound and vibrate default to on when no preference is saved. The SDK's background
	 * notification is switched off, and show() posts its own notification for each received
	 * message.
	 */
	private void setOptions() {
		final EMChatOptions chatOptions = EMChatManager.getInstance().getChatOptions();
		chatOptions.setNoticeBySound(preferences.getBoolean("tip_ring", true));
		chatOptions.setNoticedByVibrate(preferences.getBoolean("tip_shake", true));
		chatOptions.setShowNotificationInBackgroud(false);
	}

	/**
	 * Logs in only when the "login" flag is true, the uid is not 0 and the password is not empty;
	 * otherwise it does nothing. The numeric uid becomes the chat account name, so uid 42 logs in
	 * as "42". Any exception is caught and printed.
	 */
	public void loginIM() {
		try {
			Tools.print("开始登录后台");
			final int account = preferences.getInt("uid", 0);
			final String pwd = preferences.getString("password", "");
			if (preferences.getBoolean("login", false) && account != 0 && !pwd.equals("")) {
				EMChatManager.getInstance().login(account + "", pwd, emCallBack);
				// setOptions runs right after the login request, before the callback reports a
				// result.
				setOptions();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the conversation whose id is the user's own uid and only prints its unread count. It
	 * runs on a new thread.
	 */
	public void getUnChat() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				final EMConversation conversation = EMChatManager.getInstance().getConversation(
						preferences.getInt("uid", 0) + "");
				final int i = conversation.getUnreadMsgCount();
				Tools.print("未读消息:" + i + "条");
			}
		}).start();
	}

	/**
	 * this function is used for group message listen
	 */
	private void addGroupListen() {

		// All eight callbacks only print the labels 1 to 8.
		EMGroupManager.getInstance().addGroupChangeListener(new GroupChangeListener() {

			@Override
			public void onUserRemoved(final String groupId, final String groupName) {
				Tools.print("群聊1");
			}

			@Override
			public void onInvitationReceived(final String groupId, final String groupName, final String inviter,
					final String reason) {
				Tools.print("群聊2");
			}

			@Override
			public void onInvitationDeclined(final String groupId, final String invitee, final String reason) {
				Tools.print("群聊3");
			}

			@Override
			public void onInvitationAccpted(final String groupId, final String inviter, final String reason) {
				Tools.print("群聊4");
			}

			@Override
			public void onGroupDestroy(final String groupId, final String groupName) {
				Tools.print("群聊5");

			}

			@Override
			public void onApplicationReceived(final String groupId, final String groupName, final String applyer,
					final String reason) {
				Tools.print("群聊6");

			}

			@Override
			public void onApplicationAccept(final String groupId, final String groupName, final String accepter) {

				Tools.print("群聊7");
			}

			@Override
			public void onApplicationDeclined(final String groupId, final String groupName, final String decliner,
					final String reason) {
				Tools.print("群聊8");
			}
		});
	}

	/**
	 * 注册新消息广播接收器
	 */

	private void setIM() {
		// The receiver is registered on the application context and at most once per service
		// instance. Priority 3 places it among ordered receivers of the SDK's new-message action.
		if (msgReceiver == null) {
			//注册广播--收到消息，执行改方法
			msgReceiver = new MessageServiceBroadcastReceiver();
			final IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance()
					.getNewMessageBroadcastAction());
			intentFilter.setPriority(3);
			getApplicationContext().registerReceiver(msgReceiver, intentFilter);
		}
	}
	/**
	 * 消息通知
	 */
	public void show(final Context context, final EMMessage emMessage) {
		// Builds a title, text and target intent for one message, updates local data and then
		// notifies. A null message, or one sent from the user's own uid, is ignored.
		String title;
		String content = "";
		Intent intent = new Intent();
		final Bundle bundle = new Bundle();
		if (emMessage != null) {
			final String from = emMessage.getFrom();
			if (!from.equals(preferences.getInt("uid", 0) + "")) {
				// Only type 13 clears this flag, so every other message, including chat messages,
				// ends in a notification.
				boolean flag = true;
				// Messages from the "systips" sender are system tips. Their kind is the integer
				// attribute "type".
				if ("systips".equals(from)) {
					title = "系统消息";
					try {
						// A missing attribute throws EaseMobException, which is caught below. The
						// notification still posts with the title and content set so far and the
						// empty intent.
						final int type = emMessage.getIntAttribute("type");
						bundle.putInt("type", type);
						intent = new Intent();
						int uid;
						int userType;
						String realname;
						MainActivity mainActivity;
						// type must lie in 1..18 because it indexes tips at type - 1; for example,
						// type 5 reads tips[4]. Types 3, 4 and 15 keep this default text under the
						// "系统消息" title.
						content = tips[type - 1];
						switch (type) {
							case 1:// 申请添加好友提醒
								uid = emMessage.getIntAttribute("uid");
								userType = emMessage.getIntAttribute("userType");
								realname = emMessage.getStringAttribute("realname");
								title = realname;
								content = realname + "(" + (userType == 1 ? "患者" : "医生") + ")想添加你为好友";
								// The intent picked in this inner switch is replaced below by the
								// MainActivity_ intent, so this kind of notification opens the
								// main screen.
								switch (userType) {
									case 1:
										// 转到好友页面--患者
										intent = DoctorRequestActivity_.intent(getApplicationContext()).get();
										break;
									case 2:
										break;
								}

								// This runs on the receiver's thread, so refreshNew is called
								// directly on the live main activity when one exists.
								mainActivity = Global.getMainActivity();

								if (mainActivity != null) {
									mainActivity.refreshNew();
								}
								intent = MainActivity_.intent(getApplicationContext()).get();
								break;
							case 2:
								uid = emMessage.getIntAttribute("uid");
								userType = emMessage.getIntAttribute("userType");
								realname = emMessage.getStringAttribute("realname");
								title = realname;
								content = realname + "(" + (userType == 1 ? "患者" : "医生") + ")已经添加你为好友";
								// saveUserInfo stores the new friend on a background thread, and
								// the refresh below does not wait for it. Types 2 and 12 keep the
								// empty intent.
								saveUserInfo(uid);
								mainActivity = Global.getMainActivity();
								if (mainActivity != null) {
									mainActivity.refreshDoctor();
								}
								break;
							case 3:
								break;
							case 4:
								break;
							case 5:
								realname = emMessage.getStringAttribute("realname");
								title = realname;
								content = realname + "(医生)确认了你的预约";
								intent = DoctorPlanActivity_.intent(getApplicationContext()).get();
								// Posts DoctorOpinion on EventBus so that subscribers reload their
								// plan data.
								refreshDoctor();
								break;
							case 6:
								realname = emMessage.getStringAttribute("realname");
								title = realname;
								content = realname + "(医生)婉拒了你的预约";
								intent = DoctorPlanActivity_.intent(getApplicationContext()).get();
								refreshDoctor();
								break;
							case 7:
								realname = emMessage.getStringAttribute("realname");
								// For type 7 the refusal text becomes the title and the reason
								// becomes the content.
								title = realname + "(医生)婉拒了你的预约";
								content = "原因:" + emMessage.getStringAttribute("rejectNote");
								intent = DoctorPlanActivity_.intent(getApplicationContext()).get();
								refreshDoctor();

								break;
							case 8:
								realname = emMessage.getStringAttribute("doctor");
								title = realname;
								content = realname + "(医生)确认了你的会诊邀请";
								intent = DoctorPlanActivity_.intent(getApplicationContext()).get();
								refreshDoctor();
								break;
							case 9:
								realname = emMessage.getStringAttribute("doctor");
								title = realname + "(医生)婉拒了你的会诊邀请";
								content = "原因:" + emMessage.getStringAttribute("rejectNote");
								intent = DoctorPlanActivity_.intent(getApplicationContext()).get();
								refreshDoctor();
								break;
							case 10:
								title = emMessage.getStringAttribute("doctor") + "(医生)提醒你";
								content = "备注:" + emMessage.getStringAttribute("remark");
								intent = DoctorPlanActivity_.intent(getApplicationContext()).get();
								refreshDoctor();
								break;
							case 11:
								title = emMessage.getStringAttribute("realname") + "(医生)提醒你";
								content = emMessage.getStringAttribute("contents");
								intent = DoctorPlanActivity_.intent(getApplicationContext()).get();
								// Global.msgCount counts type-11 notes from doctors. Type 14
								// increments Global.newCount instead.
								Global.msgCount++;
								refreshDoctor();
								break;
							case 12:
								uid = emMessage.getIntAttribute("uid");
								userType = emMessage.getIntAttribute("userType");
								realname = emMessage.getStringAttribute("realname");
								title = realname;
								content = realname + "(" + (userType == 1 ? "患者" : "医生") + ")拒绝添加你为好友";
								mainActivity = Global.getMainActivity();
								if (mainActivity != null) {
									mainActivity.refreshDoctor();
								}
								break;
							case 13:
								// Type 13 is handled silently: it deletes the local contact with
								// that uid, if there is one, and refreshes the doctor list without
								// posting a notification.
								flag = false;
								uid = emMessage.getIntAttribute("uid");
								final Contact contact = new Select().from(Contact.class).where("uid=?", uid)
										.executeSingle();
								if (contact != null) {
									contact.delete();
								}
								mainActivity = Global.getMainActivity();
								if (mainActivity != null) {
									mainActivity.refreshDoctor();
								}
								break;
							case 14:
								title = "系统通知";
								content = emMessage.getStringAttribute("title");
								intent = SystemMsgActivity_.intent(getApplicationContext()).get();
								Global.newCount++;
								refreshDoctor();
								break;
							case 15:
								break;
							case 16:
								title = "确认会员";
								content = emMessage.getStringAttribute("realname") + "确认了你的会员服务申请";
								intent = DoctorPlanActivity_.intent(getApplicationContext()).get();
								break;
							case 17:
								title = "拒绝会员";
								content = emMessage.getStringAttribute("realname") + "拒绝了你的会员服务申请";
								break;
							case 18:
								title = "预约取消";
								content = emMessage.getStringAttribute("msgTips");
								break;
						}

					} catch (final EaseMobException e1) {
						e1.printStackTrace();
					}
				} else {
					
					//处理普通的消息
					Contact friend = new Select().from(Contact.class).where("uid = ?", emMessage.getFrom())
							.executeSingle();
					if (friend == null) {
						friend = new Contact();
					}
					// The title and headUrl are read before the attribute update below, so the
					// notification and the stored message use the previous name and avatar.
					title = friend == null ? "" : friend.realname;
					final String headUrl = friend == null ? "" : friend.headUrl;
					final String uid = emMessage.getFrom();
					final String msgId = emMessage.getMsgId();
					// a group message is stored under the group (its conversation), a single one under me
					final String toId = emMessage.getChatType() == EMMessage.ChatType.Chat ? preferences.getInt("uid", 0) + "" : emMessage.getTo();

					//得到通讯表里的各种信息---更新本地数据库
					try {
						// If either attribute is missing, the exception skips the whole update,
						// including friend.save. Otherwise only non-empty values overwrite the
						// stored ones.
						final String frientHeadUrl = emMessage.getStringAttribute("headUrl");
						final String frientRealName = emMessage.getStringAttribute("realName");
						if (friend != null) {
							if (!frientHeadUrl.equals("")) {
								friend.headUrl = frientHeadUrl;
							}
							if (!frientRealName.equals("")) {
								friend.realname = frientRealName;
							}
							friend.uid = emMessage.getFrom();
						}
						// save inserts the row for a new contact or updates the existing one.
						friend.save();
					} catch (final EaseMobException e1) {
						e1.printStackTrace();
					}

					// Only text, image and voice are stored. Any other type is stored nowhere and
					// notifies with empty content.
					if (emMessage.getType() == EMMessage.Type.TXT) {
						final TextMessageBody txtBody = (TextMessageBody) emMessage.getBody();
						// Stored as type 1, not mine and unread; -1 and empty strings fill the
						// unused image and voice slots.
						saveCommnication(txtBody.getMessage(), 1, false, uid, toId, false, -1, "", -1, "", msgId, headUrl);
						// The card check only changes the notification text. The stored message
						// keeps the raw card text.
						if (isBusinessCard(emMessage)) {
							content = "[名片]";
						} else {
							content = txtBody.getMessage();
						}

					} else if (emMessage.getType() == EMMessage.Type.IMAGE) {
						content = "[图片]";
						final ImageMessageBody imagebody = (ImageMessageBody) emMessage.getBody();
						// Images are stored as type 2 with the remote URL.
						saveCommnication("", 2, false, uid,
								toId, false, 2, imagebody.getRemoteUrl(), -1, "", msgId, headUrl);
					} else if (emMessage.getType() == EMMessage.Type.VOICE) {
						content = "[语音]";
						final VoiceMessageBody voiceMessageBody = (VoiceMessageBody) emMessage.getBody();
						// Voice is stored as type 3 with the body's local URL.
						saveCommnication("", 3, false, uid, toId,
								false, -1, "", 2, voiceMessageBody.getLocalUrl(),
								msgId, headUrl);
						final FileMessageBody body = (FileMessageBody) emMessage.getBody();
						body.setDownloadCallback(new EMCallBack() {

							@Override
							public void onSuccess() {
							}

							@Override
							public void onProgress(int progress, String status) {

							}

							@Override
							public void onError(int code, String message) {

							}
						});

					}

					// A single chat opens CommnicationActivity_ with "uid" set to the sender. A
					// group chat passes the group id as "uid" with isGroup set to true and uses
					// the fixed title "群聊".
					if (emMessage.getChatType() == EMMessage.ChatType.Chat) {

						final Bundle bundle1 = new Bundle();
						bundle1.putString("uid", emMessage.getFrom());
						intent = new Intent(context, CommnicationActivity_.class);
						intent.putExtras(bundle1);
					} else {
						title = "群聊";
						final Bundle bundle1 = new Bundle();
						bundle1.putString("uid", emMessage.getTo());
						bundle1.putBoolean("isGroup", true);
						intent = new Intent(context, CommnicationActivity_.class);
						intent.putExtras(bundle1);
					}

					// Chat is posted for every non-system message, whatever its type.
					EventBus.getDefault().post(new Chat());

				}
				// Uses the pre-builder Notification API. Id 1 with request code 0 and
				// FLAG_UPDATE_CURRENT means each new notification replaces the previous one and
				// its PendingIntent extras.
				if (flag) {
					final NotificationManager notificationManager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					final Notification notification = new Notification(R.drawable.ic_launcher, title,
							System.currentTimeMillis());
					final PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					notification.setLatestEventInfo(context, title, content, pi);
					// The defaults start at 0. Ring only gives DEFAULT_SOUND (1), shake only gives
					// DEFAULT_VIBRATE (2), and both give 1 + 2 = 3, the same as OR-ing the two
					// distinct bits.
					if (preferences.getBoolean("tip_ring", true)) {
						notification.defaults = Notification.DEFAULT_SOUND;
					}
					if (preferences.getBoolean("tip_shake", true)) {
						notification.defaults += Notification.DEFAULT_VIBRATE;
					}
					// Plain assignment: the notification is removed when tapped, and this replaces
					// any other flag value.
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					notificationManager.notify(1, notification);
				}
			}
		}

	}

	/**
	 * Subscribers to DoctorOpinion on the default EventBus do the actual refresh.
	 */
	private void refreshDoctor() {
		EventBus.getDefault().post(new DoctorOpinion());
	}

	/**
	 * Builds and saves one Commnication owned by the current uid and returns it. type 1 stores
	 * text, 2 stores the image URL with imageFlag 2, and 3 stores the local voice path with
	 * voiceFlag 1. For isMine rows the user's own headUrl preference replaces the passed one.
	 */
	private Commnication saveCommnication(final String content, final int type, final boolean isMine,
			final String fromId, final String toId, final boolean isRead, final int imageFlag, final String imageUrl,
			final int voiceFlag, final String voiceUrl, final String msgId, final String headUrl) {
		final Commnication commnication = new Commnication();
		commnication.isMine = isMine;
		commnication.fromId = fromId;
		commnication.toId = toId;
		commnication.type = type;
		commnication.uid = preferences.getInt("uid", 0) + "";
		commnication.isRead = isRead;
		commnication.MsgId = msgId;
		commnication.headUrl = headUrl;
		if (isMine) {
			commnication.headUrl = preferences.getString("headUrl", "");
		}
		switch (type) {
			case 1:
				commnication.messsage = content;
				break;
			case 2:
				commnication.imageFlag = 2;
				commnication.bitmapUrl = imageUrl;
				Tools.print(imageUrl);
				break;
			case 3:
				commnication.voiceFlag = 1;
				commnication.voiceLocal = voiceUrl;
				break;
			default:
				break;
		}
		commnication.save();
		return commnication;
	}

	/**
	 * Rebuilds the user's contact list on a new thread by requesting page 1 with pagesize 1000, so
	 * at most 1000 friends come back.
	 */
	public void getContactData() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				final String url = "https://203.0.113.10:7959/api/relationship/getFriends";
				final List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("token", preferences.getString("token", "")));
				params.add(new BasicNameValuePair("page", "1"));
				params.add(new BasicNameValuePair("pagesize", "1000"));
				final String param = URLEncodedUtils.format(params, "UTF-8");

				final HttpGet getMethod = new HttpGet(HttpUtil.mapUrl(url + "?" + param));
				final HttpClient httpClient = new DefaultHttpClient();
				try {
					final HttpResponse response = httpClient.execute(getMethod);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						final String json = "" + EntityUtils.toString(response.getEntity(), "utf-8");
						final RequestsResult requestResult = Tools.getGson().fromJson(json, RequestsResult.class);
						// Only on result code 0 are all Contact rows whose userid is the current
						// uid deleted. If data is null, that delete still happens and no rows are
						// written back.
						if (requestResult.getCode() == 0) {
							final List<Request> listPeer = requestResult.getData();
							new Delete().from(Contact.class)
									.where("userid = ?", preferences.getInt("uid", 0)).execute();
							if (listPeer != null) {
								// The saves are batched in one transaction. endTransaction in
								// finally rolls it back when setTransactionSuccessful was not
								// reached.
								ActiveAndroid.beginTransaction();
								try {
									for (final Request request : listPeer) {
										// After the delete, this lookup can only find a row with
										// this uid whose userid differs. Such a row is reused and
										// then owned by the current user.
										Contact contact = new Select().from(Contact.class).where("uid=?", request.getUid()).executeSingle();

										if (contact==null)
										{
											contact = new Contact();
										}

										contact.uid = request.getUid() + "";

										contact.token = request.getToken();
										contact.mobile = request.getMobile();
										contact.nickname = request.getNickname();
										contact.sex = request.getSex();
										contact.userType = request.getUserType();
										contact.realname = request.getRealname();
										contact.headUrl = request.getHeadUrl();

										contact.userid = preferences.getInt("uid", 0) + "";
										contact.save();
									}
									ActiveAndroid.setTransactionSuccessful();
								} finally {
									ActiveAndroid.endTransaction();
								}

							}
						}
					}
				} catch (final ClientProtocolException e) {
					e.printStackTrace();
				} catch (final Exception e) {
					e.printStackTrace();
				} finally {
					// The connection manager is shut down on every path, including parse errors.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}).start();
	}

	/**
	 * uid -1 is skipped. Otherwise it fetches one user on a new thread and, on code 0, saves a new
	 * Contact row owned by the current uid without looking for an existing row with that uid.
	 */
	public void saveUserInfo(final int uid) {
		if (uid != -1) {

			new Thread(new Runnable() {

				@Override
				public void run() {
					final String url = "https://203.0.113.10:7959/api/user/info";
					final List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("token", preferences.getString("token", "")));
					params.add(new BasicNameValuePair("uid", uid + ""));
					final String param = URLEncodedUtils.format(params, "UTF-8");

					final HttpGet getMethod = new HttpGet(HttpUtil.mapUrl(url + "?" + param));
					final HttpClient httpClient = new DefaultHttpClient();
					try {
						final HttpResponse response = httpClient.execute(getMethod);
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							final String json = "" + EntityUtils.toString(response.getEntity(), "utf-8");
							UserInfoResult userInfoResult;
							try {
								userInfoResult = Tools.getGson().fromJson(json, UserInfoResult.class);
								if (userInfoResult.getCode() == 0) {
									final UserInfo userInfo = userInfoResult.getData();
									if (userInfo != null) {
										final Contact contact = new Contact();
										contact.uid = userInfo.getUid() + "";
										contact.token = userInfo.getToken();
										contact.mobile = userInfo.getMobile();
										contact.nickname = userInfo.getNickname();
										contact.sex = userInfo.getSex();
										contact.userType = userInfo.getUserType();
										contact.realname = userInfo.getRealname();
										contact.headUrl = userInfo.getHeadUrl();

										contact.userid = preferences.getInt("uid", 0) + "";
										contact.save();
									}
								}
							} catch (final Exception e) {
								e.printStackTrace();
							}

						}
					} catch (final ClientProtocolException e) {
						e.printStackTrace();
					} catch (final IOException e) {
						e.printStackTrace();
					} finally {
						httpClient.getConnectionManager().shutdown();
					}
				}
			}).start();
		}
	}

	/**
	 * Clears Global and unregisters the receiver, then starts the service again. The first try
	 * keeps a failed unregister, for example with a null receiver, from preventing the restart.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();
		try {
			Global.setMyService(null);
			getApplicationContext().unregisterReceiver(msgReceiver);
			msgReceiver = null;
		} catch (final Exception e) {
			e.printStackTrace();
		}
		try {
			final Intent localIntent = new Intent(getApplicationContext(), MyService.class);
			getApplicationContext().startService(localIntent);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Connection callbacks keep Global's login flag in step with the chat connection.
	 */
	public class MyConnectionListener implements ConnectionListener {

		/**
		 * 当连接到服务器之后，这里回调
		 */
		@Override
		public void onConnected() {
			Tools.print("onConected()");
			Global.setIsLogin(true);
		}

		/**
		 * 当与服务器断开连接时，这里回调
		 */
		@Override
		public void onDisConnected(String errorString) {
			// Acts only while logged in and clears the flag at the end, so later disconnects are
			// ignored until onConnected or a new login sets it again.
			if (Global.getIsLogin()) {
				// An error text containing "conflict" is treated as this account signing in
				// elsewhere.
				if (errorString != null && errorString.contains("conflict")) {
					Tools.print("账号在别处登录，被迫下线");
					Global.setIsLogin(false);
					// Clearing "login" makes every later loginIM call do nothing until the login
					// screen stores credentials again.
					editor.putBoolean("login", false);
					editor.commit();

					EMChatManager emChatManager = EMChatManager.getInstance();
					if (emChatManager != null) {
						emChatManager.logout();
					}
					// The dialog cannot be cancelled and keylistener swallows the first back
					// press, so only the button dismisses it.
					AlertDialog alertDialog = new AlertDialog.Builder(getApplicationContext())
							.setMessage("账号在别处登录，被迫下线").setOnKeyListener(keylistener).setCancelable(false)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									MainActivity mainActivity = Global.getMainActivity();
									if (mainActivity != null) {
										mainActivity.clearAllActivity(MainActivity_.class);
										mainActivity.exit();
									}
									// NEW_TASK is required to start an activity from the service
									// context. The login screen also stays out of recents.
									Intent intent = LoginActivity_.intent(getApplicationContext()).get();
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
									startActivity(intent);
								}
							}).create();
					// A dialog on the application context needs a system-alert window type, which
					// needs the overlay permission on the platform.
					alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					alertDialog.show();

				} else {
					// For other disconnects a toast explains whether the device has any network at
					// all.
					if (NetUtils.hasNetwork(getApplicationContext())) {
						Tools.print("连接不到聊天服务器");
						Toast.makeText(getApplicationContext(), "连接不到聊天服务器", Toast.LENGTH_SHORT).show();
					} else {
						Tools.print("当前网络不可用，请检查网络设置");
						Toast.makeText(getApplicationContext(), "当前网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
					}
				}
				Global.setIsLogin(false);
			}
		}

		@Override
		public void onReConnected() {
			Tools.print("onReConnected()");
		}

		@Override
		public void onReConnecting() {
			Tools.print("onReConnecting()");
		}

		@Override
		public void onConnecting(final String progress) {
			Tools.print("onConnecting():progress");
		}
	}

	// 拦截返回键dialog事件
	DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Consumes only the first back press (repeat count 0). Held-key repeats are passed on.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				return true;
			} else {
				return false;
			}
		}
	};

	public class MessageServiceBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			Tools.print("service");

			// The intent extras are only logged. The message itself is fetched from the SDK by
			// msgid, and show() ignores a null result.
			final String msgId = intent.getStringExtra("msgid");
			final String msgFrom = intent.getStringExtra("from");
			final int msgType = intent.getIntExtra("type", 0);
			final String msgBody = intent.getStringExtra("body");

			Tools.print("new message id:" + msgId + " from:" + msgFrom + " type:" + msgType + " body:" + msgBody);

			final EMMessage message = EMChatManager.getInstance().getMessage(msgId);

			Tools.print(message);
			show(getApplicationContext(), message);
		}
	}

	/**
	 * get all the group information from server
	 */
	public void getAllGroup() {
		// Loads the groups into the SDK on a new thread. Nothing here keeps the result.
		Tools.print("获取群信息");
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					EMGroupManager.getInstance().getGroupsFromServer();
					Tools.print("获取群信息");
				} catch (final EaseMobException e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * Removes the friend on the server, then deletes the local row on code 0. A missing local row
	 * lands in the inner catch.
	 */
	private void removeFriend(final int uid) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				final String url = "https://203.0.113.10:7959/api/relationship/remove";
				final List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("token", preferences.getString("token", "")));
				params.add(new BasicNameValuePair("uid", uid + ""));
				final String param = URLEncodedUtils.format(params, "UTF-8");

				final HttpGet getMethod = new HttpGet(HttpUtil.mapUrl(url + "?" + param));
				final HttpClient httpClient = new DefaultHttpClient();
				try {
					final HttpResponse response = httpClient.execute(getMethod);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						final String json = "" + EntityUtils.toString(response.getEntity(), "utf-8");
						Tools.print(json);
						final RequestsResult requestResult = Tools.getGson().fromJson(json, RequestsResult.class);
						if (requestResult.getCode() == 0) {
							try {
								final Contact contact = new Select().from(Contact.class).where("uid=?", uid)
										.executeSingle();
								contact.delete();
							} catch (final Exception e) {
								e.printStackTrace();
							}
						}
					}
				} catch (final ClientProtocolException e) {
					e.printStackTrace();
				} catch (final Exception e) {
					e.printStackTrace();
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
		}).start();
	}

	/**
	 * 判断是否名片类型
	 */
	private boolean isBusinessCard(final EMMessage message) {
		final TextMessageBody txtBody = (TextMessageBody) message.getBody();
		final String content = txtBody.getMessage();
		// A card is text longer than 20 characters that starts with the ten characters
		// "#*card*#:{" and ends with "}". For example, "#*card*#:{" followed by "\"uid\":\"7\"}"
		// is exactly 20 characters long, so it is rejected; one more character makes it a card.
		if (content.length() > 20) {
			final String headString = content.substring(0, 10);
			final String endString = content.substring(content.length() - 1, content.length());
			// The substring from index 9, which keeps the opening brace, is only printed.
			final String json = content.substring(10 - 1, content.length());
			Tools.print("json:" + json);
			if (headString.equals("#*card*#:{") && endString.equals("}")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The handler is bound to the looper of the thread that built the service. Returning false
	 * also lets Handler.handleMessage run, and its default does nothing.
	 */
	private Handler handler=new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
		  switch (msg.what) {
		  case UN_READ_MSG:
			  MainActivity mainActivity = Global.getMainActivity();
			 if (mainActivity != null) {
			     mainActivity.getUnMsg();
			 }
		        break;

		  default:
			break;
		}
			return false;
		}
	});
	
}
