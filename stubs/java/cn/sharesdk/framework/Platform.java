/*
 * Stand-in for cn.sharesdk.framework.Platform of ShareSDK (Mob), which is not served on any public
 * registry. A plain stand-in: there is no share service here, so share() only remembers the
 * parameters (getLastShareParams(), not in the real SDK, for inspection) and reports onComplete
 * to the listener on the main looper.
 */
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public abstract class Platform {

	public static final int SHARE_TEXT = 1;
	public static final int SHARE_IMAGE = 2;
	public static final int SHARE_WEBPAGE = 4;

	/** The action reported to the listener for share(). */
	public static final int ACTION_SHARE = 9;

	private final String name;
	private PlatformActionListener listener;
	private ShareParams lastShareParams;

	protected Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public synchronized void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** Shares: remembers the parameters, then reports onComplete on the main looper. */
	public void share(ShareParams params) {
		final PlatformActionListener l;
		synchronized (this) {
			lastShareParams = params;
			l = listener;
		}
		if (l == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				l.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
			}
		});
	}

	/** Not in the real SDK: the parameters of the last share(), or null. */
	public synchronized ShareParams getLastShareParams() {
		return lastShareParams;
	}

	/** What to share. */
	public static class ShareParams {

		private String title;
		private String text;
		private String url;
		private String imagePath;
		private String imageUrl;
		private String titleUrl;
		private String site;
		private String siteUrl;
		private int shareType;

		public ShareParams() {
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}

		public void setSite(String site) {
			this.site = site;
		}

		public void setSiteUrl(String siteUrl) {
			this.siteUrl = siteUrl;
		}

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}
	}
}
