/*
 * Renders chat messages either as the user's own bubble or as the other party's. Each message is
 * emoticon text, a local or remote image, or a voice item that plays on tap. getView picks ll_me
 * or ll_you by isMine and, inside that half, shows only the view for the type: 1 text, 2 image, 3
 * voice. Voice playback uses one MediaPlayer per adapter. playVoice stops any current clip through
 * stopPlayVoice before starting the next, and the completion listener releases the player when a
 * clip ends.
 */
package com.cyvevio.patient.adapter;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.Commnication;
import cn.madeapps.android.library.movingdoctor.utils.Tools;

import com.cyvevio.patient.R;
import com.cyvevio.patient.utils.Emo;
import com.easemob.chat.EMChatManager;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CommnicationListViewAdapter extends ArrayAdapter<Commnication> {

	private LayoutInflater inflater;
	private int itemLayout;

	/**
	 * Single player shared by all rows; it is null whenever nothing is prepared or playing.
	 */
	private MediaPlayer mediaPlayer = null;
	/**
	 * Set true just before start and cleared by stopPlayVoice.
	 */
	private boolean isPlaying = false;

	public CommnicationListViewAdapter(Context context, int itemLayout,
			List<Commnication> list) {
		super(context, itemLayout, list);
		this.itemLayout = itemLayout;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final Commnication message = getItem(position);
		itemView item = null;
		if (convertView == null) {
			convertView = inflater.inflate(itemLayout, null);
			item = new itemView();
			item.tv_message = (TextView) convertView
					.findViewById(R.id.tv_message);
			item.tv_message2 = (TextView) convertView
					.findViewById(R.id.tv_message2);
			item.ll_you = (LinearLayout) convertView.findViewById(R.id.ll_you);
			item.ll_me = (LinearLayout) convertView.findViewById(R.id.ll_me);
			item.iv_pic = (ImageView) convertView.findViewById(R.id.iv_pic);
			item.iv_pic2 = (ImageView) convertView.findViewById(R.id.iv_pic2);
			item.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
			item.iv_head2 = (ImageView) convertView.findViewById(R.id.iv_head2);

			item.tv_voice = (TextView) convertView.findViewById(R.id.tv_voice);
			item.tv_voice2 = (TextView) convertView
					.findViewById(R.id.tv_voice2);

			convertView.setTag(item);

		} else {
			item = (itemView) convertView.getTag();
		}

		// Only one half of the row is shown. The views in the hidden half keep whatever they held
		// before.
		if (message.isMine) { // me
			item.ll_me.setVisibility(View.VISIBLE);
			item.ll_you.setVisibility(View.GONE);

			Tools.setImageRound(message.headUrl, item.iv_head2);

			// A type other than 1, 2 or 3 changes none of the three child visibilities, so a
			// recycled row keeps those from its earlier message.
			if (message.type == 1) { // 文字
				// 兼容表情图片
				String tempStr = StringUtils.replaceEach(message.messsage,
						Emo.emoText, Emo.getExpressionIMG());
				// tempStr has each code in Emo.emoText replaced by the entry at the same index of
				// getExpressionIMG. StringUtils.replaceEach throws if the two arrays differ in
				// length. fromHtml then uses Emo's image getter to draw the emoticons inline.
				item.tv_message2.setText(Html.fromHtml(tempStr,
						Emo.getImagegetter(getContext()), null));
				item.tv_message2.setVisibility(View.VISIBLE);
				item.iv_pic2.setVisibility(View.GONE);
				item.tv_voice2.setVisibility(View.GONE);
			} else if (message.type == 2) { // 图片
				// Flag 1 shows a compressed local bitmap and flag 2 loads a URL. Any other value
				// leaves whatever image the recycled view last held.
				switch (message.imageFlag) {
					case 1: { // 本地图片
						item.iv_pic2.setImageBitmap(Tools
								.compressImage(message.bitmapLocal));
						break;
					}
					case 2: { // 网络图片
						Tools.setImage(message.bitmapUrl, item.iv_pic2);

						break;
					}
					default:
						break;
				}
				item.tv_message2.setVisibility(View.GONE);
				item.iv_pic2.setVisibility(View.VISIBLE);
				item.tv_voice2.setVisibility(View.GONE);
			} else if (message.type == 3) { // 语音
				item.tv_message2.setVisibility(View.GONE);
				item.iv_pic2.setVisibility(View.GONE);
				item.tv_voice2.setVisibility(View.VISIBLE);
				// The listener captures this message, so a tap plays this row's local voice file.
				item.tv_voice2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playVoice(message.voiceLocal);
						Tools.print(message.voiceLocal);
					}
				});
			}
		} else { // you

			// Overwritten below for text messages; for image and voice messages this view is
			// hidden anyway.
			item.tv_message.setText(message.messsage);

			item.ll_you.setVisibility(View.VISIBLE);
			item.ll_me.setVisibility(View.GONE);

			// The other party's head image goes in iv_head, while the user's own uses iv_head2.
			Tools.setImageRound(message.headUrl, item.iv_head);

			if (message.type == 1) { // 文字
				String tempStr = StringUtils.replaceEach(message.messsage,
						Emo.emoText, Emo.getExpressionIMG());
				item.tv_message.setText(Html.fromHtml(tempStr,
						Emo.getImagegetter(getContext()), null));
				item.tv_message.setVisibility(View.VISIBLE);
				item.iv_pic.setVisibility(View.GONE);
				item.tv_voice.setVisibility(View.GONE);
			} else if (message.type == 2) { // 图片
				// Same flag handling as the user's side, applied to iv_pic.
				switch (message.imageFlag) {
					case 1: { // 本地图片
						item.iv_pic.setImageBitmap(Tools
								.compressImage(message.bitmapLocal));
						break;
					}
					case 2: { // 网络图片
						Tools.setImage(message.bitmapUrl, item.iv_pic);
						break;
					}
					default:
						break;
				}
				item.tv_message.setVisibility(View.GONE);
				item.iv_pic.setVisibility(View.VISIBLE);
				item.tv_voice.setVisibility(View.GONE);
			} else if (message.type == 3) { // 语音
				item.tv_message.setVisibility(View.GONE);
				item.iv_pic.setVisibility(View.GONE);
				item.tv_voice.setVisibility(View.VISIBLE);
				// Replaced on each bind so the tap plays the file of the message now in this row.
				item.tv_voice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Tools.print(message.voiceLocal);
						playVoice(message.voiceLocal);
					}
				});
			}
		}
		return convertView;
	}

	/**
	 * Views without the suffix 2 belong to the other party's half (ll_you), and those with it to
	 * the user's half (ll_me).
	 */
	static class itemView {
		TextView tv_message;
		TextView tv_message2; // my
		LinearLayout ll_you;
		LinearLayout ll_me;

		ImageView iv_pic;
		ImageView iv_pic2;

		ImageView iv_head;
		ImageView iv_head2;

		TextView tv_voice;
		TextView tv_voice2; // my
	}

	/**
	 * 播放语音
	 */
	public void playVoice(String filePath) {
		// A missing file returns early and leaves any clip already playing running.
		if (!(new File(filePath).exists())) {
			return;
		}
		AudioManager audioManager = (AudioManager) getContext()
				.getSystemService(Context.AUDIO_SERVICE);
		// Stopping first releases the previous player, so at most one clip plays at a time.
		stopPlayVoice();
		mediaPlayer = new MediaPlayer();
		// With the chat options' speaker setting on, audio goes through the speakerphone on the
		// ring stream in normal mode. With it off, the earpiece is used in in-call mode on the
		// voice-call stream.
		if (EMChatManager.getInstance().getChatOptions().getUseSpeaker()) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(true);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
		} else {
			audioManager.setSpeakerphoneOn(false);
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		}
		try {
			mediaPlayer.setDataSource(filePath);
			// prepare is synchronous; if it fails, the catch below releases the player.
			mediaPlayer.prepare();
			// The listener releases and nulls the player first. The following stopPlayVoice then
			// skips its stop and release and only clears isPlaying.
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mediaPlayer.release();
							mediaPlayer = null;
							stopPlayVoice();
						}

					});
			// Set before start; if start throws, the catch releases the player but leaves this
			// flag true.
			isPlaying = true;
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure from setDataSource, prepare or start releases the player and clears the
			// field, so the next playVoice starts clean.
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * 停止播放
	 */
	public void stopPlayVoice() {
		// The null check covers no playback yet and a player already cleared by the completion
		// listener, a failed start or an earlier stop.
		if (mediaPlayer != null) {
			// stop, then release, then null, in that order; the field is not reused after release.
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		isPlaying = false;
	}

}
