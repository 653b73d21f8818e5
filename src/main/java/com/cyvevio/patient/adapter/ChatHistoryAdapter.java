/*
 * Fills one row per chat conversation, reusing row views through ViewHolder. For each row it looks
 * up a local Contact whose uid is the conversation's user name. It falls back to a matching group
 * name and then to the raw name. It renders the last message with emoticon images, formats its
 * time and shows the unread count.
 */
package com.cyvevio.patient.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.Contact;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.activeandroid.query.Select;
import com.cyvevio.patient.R;
import com.cyvevio.patient.utils.Emo;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Recent conversations (CommunicationFragment): the peer's or group's name, the last message,
 * its time and the unread count.
 */
public class ChatHistoryAdapter extends ArrayAdapter<EMConversation> {

	private LayoutInflater inflater;
	private int itemLayout;

	public ChatHistoryAdapter(Context context, int itemLayout, List<EMConversation> list) {
		super(context, itemLayout, list);
		this.itemLayout = itemLayout;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its views are cached in the tag; a recycled row reuses them.
		if (convertView == null) {
			convertView = inflater.inflate(itemLayout, null);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.unread = (TextView) convertView.findViewById(R.id.unread_msg_number);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		EMConversation conversation = getItem(position);
		String key = conversation.getUserName();

		// 名字：联系人的真实姓名，群的名字，否则会话名
		String name = null;
		String headUrl = null;
		// Queries the local database on every bind, matching uid against the conversation key.
		Contact contact = new Select().from(Contact.class).where("uid = ?", key).executeSingle();
		if (contact != null) {
			name = contact.realname;
			headUrl = contact.headUrl;
		}
		if (name == null || name.equals("")) {
			name = groupName(key);
		}
		// Falls back to the key when neither contact nor group gives a non-empty name.
		holder.name.setText(name == null || name.equals("") ? key : name);
		if (contact != null) {
			Tools.setImageRound(headUrl, holder.avatar);
		} else {
			// Cleared for non-contacts, so a recycled row does not keep another row's avatar.
			holder.avatar.setImageDrawable(null);
		}

		EMMessage last = conversation.getLastMessage();
		if (last != null) {
			// the text is escaped, so only the emoticon codes become HTML (images)
			holder.message.setText(Html.fromHtml(
					StringUtils.replaceEach(TextUtils.htmlEncode(content(last)), Emo.emoText, Emo.getExpressionIMG()),
					Emo.getImagegetter(getContext()), null));
			// Shows only the hour and minute of the last message's timestamp, with no date.
			holder.time.setText(new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(last.getMsgTime())));
		} else {
			holder.message.setText("");
			holder.time.setText("");
		}

		int unread = conversation.getUnreadMsgCount();
		if (unread > 0) {
			// Counts above 99 show as "99+", so 150 shows "99+". A count of 0 hides the badge.
			holder.unread.setText(unread > 99 ? "99+" : String.valueOf(unread));
			holder.unread.setVisibility(View.VISIBLE);
		} else {
			holder.unread.setVisibility(View.GONE);
		}
		return convertView;
	}

	/** The last message as one line: its text, or [图片] / [语音]. */
	private static String content(EMMessage message) {
		if (message.getType() == EMMessage.Type.TXT) {
			String text = ((TextMessageBody) message.getBody()).getMessage();
			// A null text body gives an empty string, so htmlEncode never receives null.
			return text == null ? "" : text;
		} else if (message.getType() == EMMessage.Type.IMAGE) {
			return "[图片]";
		} else if (message.getType() == EMMessage.Type.VOICE) {
			return "[语音]";
		}
		return "";
	}

	/**
	 * Scans every group the chat SDK returns for an exact id match. Returns null when there is no
	 * list or no match, which the caller treats like an empty name.
	 */
	private static String groupName(String groupId) {
		List<EMGroup> groups = EMGroupManager.getInstance().getAllGroups();
		if (groups != null) {
			for (EMGroup group : groups) {
				if (groupId.equals(group.getGroupId())) {
					return group.getGroupName();
				}
			}
		}
		return null;
	}

	static class ViewHolder {
		ImageView avatar;
		TextView name;
		TextView message;
		TextView time;
		TextView unread;
	}
}
