package com.drataza.cinexplayer.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.flurry.android.FlurryAgent;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.MediaPlayerWrapper;
import com.drataza.cinexplayer.Utils;
import com.drataza.cinexplayer.adapter.SubtitleAdapter;
import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.subtitles.Subtitle;
import com.drataza.cinexplayer.subtitles.SubtitleFile;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public abstract class PlayerActivityBase extends BaseBrowserActivity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {

	/**
	 * DISABLED means no subtitle is chosen; toggling from it opens the picker instead of switching
	 * on.
	 */
	public static enum SubtitleState {
		SUB_STATE_DISABLED, SUB_STATE_ON, SUB_STATE_OFF
	}

	protected ProgressUpdateCDT			mProgressUpdateCDT;

	public boolean						browserLocked;

	protected ImageButton				mPlayPauseBtn;
	protected ImageButton				mCCBtn;

	protected Handler					mOverlayHandler;
	protected Runnable					mOverlayTask;

	protected Uri						mContentUri;
	protected MediaPlayerWrapper		mMediaPlayerWrapper;

	private TextView					mSuperSharpTxt;
	private TextView					mSuperSharpTitle;
	private LinearLayout				mSuperSharpRight;
	private SeekBar						mSuperSharpSeek;
	private ImageView					mSuperSharpImg;
	private TextView					mSuperSharpHDSD;

	protected int						superSharpMode;

	protected Integer					mStreamHeight;
	protected Integer					mStreamWidth;

	protected RelativeLayout			mSubtitle1Layer;
	protected RelativeLayout			mSubtitle2Layer;

	protected TextView					mSubtitle1Txt;
	protected TextView					mSubtitle2Txt;

	protected Handler					sub1Handler;
	protected Handler					sub2Handler;

	private SubtitleFile				mSubtitleFile1;
	private SubtitleFile				mSubtitleFile2;

	private int							mSub1Offset;
	private int							mSub2Offset;

	protected SubtitlePoster			mSubtitle1Poster;
	protected SubtitlePoster			mSubtitle2Poster;

	private SubtitleState				mSubtitleState;

	private ArrayList<MediaFile>		mSubtitleFiles;

	protected boolean					useResumePoints;

	private ArrayList<MediaFile>		mOtherFilesInFolder;
	private int							orderInFolder;

	private SubtitleAdapter				subAdapter;

	/**
	 * Modes 0 (off), 1 and 2 are handled; any other value changes nothing. Only mode 1 shows the
	 * HD label and logs an event with parameters.
	 */
	protected void setSuperSharpMode(int mode)
	{
		switch(mode)
		{
			case 0:
				superSharpMode = mode;
				mMediaPlayerWrapper.setVideoExperienceConfig(superSharpMode, mSuperSharpSeek.getProgress());
				mSuperSharpRight.setVisibility(View.GONE);
				mSuperSharpHDSD.setText(R.string.sd_hd);
				mSuperSharpTxt.setText(R.string.ss_off);
				mSuperSharpImg.setImageResource(R.drawable.supersharp_off);
				mSuperSharpTxt.setTextColor(Color.parseColor("#CCCCCC"));
				mSuperSharpTitle.setTextColor(Color.parseColor("#CCCCCC"));
				// While paused, the current frame is decoded again after the config change.
				if(!mMediaPlayerWrapper.isPlaying())
				{
					mMediaPlayerWrapper.decodeFrame(mMediaPlayerWrapper.getCurrentPosition());
				}
				FlurryAgent.logEvent("SuperSharp - Off");
				break;
			case 1:
				superSharpMode = mode;
				mMediaPlayerWrapper.setVideoExperienceConfig(superSharpMode, mSuperSharpSeek.getProgress());
				mSuperSharpRight.setVisibility(View.VISIBLE);
				mSuperSharpHDSD.setText(R.string.hd);

				mSuperSharpTxt.setText(R.string.ss_on);
				mSuperSharpImg.setImageResource(R.drawable.supersharp_on);
				mSuperSharpTxt.setTextColor(Color.parseColor("#FFFFFF"));
				mSuperSharpTitle.setTextColor(Color.parseColor("#FFFFFF"));

				if(!mMediaPlayerWrapper.isPlaying())
				{
					mMediaPlayerWrapper.decodeFrame(mMediaPlayerWrapper.getCurrentPosition());
				}
				HashMap<String, String> parameters=new HashMap<String, String>();

				parameters.put("Percentage", String.valueOf(mSuperSharpSeek.getProgress()));
				// mStreamWidth and mStreamHeight are Integers, so if they are unset the value
				// reads "nullxnull".
				parameters.put("Screen Resolution", String.valueOf(this.mStreamWidth + "x" + this.mStreamHeight));
				parameters.put("Screen Resolution and Percentage", String.valueOf(this.mStreamWidth + "x" + this.mStreamHeight + ": " +
							mSuperSharpSeek.getProgress()));

				FlurryAgent.logEvent("SuperSharp - ON", parameters);
				break;
			case 2:
				superSharpMode = mode;
				mMediaPlayerWrapper.setVideoExperienceConfig(superSharpMode, mSuperSharpSeek.getProgress());
				mSuperSharpRight.setVisibility(View.VISIBLE);
				mSuperSharpHDSD.setText(R.string.sd_hd);

				mSuperSharpTxt.setText(R.string.ss_on);
				mSuperSharpImg.setImageResource(R.drawable.supersharp_on);
				mSuperSharpTxt.setTextColor(Color.parseColor("#FFFFFF"));
				mSuperSharpTitle.setTextColor(Color.parseColor("#FFFFFF"));
				if(!mMediaPlayerWrapper.isPlaying())
				{
					mMediaPlayerWrapper.decodeFrame(mMediaPlayerWrapper.getCurrentPosition());
				}
				break;

		}
	}

	private void toggleSuperSharpOnOff()
	{
		if(prefSuperSharpOn)
		{
			setSuperSharpMode(0);
			prefSuperSharpOn = false;
		}
		else
		{
			// setSuperSharpMode(0) stores 0, so after an off toggle the next on uses mode 1. A
			// nonzero mode already held is reused.
			if(superSharpMode == 0)
			{
				superSharpMode = 1;
			}
			setSuperSharpMode(superSharpMode);
			prefSuperSharpOn = true;
		}
	}

	private void displaySubAtIndex(long index, TextView textView, SubtitleFile file)
	{
		// ceilingKey gives the first start time (subs) and the first end time (endTimes) at or
		// after index. When none exists the value stays -1, and the get calls below return null
		// unless a key of -1 is present.
		long nextIndex = -1;
		long endIndex = -1;
		if(file.getTrack().getSubs().ceilingKey(index) != null)
		{
			nextIndex = (Long)file.getTrack().getSubs().ceilingKey(index);
		}
		if(file.getTrack().getEndTimes().ceilingKey(index) != null)
		{
			endIndex = (Long)file.getTrack().getEndTimes().ceilingKey(index);
		}

		Subtitle nextSub = file.getTrack().getSubs().get(nextIndex);
		Subtitle prevSub = file.getTrack().getEndTimes().get(endIndex);

		if(nextSub != null)
		{
			// A line that starts within the next second is shown early. At index 5000, a sub
			// starting at 5600 gives 600, which is under 1000, so it appears now.
			if((nextIndex - index) < 1000)
			{
				updateSubtitleTxt(textView, true, file.getTrack().getSubs().get(nextIndex).getText());
			}
			else if(prevSub != null)
			{
				// prevSub is the entry whose end time comes next. If its start is no more than
				// 1000 ms ahead (or already past) and its end is still after index, it counts as
				// on screen now.
				if((prevSub.getStartTime() - index) < 1000 && endIndex > index)
				{
					updateSubtitleTxt(textView, true, file.getTrack().getEndTimes().get(endIndex).getText());
				}
				else
				{
					updateSubtitleTxt(textView, false, null);
				}
			}
			else
			{
				updateSubtitleTxt(textView, false, null);
			}
		}
		else
		{
			if(prevSub != null)
			{
				if((prevSub.getStartTime() - index) < 1000 && endIndex > index)
				{
					updateSubtitleTxt(textView, true, file.getTrack().getEndTimes().get(endIndex).getText());
				}
				else
				{
					updateSubtitleTxt(textView, false, null);
				}
			}
			else
			{
				updateSubtitleTxt(textView, false, null);
			}
		}
	}

	public void playRequestedFile(MediaFile mf)
	{
		Log.i("PlayerActivityBase", "Requesting to play file: " + mf);
		Intent resultIntent = new Intent();
		resultIntent.putExtra("file_name", mf.getFileName());
		resultIntent.putExtra("file_path", mf.getFilePath());
		// Result code 300 with file_name and file_path hands the chosen file back to the launching
		// activity, then this one closes.
		this.setResult(300, resultIntent);
		this.finish();
	}

	public void playRequestedUri(Uri contentUri, Bundle bundle)
	{
		Log.i("PlayerActivityBase", "Requesting to play uri: " + contentUri);
		BaseActivity.AC3Detector ac3Detector = new BaseActivity.AC3Detector(new MediaFile(contentUri), false, browserLocked);
		ac3Detector.setBundle(bundle);
		ac3Detector.setContentUri(contentUri);
		ac3Detector.execute();
		// The activity finishes with RESULT_OK right after the detector task is started.
		this.setResult(RESULT_OK);
		this.finish();
	}

	private void playNextFile()
	{
		// This does nothing at the last file, and playPreviousFile does nothing at index 0.
		if(orderInFolder < mOtherFilesInFolder.size() - 1)
		{
			MediaFile mf = mOtherFilesInFolder.get(orderInFolder + 1);
			Log.i("PlayerActivityBase", "Requesting to play next file: " + mf);
			Intent resultIntent = new Intent();
			resultIntent.putExtra("file_name", mf.getFileName());
			resultIntent.putExtra("file_path", mf.getFilePath());
			this.setResult(300, resultIntent);
			this.finish();
		}
	}

	private void playPreviousFile()
	{
		if(orderInFolder > 0)
		{
			MediaFile mf = mOtherFilesInFolder.get(orderInFolder - 1);
			Log.i("PlayerActivityBase", "Requesting to play previous file: " + mf);
			Intent resultIntent = new Intent();
			resultIntent.putExtra("file_name", mf.getFileName());
			resultIntent.putExtra("file_path", mf.getFilePath());
			this.setResult(300, resultIntent);
			this.finish();
		}
	}

	private void skipBackwards(int jumpTime)
	{
		if(mMediaPlayerWrapper != null)
		{
			if(mMediaPlayerWrapper.isPlaying())
			{
				mMediaPlayerWrapper.pause();

				// Progress updates stop during the seek and restart once playback starts again.
				setProgressUpdate(false);
				try
				{
					Thread.sleep(200);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			// Subtitle text is cleared and pending posters are dropped before seeking, so a line
			// from the old position does not linger. resetSubtitleTask reschedules them after
			// start.
			if(mMediaFile.hasSubtitles())
			{
				updateSubtitleTxt(mSubtitle1Txt, false, null);
				updateSubtitleTxt(mSubtitle2Txt, false, null);
				sub1Handler.removeCallbacks(mSubtitle1Poster);
				if(mSubtitle2Poster != null)
				{
					sub2Handler.removeCallbacks(mSubtitle2Poster);
				}
			}
			// A position closer than jumpTime to the start clamps to 0 rather than seeking to a
			// negative time.
			if(mMediaPlayerWrapper.getCurrentPosition() < jumpTime)
			{
				mMediaPlayerWrapper.seekTo(0);
			}
			else
			{
				mMediaPlayerWrapper.seekTo(mMediaPlayerWrapper.getCurrentPosition() - jumpTime);
			}
			// Playback always resumes after a skip, even if it was paused beforehand.
			mMediaPlayerWrapper.start();
			setProgressUpdate(true);
			if(mMediaFile.hasSubtitles())
			{
				resetSubtitleTask();
			}
			mPlayPauseBtn.setImageResource(R.drawable.btn_pause);
		}
	}

	private void skipForwards(int jumpTime)
	{
		if(mMediaPlayerWrapper != null)
		{
			int seekFix = getResources().getInteger(R.integer.seek_end_fix);
			if(mMediaPlayerWrapper.isPlaying())
			{
				mMediaPlayerWrapper.pause();

				setProgressUpdate(false);
				try
				{
					Thread.sleep(200);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			if(mMediaFile.hasSubtitles())
			{
				updateSubtitleTxt(mSubtitle1Txt, false, null);
				updateSubtitleTxt(mSubtitle2Txt, false, null);
				sub1Handler.removeCallbacks(mSubtitle1Poster);
				if(mSubtitle2Poster != null)
				{
					sub2Handler.removeCallbacks(mSubtitle2Poster);
				}
			}
			// Near the end, the seek lands jumpTime plus seek_end_fix before the duration. With
			// duration 60000, jumpTime 10000 and seek_end_fix 500, the target is 49500.
			if(mMediaPlayerWrapper.getCurrentPosition() + jumpTime + seekFix > mMediaPlayerWrapper.getDuration())
			{
				mMediaPlayerWrapper.seekTo(mMediaPlayerWrapper.getDuration() -
							getResources().getInteger(R.integer.seek_end_fix) - jumpTime);
			}
			else
			{
				mMediaPlayerWrapper.seekTo(mMediaPlayerWrapper.getCurrentPosition() + jumpTime);
			}
			mMediaPlayerWrapper.start();
			setProgressUpdate(true);
			if(mMediaFile.hasSubtitles())
			{
				resetSubtitleTask();
			}
			mPlayPauseBtn.setImageResource(R.drawable.btn_pause);
		}
	}

	protected void resetOverlayTask()
	{
		// Removing first means only one hide is pending, and each call pushes it back by a full
		// overlay_delay.
		mOverlayHandler.removeCallbacks(mOverlayTask);
		mOverlayHandler.postDelayed(mOverlayTask, getResources().getInteger(R.integer.overlay_delay));
	}

	private void togglePlayPause()
	{
		if(mMediaPlayerWrapper.isPlaying())
		{
			pausePlayback();
			FlurryAgent.logEvent("Pause button pressed");
		}
		else
		{
			startPlayback();
			FlurryAgent.logEvent("Play button pressed");
		}
	}

	protected void resumeIfNecessary(boolean log)
	{
		// Resume needs a media file, a stored resume point and useResumePoints; otherwise no seek
		// is made.
		if(mMediaFile != null && mMediaFile.hasResume() && useResumePoints)
		{
			Log.i("PlayerActivityBase", "Found resumepoint: " + mMediaFile.getResumePoint());
			mMediaPlayerWrapper.decodeFrame(mMediaFile.getResumePoint());
			mMediaPlayerWrapper.seekTo(mMediaFile.getResumePoint());
		}
		else
		{
			Log.i("PlayerActivityBase", "No resume point, starting from the top");
		}
		// The start event is sent only when log is true and useMeVuServer() holds.
		if(useMeVuServer() && log)
		{
			new BaseActivity.MeVuMovieStarted().execute();
		}
	}

	protected void startPlayback()
	{
		mMediaPlayerWrapper.start();
		// Removing before posting keeps each poster queued at most once on its handler.
		sub1Handler.removeCallbacks(mSubtitle1Poster);
		sub2Handler.removeCallbacks(mSubtitle2Poster);
		if(mMediaFile.hasSubtitles())
		{
			if(mSubtitle1Poster != null)
			{
				mSubtitle1Poster.setResumeFromPaused();
				sub1Handler.post(mSubtitle1Poster);
			}
			// The second poster runs only when the media has more than one subtitle path.
			if(mMediaFile.getSubtitles().length > 1)
			{
				if(mSubtitle2Poster != null)
				{
					mSubtitle2Poster.setResumeFromPaused();
					sub2Handler.post(mSubtitle2Poster);
				}
			}
		}
		setProgressUpdate(true);
		mPlayPauseBtn.setImageResource(R.drawable.btn_pause);
	}

	protected void pausePlayback()
	{
		mMediaPlayerWrapper.pause();
		sub1Handler.removeCallbacks(mSubtitle1Poster);
		sub2Handler.removeCallbacks(mSubtitle2Poster);
		setProgressUpdate(false);
		mPlayPauseBtn.setImageResource(R.drawable.btn_play);
	}

	protected void setProgressUpdate(boolean on)
	{
		Log.v("PlayerActivityBase", "setProgressUpdate " + on);
		if(mProgressUpdateCDT != null)
		{
			mProgressUpdateCDT.cancel();
			mProgressUpdateCDT = null;
		}

		if(on)
		{
			// Long.MAX_VALUE is passed as the duration so the length never limits updates. Turning
			// updates off goes through the cancel above, which also keeps at most one updater at a
			// time.
			long CDTDuration = Long.MAX_VALUE;
			int updatePeriod = getResources().getInteger(R.integer.progress_update_period);
			mProgressUpdateCDT = new ProgressUpdateCDT(CDTDuration, updatePeriod);
		}
	}

	protected void createMediaPlayer()
	{
	}

	protected void updateSubtitleTxt(TextView textView, boolean newSubtitle, String text)
	{
		// Newlines become <br /> because Html.fromHtml treats raw newlines as spaces. Null text
		// clears the view.
		textView.setText((text != null ? Html.fromHtml(text.replaceAll("\n", "<br />")) : null));
	}

	/**
	 * Toggle subtitle on/off, or let the user pick subtitles while they are disabled
	 */
	private void toggleSubtitleState()
	{
		if(mSubtitleState == SubtitleState.SUB_STATE_ON)
		{
			setSubtitleState(SubtitleState.SUB_STATE_OFF);
			FlurryAgent.logEvent("Toggle subtitle off");
		}
		else if(mSubtitleState == SubtitleState.SUB_STATE_OFF)
		{
			setSubtitleState(SubtitleState.SUB_STATE_ON);
			FlurryAgent.logEvent("Toggle subtitle on");
		}
		else if(mSubtitleState == SubtitleState.SUB_STATE_DISABLED)
		{
			showSubtitlePickDialog();
		}

	}

	public void reloadSubs()
	{
		// Poster 1 is dropped before reparsing so the old track stops posting.
		sub1Handler.removeCallbacks(mSubtitle1Poster);
		mSubtitle1Poster = null;
		SubtitleParser sp = new SubtitleParser();
		sp.setReload(true);
		sp.execute();
	}

	/**
	 * OFF hides the layers with INVISIBLE, keeping their layout space, while DISABLED uses GONE.
	 * While ON, the CC button shows btn_ccoff.
	 */
	private void setSubtitleState(SubtitleState state)
	{
		Log.d("PlayerActivityBase", "Setting state to: " + state);
		mSubtitleState = state;
		if(state == SubtitleState.SUB_STATE_ON)
		{
			if(mMediaPlayerWrapper != null)
			{
				mMediaPlayerWrapper.setSubtitleVisibility(true);
			}
			mSubtitle1Layer.setVisibility(View.VISIBLE);
			String[] subs = mMediaFile.getSubtitles();
			// The second layer is shown only with two or more subtitle paths. OFF and DISABLED
			// hide both layers regardless.
			if(subs != null && subs.length > 1)
			{
				mSubtitle2Layer.setVisibility(View.VISIBLE);
			}
			mCCBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_ccoff));
		}
		else if(state == SubtitleState.SUB_STATE_OFF)
		{
			if(mMediaPlayerWrapper != null)
			{
				mMediaPlayerWrapper.setSubtitleVisibility(false);
			}
			mSubtitle1Layer.setVisibility(View.INVISIBLE);
			mSubtitle2Layer.setVisibility(View.INVISIBLE);
			updateSubtitleTxt(mSubtitle1Txt, false, null);
			updateSubtitleTxt(mSubtitle2Txt, false, null);
			mCCBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_ccon));
		}
		else if(state == SubtitleState.SUB_STATE_DISABLED)
		{
			if(mMediaPlayerWrapper != null)
			{
				mMediaPlayerWrapper.setSubtitleVisibility(false);
			}
			mSubtitle1Layer.setVisibility(View.GONE);
			mSubtitle2Layer.setVisibility(View.GONE);
			updateSubtitleTxt(mSubtitle1Txt, false, null);
			updateSubtitleTxt(mSubtitle2Txt, false, null);
			mCCBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_cc_disabled));
		}
	}

	/**
	 * Result keys: "OK" is true when either track loaded. A path that threw maps to false, and
	 * "sub2" is false when there is no usable second track.
	 */
	protected Map<String, Boolean> setSubtitles(boolean reload)
	{
		Map<String, Boolean> resultMap = new HashMap<String, Boolean>();
		if(mMediaFile != null && mMediaFile.hasSubtitles())
		{
			String[] subtitles = mMediaFile.getSubtitles();

			try
			{
				if(Utils.fileExists(subtitles[0]))
				{
					MediaFile file1 = (MediaFile)getDataAdapter().get(subtitles[0]);

					mSub1Offset = file1.getOffset();

					// The offset is refreshed on every call, but the file is parsed and a poster
					// built only the first time or on reload.
					if(mSubtitleFile1 == null || reload)
					{
						mSubtitleFile1 = new SubtitleFile(file1.getEncoding());
						mSubtitleFile1.parseFile(subtitles[0]);
						mSubtitle1Poster = new SubtitlePoster(mSubtitleFile1,
									mSubtitle1Txt,
									sub1Handler);
						// Offsets are whole seconds and the delay is in milliseconds, so an offset
						// of 2 gives 2000.
						mSubtitle1Poster.setDelay(mSub1Offset * 1000);
						Log.i("PlayerActivityBase", "Got sub: " + subtitles[0]);
					}
					resultMap.put("OK", true);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				mSubtitle1Poster = null;
				mSubtitleFile1 = null;
				mSub1Offset = 0;
				resultMap.put(subtitles[0], false);
			}
			try
			{
				if(subtitles.length > 1 && Utils.fileExists(subtitles[1]))
				{
					MediaFile file2 = (MediaFile)getDataAdapter().get(subtitles[1]);

					mSub2Offset = file2.getOffset();

					if(mSubtitleFile2 == null || reload)
					{
						mSubtitleFile2 = new SubtitleFile(file2.getEncoding());
						mSubtitleFile2.parseFile(subtitles[1]);
						mSubtitle2Poster = new SubtitlePoster(mSubtitleFile2,
									mSubtitle2Txt,
									sub2Handler);
						mSubtitle2Poster.setDelay(mSub2Offset * 1000);
						Log.i("PlayerActivityBase", "Got sub: " + subtitles[1]);
					}
					resultMap.put("OK", true);
				}
				else
				{
					// With no second path, or a missing file, track 2 state is cleared so cues
					// from an earlier file are not posted.
					mSubtitle2Poster = null;
					mSubtitleFile2 = null;
					mSub2Offset = 0;
					resultMap.put("sub2", false);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				mSubtitle2Poster = null;
				mSubtitleFile2 = null;
				mSub2Offset = 0;
				resultMap.put(subtitles[1], false);
			}
		}
		return resultMap;
	}

	@Override
	protected void populateSubs()
	{
		// Type 2 entries from the data adapter are merged with subtitle files found in filePath's
		// directory when playing a content Uri. The HashSet drops duplicates by MediaFile equality
		// before sorting.
		HashSet<MediaFile> mSubtitleFilesHash = new HashSet<MediaFile>(getDataAdapter().getMedia(2));
		if(mContentUri != null)
		{
			File directory = new File(filePath);

			// listFiles returns null when filePath is not a readable directory; then only the
			// adapter's entries are used.
			File[] files = directory.listFiles();

			if(files != null)
			{
				for(int i = 0; i < files.length; i++)
				{
					if(!(files[i]).isDirectory())
					{
						MediaFile mediaFile = new MediaFile(files[i].getPath(), this);

						if(mediaFile.isSubtitle())
						{
							mSubtitleFilesHash.add(mediaFile);
						}
					}
				}
			}
		}

		mSubtitleFiles = new ArrayList<MediaFile>(mSubtitleFilesHash);
		Collections.sort(mSubtitleFiles);

		subAdapter.setSubtitles(mSubtitleFiles);
		subAdapter.notifyDataSetChanged();
	}

	@Override
	protected void fetchAndDrawFiles(boolean resync)
	{
		if(!checkStorage())
		{
			// The storage dialog does not stop the subtitle list from being filled.
			showDialog(2);
		}
		populateSubs();
	}

	protected void showAC3NotAvailablePopup()
	{
		showBasicDialog(getResources().getString(R.string.ac3_popup_title),
					getResources().getString(R.string.ac3_popup_msg));
	}
}
