/*
 * Chat screen for one peer or one group: it sends text, picture and voice messages through the
 * chat SDK and shows this conversation's rows from the local Commnication table. init resolves the
 * title, wires the message list, the emoticon pager and the press-to-speak button, then marks
 * everything read and loads the list. Each send path builds a row with newRow and hands it to
 * send, which saves the row and reloads; incoming messages arrive as Chat events that run the same
 * mark-read and reload. Gallery and camera pictures come back through onActivityResult, and
 * cameraPath is kept across recreation so a photo can still be sent if the activity was rebuilt
 * meanwhile.
 */
package com.cyvevio.patient.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.Commnication;
import cn.madeapps.android.library.movingdoctor.entity.Contact;
import cn.madeapps.android.library.movingdoctor.eventbus.entity.Chat;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.cyvevio.patient.R;
import com.cyvevio.patient.adapter.CommnicationListViewAdapter;
import com.cyvevio.patient.ui.base.BaseActivity;
import com.cyvevio.patient.utils.Emo;
import com.cyvevio.patient.utils.Global;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 聊天界面（单聊 / 群聊）
 *
 * Not annotated: CommnicationActivity_ binds the views and the extras (uid, isGroup,
 * groupName), wires the clicks to {@link #click(View)} and then calls {@link #init()}.
 * Messages go out through EMChatManager to uid (a group id when isGroup) and every message of the
 * conversation, sent or received (MyService stores the received ones), is a Commnication row:
 * uid = my uid; a 1:1 message from me has fromId = me, toId = the peer, one to me fromId = the
 * peer, toId = me; a group message has toId = the group id.
 */
public class CommnicationActivity extends BaseActivity {

	/**
	 * Request codes that tell onActivityResult whether a gallery pick or a camera shot has
	 * returned.
	 */
	private static final int REQUEST_PICK_PICTURE = 1;
	private static final int REQUEST_TAKE_PHOTO = 2;
	/** Emoticons on one page of vp_emo (3 rows of expression_gridview's 7 columns). */
	private static final int EMO_PAGE_SIZE = 21;
	/**
	 * Items of the quick-reply dialog; the tapped index is read back from this same array.
	 */
	private static final String[] QUICK_REPLIES = { "您好", "谢谢医生", "好的",
			"请问什么时候方便？", "我明白了" };

	EditText et_content;
	ImageView mic_image;
	ImageView iv_voice;
	RelativeLayout rl_emo;
	LinearLayout btn_press_to_speak;
	LinearLayout ll_emo_point;
	ImageView iv_menu;
	ImageView iv_quick_reply;
	ListView lv_commnication;
	ImageView iv_pic;
	ViewPager vp_emo;
	Button btn_send;
	RelativeLayout recordingContainer;
	TextView tv_patient_name;
	ImageView iv_takephoto;
	LinearLayout ll_menu;
	TextView tv_back;

	// extras
	String uid;
	boolean isGroup;
	String groupName;

	/**
	 * Owner uid of every stored row; it stays "" until init, so loadMessages and newRow give wrong
	 * results if called earlier.
	 */
	private String myUid = "";
	private List<Commnication> list = null;
	private CommnicationListViewAdapter adapter = null;

	/**
	 * Target file of the camera shot, set before the camera app starts and read when it returns.
	 */
	private String cameraPath = null;

	/**
	 * Non-null only while a recording runs; finishRecording and stopRecording use it as the guard.
	 */
	private MediaRecorder recorder = null;
	private File voiceFile = null;
	/**
	 * Start time in milliseconds, used to compute the recording length in whole seconds.
	 */
	private long recordStart = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the photo path when the activity was recreated while the camera app was
			// open.
			cameraPath = savedInstanceState.getString("cameraPath");
		}
		// Paired with unregister in onDestroy; events can arrive before init runs, which is why
		// onEventMainThread checks the adapter.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("cameraPath", cameraPath);
	}

	void init() {
		// Turns the numeric uid into the string form stored in the uid and fromId columns.
		myUid = getUid() + "";
		// A missing extra becomes "", so the queries and equals calls below do not fail; send
		// refuses to send to "".
		if (uid == null) {
			uid = "";
		}
		// When the group name extra is missing it is looked up among the SDK's groups; if still
		// not found the group id is used as the title.
		if (isGroup && (groupName == null || groupName.equals(""))) {
			groupName = findGroupName(uid);
		}
		if (isGroup) {
			tv_patient_name.setText(groupName == null || groupName.equals("") ? uid : groupName);
		} else {
			// A 1:1 title comes from the local Contact table, falling back to the peer's uid when
			// there is no contact or no name.
			Contact contact = new Select().from(Contact.class).where("uid = ?", uid).executeSingle();
			tv_patient_name.setText(contact == null || contact.realname == null
					|| contact.realname.equals("") ? uid : contact.realname);
		}

		list = new ArrayList<Commnication>();
		adapter = new CommnicationListViewAdapter(this, R.layout.commnication_list_item, list);
		lv_commnication.setAdapter(adapter);
		lv_commnication.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hideKeyboard();
					rl_emo.setVisibility(View.GONE);
					ll_menu.setVisibility(View.GONE);
				}
				// Returning false leaves the touch to the list, so it still scrolls while the
				// keyboard and panels close.
				return false;
			}
		});

		initEmo();

		btn_press_to_speak.setOnTouchListener(new PressToSpeakListener());

		// Rows are marked read before they are loaded, so the first display already shows them as
		// read.
		markRead();
		refresh();
	}

	void click(View view) {
		switch (view.getId()) {
			case R.id.tv_back:
				finish();
				break;
			case R.id.iv_menu:
				if (ll_menu.getVisibility() == View.VISIBLE) {
					ll_menu.setVisibility(View.GONE);
				} else {
					hideKeyboard();
					rl_emo.setVisibility(View.GONE);
					ll_menu.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.iv_emo:
				if (rl_emo.getVisibility() == View.VISIBLE) {
					rl_emo.setVisibility(View.GONE);
				} else {
					hideKeyboard();
					setVoiceMode(false);
					ll_menu.setVisibility(View.GONE);
					rl_emo.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.iv_voice:
				// Enters voice mode when the press-to-speak button is hidden and leaves it when it
				// is shown.
				setVoiceMode(btn_press_to_speak.getVisibility() != View.VISIBLE);
				break;
			case R.id.iv_quick_reply:
				showQuickReply();
				break;
			case R.id.iv_pic:
				ll_menu.setVisibility(View.GONE);
				pickPicture();
				break;
			case R.id.iv_takephoto:
				ll_menu.setVisibility(View.GONE);
				takePhoto();
				break;
			case R.id.btn_send:
				String text = et_content.getText().toString();
				// Blank or whitespace-only input is rejected, but non-blank text is sent
				// untrimmed.
				if (text.trim().length() == 0) {
					showMessage("请输入内容");
					return;
				}
				sendText(text);
				et_content.setText("");
				break;
			default:
				break;
		}
	}

	/** Refreshes the list while the chat is open (MyService posts Chat on each incoming message). */
	public void onEventMainThread(Chat chat) {
		// A Chat event before init has created the adapter is ignored; after that, every event
		// reloads this conversation, whichever conversation the message belongs to.
		if (adapter == null) {
			return;
		}
		markRead();
		refresh();
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		// Discards any recording still running, file included.
		stopRecording(false);
		if (adapter != null) {
			adapter.stopPlayVoice();
		}
		super.onDestroy();
	}

	// ------------------------------------------------------------------ messages

	/** This conversation's stored messages, oldest first. */
	private List<Commnication> loadMessages() {
		List<Commnication> rows;
		if (isGroup) {
			// A group conversation is every row addressed to the group id, whoever sent it.
			rows = new Select().from(Commnication.class)
					.where("uid = ? and toId = ?", myUid, uid).execute();
		} else {
			// A 1:1 conversation matches both directions: from the peer to me, and from me to the
			// peer.
			rows = new Select().from(Commnication.class)
					.where("uid = ? and ((fromId = ? and toId = ?) or (fromId = ? and toId = ?))",
							myUid, uid, myUid, myUid, uid).execute();
		}
		// Sorting by row id puts rows in the order they were saved; rows without an id go last.
		Collections.sort(rows, new Comparator<Commnication>() {
			@Override
			public int compare(Commnication lhs, Commnication rhs) {
				long l = lhs.getId() == null ? Long.MAX_VALUE : lhs.getId();
				long r = rhs.getId() == null ? Long.MAX_VALUE : rhs.getId();
				// Compares instead of subtracting so Long.MAX_VALUE cannot overflow: ids 5 and MAX
				// give -1.
				return l < r ? -1 : (l == r ? 0 : 1);
			}
		});
		return rows;
	}

	private void refresh() {
		list.clear();
		list.addAll(loadMessages());
		adapter.notifyDataSetChanged();
		if (!list.isEmpty()) {
			// Scrolls to the newest message after each reload.
			lv_commnication.setSelection(list.size() - 1);
		}
	}

	/** Resets the chat service's unread count and marks the stored rows read. */
	private void markRead() {
		try {
			// A failure in the SDK call is only printed, so the local rows are still marked read.
			EMChatManager.getInstance().getConversation(uid).resetUnreadMsgCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
		List<Commnication> rows = loadMessages();
		// All changed rows are saved in one transaction, and rows already read are not saved
		// again.
		ActiveAndroid.beginTransaction();
		try {
			for (Commnication row : rows) {
				if (!row.isRead) {
					row.isRead = true;
					row.save();
				}
			}
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
	}

	private Commnication newRow(int type) {
		// type is 1 for text, 2 for picture and 3 for voice, as the send methods pass it; rows
		// sent by me start out read.
		Commnication row = new Commnication();
		row.isMine = true;
		row.uid = myUid;
		row.fromId = myUid;
		row.toId = uid;
		row.type = type;
		row.isRead = true;
		row.headUrl = getHeadUrl();
		return row;
	}

	private void sendText(String text) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody(text));
		Commnication row = newRow(1);
		row.messsage = text;
		send(message, row);
	}

	private void sendImage(File file) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
		message.addBody(new ImageMessageBody(file));
		Commnication row = newRow(2);
		// shown through the image loader, which reads file:// URIs as well
		row.imageFlag = 2;
		row.bitmapUrl = Uri.fromFile(file).toString();
		send(message, row);
	}

	private void sendVoice(File file, int seconds) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VOICE);
		message.addBody(new VoiceMessageBody(file, seconds));
		Commnication row = newRow(3);
		row.voiceFlag = 1;
		row.voiceLocal = file.getAbsolutePath();
		send(message, row);
	}

	private void send(EMMessage message, Commnication row) {
		// Without a target nothing is sent and no row is stored.
		if (uid.equals("")) {
			showMessage("发送失败");
			return;
		}
		message.setReceipt(uid);
		// The receipt is the peer uid or the group id, and the chat type tells the SDK which of
		// the two it is.
		message.setChatType(isGroup ? EMMessage.ChatType.GroupChat : EMMessage.ChatType.Chat);
		// the names MyService reads on the other side
		message.setAttribute("headUrl", getHeadUrl());
		message.setAttribute("realName", getRealname());
		// The send runs asynchronously; the error callback may come off the UI thread, so its
		// message is posted with runOnUiThread.
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
				Tools.print("消息发送成功");
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, final String error) {
				Tools.print("消息发送失败:" + code + " " + error);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showMessage("发送失败");
					}
				});
			}
		});
		// The row is stored right away with the SDK message id, before the callback reports the
		// outcome, and the callbacks do not change it.
		row.MsgId = message.getMsgId();
		row.save();
		refresh();
	}

	// ------------------------------------------------------------------ input modes

	private void setVoiceMode(boolean voice) {
		// Voice mode hides the keyboard, both panels and the text input, leaving only the
		// press-to-speak button.
		if (voice) {
			hideKeyboard();
			rl_emo.setVisibility(View.GONE);
			ll_menu.setVisibility(View.GONE);
			et_content.setVisibility(View.GONE);
			btn_send.setVisibility(View.GONE);
			btn_press_to_speak.setVisibility(View.VISIBLE);
		} else {
			btn_press_to_speak.setVisibility(View.GONE);
			et_content.setVisibility(View.VISIBLE);
			btn_send.setVisibility(View.VISIBLE);
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && et_content != null) {
			imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0);
		}
	}

	private void showQuickReply() {
		new AlertDialog.Builder(this).setTitle("快捷回复")
				.setItems(QUICK_REPLIES, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setVoiceMode(false);
						ll_menu.setVisibility(View.GONE);
						// The chosen reply replaces the input text with the cursor at its end; it
						// is sent only when btn_send is tapped.
						et_content.setText(QUICK_REPLIES[which]);
						et_content.setSelection(et_content.getText().length());
					}
				}).show();
	}

	// ------------------------------------------------------------------ emoticons

	private void initEmo() {
		// Ceiling division: 50 emoticons give (50+20)/21 = 3 pages holding 21, 21 and 8.
		int pages = (Emo.emoText.length + EMO_PAGE_SIZE - 1) / EMO_PAGE_SIZE;
		final List<View> pageViews = new ArrayList<View>();
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int p = 0; p < pages; p++) {
			View page = inflater.inflate(R.layout.expression_gridview, null);
			GridView gridView = (GridView) page.findViewById(R.id.gridview);
			final int first = p * EMO_PAGE_SIZE;
			// Each page keeps its first index and size; with 50 emoticons the third page starts at
			// 42 and holds min(21, 8) = 8.
			final int count = Math.min(EMO_PAGE_SIZE, Emo.emoText.length - first);
			gridView.setAdapter(new EmoAdapter(first, count));
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position within the page plus the page's first index gives the global
					// emoticon index.
					insertEmo(first + position);
				}
			});
			pageViews.add(page);
		}
		vp_emo.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pageViews.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The page views themselves serve as the pager's keys.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = pageViews.get(position);
				// Pages are inflated once in initEmo; the pager only attaches them here and
				// detaches them in destroyItem.
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});

		ll_emo_point.removeAllViews();
		// 8 dp converted to pixels; half of it on each side leaves an 8 dp gap between dots.
		int size = (int) (8 * getResources().getDisplayMetrics().density);
		for (int p = 0; p < pages; p++) {
			View point = new View(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.leftMargin = size / 2;
			params.rightMargin = size / 2;
			ll_emo_point.addView(point, params);
		}
		selectEmoPoint(0);
		vp_emo.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectEmoPoint(position);
			}
		});
	}

	private void selectEmoPoint(int page) {
		for (int i = 0; i < ll_emo_point.getChildCount(); i++) {
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			// Each call paints a fresh oval for every dot, dark grey for the selected page and
			// light grey for the rest.
			dot.setColor(i == page ? 0xFF666666 : 0xFFCCCCCC);
			ll_emo_point.getChildAt(i).setBackgroundDrawable(dot);
		}
	}

	/** Puts the emoticon's text code (e.g. "[哈哈]") at the cursor. */
	private void insertEmo(int index) {
		// Selection is -1 when the field has no cursor, so both ends are clamped to 0 and ordered;
		// any selected text is replaced.
		int start = Math.max(et_content.getSelectionStart(), 0);
		int end = Math.max(et_content.getSelectionEnd(), 0);
		et_content.getText().replace(Math.min(start, end), Math.max(start, end), Emo.emoText[index]);
	}

	private class EmoAdapter extends BaseAdapter {
		private final int first;
		private final int count;

		EmoAdapter(int first, int count) {
			this.first = first;
			this.count = count;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			return Emo.emoText[first + position];
		}

		@Override
		public long getItemId(int position) {
			// The global emoticon index serves as the item id.
			return first + position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused and only its image and description change.
			if (convertView == null) {
				convertView = LayoutInflater.from(CommnicationActivity.this)
						.inflate(R.layout.row_expression, null);
			}
			ImageView iv = (ImageView) convertView.findViewById(R.id.iv_expression);
			iv.setImageResource(Emo.emoRes[first + position]);
			iv.setContentDescription(Emo.emoText[first + position]);
			return convertView;
		}
	}

	// ------------------------------------------------------------------ pictures

	private void pickPicture() {
		// Opens a picker on the external image store; the chosen item comes back as
		// REQUEST_PICK_PICTURE.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		try {
			startActivityForResult(intent, REQUEST_PICK_PICTURE);
		} catch (ActivityNotFoundException e) {
			showMessage("没有可用的相册");
		}
	}

	private void takePhoto() {
		File dir = new File(Global.photoPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, "chat_" + System.currentTimeMillis() + ".jpg");
		// The camera app writes to the EXTRA_OUTPUT file and returns no path, so the path is
		// stored before the launch.
		cameraPath = file.getAbsolutePath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		try {
			startActivityForResult(intent, REQUEST_TAKE_PHOTO);
		} catch (ActivityNotFoundException e) {
			showMessage("没有可用的相机");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored without a message.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
			case REQUEST_PICK_PICTURE:
				if (data != null && data.getData() != null) {
					File file = toFile(data.getData());
					if (file != null) {
						sendImage(file);
					} else {
						showMessage("找不到图片");
					}
				}
				break;
			case REQUEST_TAKE_PHOTO:
				// A missing or empty file gives length 0 and counts as a failed shot.
				if (cameraPath != null && new File(cameraPath).length() > 0) {
					sendImage(new File(cameraPath));
				} else {
					showMessage("拍照失败");
				}
				break;
			default:
				break;
		}
	}

	/** The picked picture as a file: its own path when it has one, else a copy under photoPath. */
	private File toFile(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			File file = new File(uri.getPath());
			return file.exists() ? file : null;
		}
		Cursor cursor = null;
		try {
			// Asks the media store for the picture's file path; when that file exists it is sent
			// as is, without a copy.
			cursor = getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(0);
				if (path != null && new File(path).exists()) {
					return new File(path);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Otherwise the content is copied into photoPath under a timestamped name, and that copy
		// is sent.
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			File dir = new File(Global.photoPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir, "chat_" + System.currentTimeMillis() + ".jpg");
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			// Any read or write error returns null, which the caller reports as a missing picture.
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// ------------------------------------------------------------------ voice

	/** Records while btn_press_to_speak is held; releasing above the button cancels. */
	private class PressToSpeakListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setPressed(true);
					startRecording();
					// Consuming the down event is what makes the up and cancel events of the same
					// gesture reach this listener.
					return true;
				case MotionEvent.ACTION_UP:
					v.setPressed(false);
					// Y is relative to the button, so releasing at -30 px, above its top edge,
					// cancels the recording.
					finishRecording(event.getY() >= 0);
					return true;
				case MotionEvent.ACTION_CANCEL:
					v.setPressed(false);
					finishRecording(false);
					return true;
				default:
					return true;
			}
		}
	}

	private void startRecording() {
		// Any earlier recording is stopped and its file discarded, and voice playback is stopped
		// so it is not recorded.
		stopRecording(false);
		adapter.stopPlayVoice();
		File dir = new File(Global.path + "/voice/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		voiceFile = new File(dir, "voice_" + System.currentTimeMillis() + ".amr");
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(voiceFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
			// recordStart is set only after start() succeeds.
			recordStart = System.currentTimeMillis();
			recordingContainer.setVisibility(View.VISIBLE);
			mic_image.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the recorder is released and cleared, so the later finishRecording does
			// nothing.
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
			showMessage("录音失败");
		}
	}

	private void finishRecording(boolean send) {
		if (recorder == null) {
			return;
		}
		// Length is truncated to whole seconds: 1.9 s gives 1 and is sent, 0.8 s gives 0 and is
		// rejected.
		int seconds = (int) ((System.currentTimeMillis() - recordStart) / 1000);
		// The file is captured and kept by stopRecording(true) so that the choice of sending or
		// deleting it is made here.
		File file = voiceFile;
		boolean recorded = stopRecording(true);
		if (!send) {
			file.delete();
			return;
		}
		// A recording that did not stop cleanly or lasted under one second is deleted, not sent.
		if (!recorded || seconds < 1) {
			file.delete();
			showMessage("录音时间太短");
			return;
		}
		sendVoice(file, seconds);
	}

	/** Stops a running recording; true when it ended cleanly. keep=false also drops the file. */
	private boolean stopRecording(boolean keep) {
		// The recording overlay is hidden even when nothing is recording.
		if (recordingContainer != null) {
			recordingContainer.setVisibility(View.GONE);
		}
		if (recorder == null) {
			return false;
		}
		boolean ok = true;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop() right after start() has no data
			ok = false;
		}
		recorder.release();
		recorder = null;
		// With keep false the recorded file is deleted as well.
		if (!keep && voiceFile != null) {
			voiceFile.delete();
		}
		return ok;
	}

	// ------------------------------------------------------------------ groups

	private String findGroupName(String groupId) {
		try {
			// Searches the SDK's known groups by id; no match or an exception yields null, and
			// init then shows the group id.
			List<EMGroup> groups = EMGroupManager.getInstance().getAllGroups();
			if (groups != null) {
				for (EMGroup group : groups) {
					if (groupId.equals(group.getGroupId())) {
						return group.getGroupName();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
