package com.dortelix.sdk;

import java.io.Serializable;

/**
 * Serializable holder of a URI, media type and MIME type.
 */
public class ZappoTVMediaItem implements Serializable {

	protected MediaType type;
	protected String mimeType = null;
	private String uri;

	/**
	 * Defines the type of media in a {@link ZappoTVMediaItem}.
	 */
	public enum MediaType {
		VIDEO("Video"),
		/**
		 * Shares the name "Video" with VIDEO, so toString cannot tell the two apart.
		 */
		VIDEOSTREAM("Video"),
		AUDIO("Audio"),
		AUDIOSTREAM("AudioStream"),
		IMAGE("Image"),
		UNKNOWN("Unknown");
		public final String name;
		private MediaType(String name) {
			this.name = name;
		}
		@Override
		public final String toString() {
			return name;
		}
	};


	/**
	 * Creates a new {@link ZappoTVMediaItem} that stores metadata for the SDK.
	 * @param uri the uri of the media resource for the item.
	 * @param type the type of media for the item.
	 * @param mimeType the mime type of the media, like <code>video/mp4</code>
	 * 	or <code>video/ogg</code>. May be null.
	 */
	public ZappoTVMediaItem(String uri, MediaType type, String mimeType) {
		// Goes through the setters so that MIME normalization also applies at construction.
		setURI(uri);
		setType(type);
		setMIMEType(mimeType);
	}

	public ZappoTVMediaItem(ZappoTVMediaItem mi) {
		// Copy constructor; a null argument throws NullPointerException.
		this(mi.getURI(), mi.getMediaType(), mi.getMIMEType());
	}

	public ZappoTVMediaItem(String uri, String mimeType) {
		this(uri, MediaType.VIDEO, mimeType);
	}

	public ZappoTVMediaItem(String uri) {
		this(uri, MediaType.VIDEO);
	}

	public ZappoTVMediaItem(String uri, MediaType type) {
		this(uri, type, null);
	}

	public void setType(MediaType type) {
		this.type = type;
	}

	public MediaType getMediaType() {
		return type;
	}

	public void setURI(String uri) {
		this.uri = uri;
	}

	public String getURI() {
		return uri;
	}

	/**
	 * Sets the mime type; null or empty values are stored as null.
	 * @param type
	 */
	public void setMIMEType(String type) {
		// audio/mp3 is normalized to audio/mpeg
		if ("audio/mp3".equals(type)) {
			type = "audio/mpeg";
		}
		// For example, "" becomes null and "audio/mpeg" is kept, so callers only need to test for
		// null.
		mimeType = (type != null && type.length() > 0 ? type : null);
	}
	
	public String getMIMEType() {
		return mimeType;
	}
}
