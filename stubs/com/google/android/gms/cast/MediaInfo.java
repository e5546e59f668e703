/*
 * Stand-in for com.google.android.gms.cast.MediaInfo of the Google Cast API: the media item that
 * RemoteMediaPlayer.load sends (URL, content type, stream type, metadata).
 */
package com.google.android.gms.cast;

/**
 * A builder fills a single instance in place, and build() returns that same object, so later
 * setter calls still change it.
 */
public final class MediaInfo {

	private final String mContentId;
	private String mContentType;
	private int mStreamType;
	private MediaMetadata mMetadata;

	public static class Builder {

		private final MediaInfo mInfo;

		public Builder(String contentId) {
			if (contentId == null) {
				throw new IllegalArgumentException("contentId cannot be null");
			}
			mInfo = new MediaInfo(contentId);
		}

		public Builder setContentType(String contentType) {
			mInfo.mContentType = contentType;
			return this;
		}

		public Builder setStreamType(int streamType) {
			mInfo.mStreamType = streamType;
			return this;
		}

		public Builder setMetadata(MediaMetadata metadata) {
			mInfo.mMetadata = metadata;
			return this;
		}

		public MediaInfo build() {
			return mInfo;
		}
	}

	private MediaInfo(String contentId) {
		mContentId = contentId;
	}

	public String getContentId() {
		return mContentId;
	}

	public String getContentType() {
		return mContentType;
	}

	public int getStreamType() {
		return mStreamType;
	}

	public MediaMetadata getMetadata() {
		return mMetadata;
	}
}
