package com.dortelix.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.dortelix.R;
import com.dortelix.sdk.playback.ClickThrottle;
import com.dortelix.sdk.playback.Logger2;
import com.dortelix.sdk.playback.NetworkUtils;
import com.dortelix.sdk.playback.Server;
import com.dortelix.sdk.playback.ZappoTVController2;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link ImageButton} preset with its own icon. Provide media in the form of a
 * {@link ZappoTVMediaItem} or a {@link List} of <code>ZappoTVMediaItem</code>s; a click
 * lets the user choose a device to play it on.
 */
public class ZappoTVButton extends ImageButton implements View.OnClickListener {

	/**
	 * Logger key for this class's click messages.
	 */
	private static Class<?> logClass = ZappoTVButton.class;

	@Deprecated
	public enum MediaType {
		VIDEO,
		AUDIO,
		IMAGE
	};

	private Context context = null;
	private List<ZappoTVMediaItem> mediaItems;
	private int position = 0;

	public ZappoTVButton(Context context) {
		super(context);
		init(context);
	}

	public ZappoTVButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ZappoTVButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Every constructor runs this, so each button starts with a one-item list holding an empty
	 * video URL at position 0, never a null list.
	 */
	private void init(Context context) {
		this.context = context;
		
		//default the media to an empty video URL
		setMedia("", null, MediaType.VIDEO);

		//set the button's fixed image, background and click handling
		super.setImageResource(R.drawable.ztv_button);
		// These calls go through super because this class turns its own image and click-listener
		// setters into no-ops.
		super.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		super.setOnClickListener(this);

		ZappoTVController2.registerButton(this);
	}


	
	/* The overrides below keep the button's appearance and click handling fixed;
	 * callers cannot change them.
	 */
	@Override
	protected final void onDraw(Canvas c) {
		super.onDraw(c);
	}

	/**
	 * Final no-ops: callers cannot change the icon or drawing. Code in this class must call super
	 * for these.
	 */
	public final void setImageResource(int resid) {}
	public final void setImageURI(Uri uri) {}
	public final void setColorFilter(ColorFilter filter) {}
	public final void setImageDrawable(Drawable drawable) {}
	public final void setImageBitmap(Bitmap bm) {}
	public final void setWillNotDraw(boolean willNotDraw) {}
	
	public final void setPadding(int left, int top, int right, int bottom) {}
	/**
	 * Ignores outside listeners, so onClick here is the button's only click handler.
	 */
	public final void setOnClickListener(View.OnClickListener l) {}

	/**
	 * Sets a single {@link ZappoTVMediaItem} for this button.
	 * @param mi The media item to set for this button.
	 */
	public final void setMedia(ZappoTVMediaItem mi) {
		// A single item is wrapped in a new one-element list, and the position resets to 0.
		List<ZappoTVMediaItem> lmi = new ArrayList<ZappoTVMediaItem>();
		lmi.add(mi);
		setMedia(lmi);
	}

	/**
	 * Sets the list of {@link ZappoTVMediaItem}s for this button, starting at position 0.
	 * @param lmi The media items to set for this button.
	 */
	public final void setMedia(List<ZappoTVMediaItem> lmi) {
		setMedia(lmi, 0);
	}

	/**
	 * Sets the list of {@link ZappoTVMediaItem}s for this button.
	 * @param lmi The media items to set for this button.
	 * @param position The position in the list to start at.
	 */
	public final void setMedia(List<ZappoTVMediaItem> lmi, int position) {
		// The list is kept by reference, not copied, so later changes to it show up on the next
		// click. Neither null nor a position past the end is rejected here.
		mediaItems = lmi;
		this.position = position;
	}

	@Deprecated
	public final void setMedia(String url, MediaType type) {
		setMedia(url, null, type);
	}

	@Deprecated
	public final void setMedia(String url, String type, MediaType mt) {
		ZappoTVMediaItem mi = new ZappoTVMediaItem(url, type);
		// The mt argument must not be null, because a switch on a null enum throws
		// NullPointerException.
		switch (mt) {
		case AUDIO:
			mi.setType(ZappoTVMediaItem.MediaType.AUDIO);
			break;
		case IMAGE:
			mi.setType(ZappoTVMediaItem.MediaType.IMAGE);
			break;
		case VIDEO:
			mi.setType(ZappoTVMediaItem.MediaType.VIDEO);
			break;
		default:
			mi.setType(ZappoTVMediaItem.MediaType.UNKNOWN);
		}
		setMedia(mi);
	}

	@Deprecated
	public final void setMedia(String url) {
		setMedia(url, null, MediaType.VIDEO);
	}

	@Override
	public final void onClick(View v) {
		// Clicks that arrive before the cooldown ends are dropped silently.
		if (ClickThrottle.tryAcquire()) {
			StringBuilder msg = new StringBuilder();
			msg.append("playlist: ");
			msg.append(mediaItems == null ? "null" : mediaItems.size() + "items");
			msg.append("; pos: " + position);
			// The URL is only logged, so a null list or an out-of-range position is swallowed here
			// and the click still proceeds.
			try {
				msg.append("; url: " + mediaItems.get(position).getURI());
			} catch (NullPointerException | IndexOutOfBoundsException x) {}
			Logger2.getLogger(logClass).log("ZappoTVButton clicked for url: " + msg.toString());
			
			if (NetworkUtils.isWifiConnected(context)) {
				Server.showDeviceChooser(context, mediaItems);
			} else {
				Toast.makeText(context, "Not connected to WiFi network", Toast.LENGTH_SHORT).show();
			}
			// The cooldown starts on both branches, including when only the WiFi toast was shown.
			ClickThrottle.startCooldown();
		}
	}
}
