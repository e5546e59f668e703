package com.drataza.cinexplayer.activities;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.drataza.cinexplayer.MediaPlayerWrapper;
import com.drataza.cinexplayer.Utils;
import com.drataza.cinexplayer.adapter.ImageLoader;
import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.facebook.BaseRequestListener;
import com.drataza.cinexplayer.facebook.SessionEvents;
import com.drataza.cinexplayer.facebook.SessionStore;
import com.drataza.cinexplayer.subtitles.Subtitle;
import com.drataza.cinexplayer.subtitles.SubtitleFile;
import com.rosaloves.bitlyj.Bitly;
import com.rosaloves.bitlyj.Url;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlayerActivityBase extends BaseBrowserActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener{

    private AsyncFacebookRunner mAsyncRunner;
    private Facebook mFacebook;
    private Button mFacebookShareBtn;
    protected ProgressBar mLoadingBar;
    protected MediaPlayerWrapper mMediaPlayerWrapper;
    protected ImageView mProfilePic;
    private ProgressBar mShareLoading;
    private int mSub1Offset;
    protected TextView mSub1OffsetTxt;
    private int mSub2Offset;
    protected TextView mSub2OffsetTxt;
    protected TextView mSubtitle1Txt;
    protected RelativeLayout mSubtitle2Layer;
    protected SubtitlePoster mSubtitle2Poster;
    protected TextView mSubtitle2Txt;
    private SubtitleFile mSubtitleFile2;
    private String shareMsg;
    protected Handler sub2Handler;

    
    public enum VideoDisplay {
        FULLSCREEN_FIT,
        FULLSCREEN_CROPPED,
    }
    
    /**
     * SUB_STATE_DISABLED is set when subtitle loading yields no "OK". ON and OFF are used when
     * subtitles are available.
     */
    public enum SubtitleState{
        SUB_STATE_DISABLED,
        SUB_STATE_ON,
        SUB_STATE_OFF
    }
    
    
    /**
     * Shows one subtitle track in textView, timed from the player's position via handler posts.
     */
    public class SubtitlePoster implements Runnable {

        private static final String TAG = "SubtitlePoster";
        
        private final SubtitleFile file;
        private final TextView textView;
        private final Handler handler;
        
        private boolean findNext = true;
        private Subtitle nextSubtitle = null;
        private long wait = 0;
        private long nextIndex = 0;
        private boolean resumeFromPaused = false;
        private boolean showing = false;
        private long delay = 0;
        
        
        public SubtitlePoster(SubtitleFile file, TextView textView, Handler handler) {
            this.file = file;
            this.textView = textView;
            this.handler = handler;
        }
        
        public void setDelay(long delay)
        {
            // Clearing the state forces a fresh lookup with the new offset. The offset itself is
            // not touched by reset().
            reset();
            this.delay = delay;
        }

        /**
         * Alternates between two states: findNext true hides the text and schedules the next
         * start, and findNext false shows nextSubtitle and schedules its hiding.
         */
        public void run() {
            // Drop any pending post of this runnable first, so calling run() directly never leaves
            // two schedules running at once.
            handler.removeCallbacks(this);
            if (mMediaPlayerWrapper != null && mMediaFile.hasSubtitles()) {
                // The offset is added to the playback position, so a positive delay makes
                // subtitles appear earlier. Example: delay 2000 at position 5000 looks up
                // subtitles from 7000 on.
                long videoPos = mMediaPlayerWrapper.getCurrentPosition() + delay;
                if (file != null) {
                    if (findNext) { // Hide the current subtitle and look up the next one
                        if (resumeFromPaused && showing) {
                            if (nextSubtitle != null) {
                                // If resumed while a subtitle is on screen, wait only for the rest
                                // of its display time, with getDelay() used as the duration.
                                // Example: start 10000, delay 3000, videoPos 11500 gives wait
                                // 1500.
                                wait = nextSubtitle.getDelay() - (videoPos - nextSubtitle.getStartTime());
                            } else {
                                // With nothing remembered as shown, rerun at once and go on to the
                                // normal lookup.
                                wait = 0;
                            }
                            Log.d(TAG, "Need to wait: " + wait + "millis more");
                            resumeFromPaused = false;
                            handler.postDelayed(this, wait);
                        } else {
    
                            resumeFromPaused = false;
    
                            updateSubtitleTxt(textView, false, null);
    
                            showing = false;
    
                            // ceilingKey gives the first start time at or after videoPos. When it
                            // is null, nothing is posted and the poster stays idle until run() is
                            // called again.
                            if (file.getTrack().getSubs().ceilingKey(videoPos) == null) {
                                Log.d(TAG, "No more subtitles found");
                            } else {
                                nextIndex = (Long) file.getTrack().getSubs().ceilingKey(videoPos);
                                wait = nextIndex - videoPos;
                                Log.d(TAG, "Next subtitles in: " + wait + " millis");
                                nextSubtitle = (Subtitle) file.getTrack().getSubs().get(nextIndex);
                                // Switch to the "waiting to show" state before posting, so the
                                // next run displays nextSubtitle instead of searching again.
                                findNext = false;
                                handler.postDelayed(this, wait);
                            }
                        }
                    } else { // Waiting to show nextSubtitle
                        if (resumeFromPaused) {
                            wait = nextSubtitle.getDelay() - (videoPos - nextSubtitle.getStartTime());
                            Log.d(TAG, "Need to wait: " + wait + "millis more");
                            resumeFromPaused = false;
                            handler.postDelayed(this, wait);
                        } else {
                            Log.d(TAG, "Displaying sub: " + nextSubtitle);
                            updateSubtitleTxt(textView, true, nextSubtitle.getText());
    
                            showing = true;
                            findNext = true;
                            // nextSubtitle now refers to the shown subtitle. The next run hides it
                            // after its duration and looks up the following one.
                            handler.postDelayed(this, nextSubtitle.getDelay());
                        }
                    }
                }
            }
        }
        
        /**
         * The next run recomputes its wait from the current position instead of trusting the
         * previously scheduled timing.
         */
        public void setResumeFromPaused() {
            resumeFromPaused = true;
            
        }
        
        /**
         * Returns the poster to the "look up next" state. The delay is kept.
         */
        public void reset() {
            findNext = true;
            nextSubtitle = null;
            resumeFromPaused = false;
            showing = false;
        }
    }
    
    
    class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the unlock broadcast matters here. Volume goes back to full on both channels
            // and the loading bar is hidden.
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                Log.v("PlayerActivityBase", "Screen unlocked");
                mMediaPlayerWrapper.setVolume(1, 1);
                mLoadingBar.setVisibility(View.GONE);
            }

        }
    }

    public class ScreenShotSaver extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "ScreenShotSaver";

        //checks if saveScreenshot() was successful
        protected void onPostExecute(Boolean result) {
            if (result) {
                Log.i(TAG, "Successfully saved screenshot to disc");
                // Evict the cached image so the new screenshot is loaded instead of the old one.
                ImageLoader.removeFromCache(mMediaFile.getScreenshotPath(PlayerActivityBase.this));
            } else {
                Log.e(TAG, "Error saving screenshot");
            }
            // The refresh is sent whether or not saving succeeded.
            sendRefreshMessage();
        }

        protected Boolean doInBackground(Void... v) {
            return (saveScreenshot(mMediaFile));
        }
    }
    
    public class ScreenShotDeleter extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "ScreenShotDeleter";
        
        protected Boolean doInBackground(Void... v) {
            return (deleteScreenshot(mMediaFile));
        }
        
        protected void onPostExecute(Boolean result) {
            if (result) {
                Log.i(TAG, "Successfully deleted screenshot from disc");
                ImageLoader.removeFromCache(mMediaFile.getScreenshotPath(PlayerActivityBase.this));
            } else {
                Log.e(TAG, "Error deleting screenshot");
            }
            sendRefreshMessage();
            // Deleting also affects cover art, so that view is refreshed as well.
            sendCoverArtRefreshMessage(mMediaFile);
        }
    }
    
    /**
     * Parses subtitles off the UI thread, then updates views and state in onPostExecute.
     */
    public class SubtitleParser extends AsyncTask<Void, Void, Map<String, Boolean>> {

        private static final String TAG = "SubtitleParser";
        
        private boolean reload = false;
        
        public void setReload(boolean reload) {
            this.reload = reload;
        }
        
        protected Map<String, Boolean> doInBackground(Void... v) {
            return (setSubtitles(reload));
        }
        
        protected void onPostExecute(Map<String, Boolean> resultMap) {
            String[] subtitles = mMediaFile.getSubtitles();
            // With fewer than two subtitle paths, the second track is torn down completely.
            if(subtitles == null || subtitles.length < 2) {
                updateSubtitleTxt(mSubtitle2Txt, false, null);
                mSubtitleFile2 = null;
                // Remove pending posts before dropping the reference, otherwise the old poster
                // could still fire on the handler.
                if(mSubtitle2Poster != null) {
                    sub2Handler.removeCallbacks(mSubtitle2Poster);
                }
                mSubtitle2Poster = null;
            }
            // The result map uses "OK" for a successful load, "sub2" for hiding the second layer,
            // and a file path as key for a file that failed to read.
            if(resultMap.containsKey("OK")){
                resetSubtitleTask();
                setSubtitleState(SubtitleState.SUB_STATE_ON);
                // Offsets are displayed with a seconds suffix.
                mSub1OffsetTxt.setText(mSub1Offset + " s");
                mSub2OffsetTxt.setText(mSub2Offset + " s");
                
            } else {
                // The subtitle path is cleared so a failed load is not kept as the media file's
                // subtitle.
                Log.i(TAG, "No subs found, setting state to disabled");
                mMediaFile.setSubtitleFileString(null);
                setSubtitleState(SubtitleState.SUB_STATE_DISABLED);
            }
            
            if(resultMap.containsKey("sub2")) {
                updateSubtitleTxt(mSubtitle2Txt, false, null);
                mSubtitle2Layer.setVisibility(View.GONE);
            }
            
            if(subtitles != null && subtitles.length > 0) {
                // A non-null entry under a path marks that file as unreadable. The user is told
                // and its text is cleared.
                if (resultMap.get(subtitles[0]) != null) {
                    Log.e(TAG, "Error reading: " + subtitles[0]);
                    showBasicDialog(getResources().getString(R.string.error),
                            getResources().getString(R.string.error_loading_subtitle) + " "
                                    + Utils.getFileNameFromPath(subtitles[0]));
    
                    updateSubtitleTxt(mSubtitle1Txt, false, null);
                    mSubtitle2Layer.setVisibility(View.GONE);
                }
                if (subtitles.length > 1) {
                    if (resultMap.get(subtitles[1]) != null) {
                        Log.e(TAG, "Error reading: " + subtitles[1]);
                        showBasicDialog(getResources().getString(R.string.error),
                                getResources().getString(R.string.error_loading_subtitle) + " "
                                        + Utils.getFileNameFromPath(subtitles[1]));
    
                        updateSubtitleTxt(mSubtitle2Txt, false, null);
                        mSubtitle2Layer.setVisibility(View.GONE);
                    }
                }
            }
            
            //If the user is selecting subtitles and the task has finished, close the dialog
            if (subtitlePickDialog != null && subtitlePickDialog.isShowing()) {
                subtitlePickDialog.cancel();
            }
        }        
        
    }
    
    
    
    /////////////////// FACEBOOK
    
    public class SampleAuthListener implements SessionEvents.AuthListener {

        public void onAuthSucceed() {

            // UI work is posted to the UI thread and skipped when the activity is finishing.
            if(!isFinishing()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.i("PlayerActivityBase", "FB AUTH SUCCESS!");
                        // Do a test to see whether it worked
                        if (mFacebook.isSessionValid()) {
                            Log.i("PlayerActivityBase", "Back from Login: FB session is valid!");
                            // The session is stored and sharing enabled only when the login
                            // actually produced a valid session.
                            SessionStore.save(mFacebook, PlayerActivityBase.this);
                            mFacebookShareBtn.setEnabled(true);
                        } else {
                           Log.i("PlayerActivityBase", "Back from Login: FB session is not valid!");
                        }
                    }
                });
                
            }
        }

        public void onAuthFail(String error) {
            Log.e("PlayerActivityBase", "LOGIN FAIL!");
        }
    }

    public class SampleLogoutListener implements SessionEvents.LogoutListener {
        public void onLogoutBegin() {
            mShareLoading.setVisibility(View.VISIBLE);
            Log.e("PlayerActivityBase", "LOGGING OUT!");
        }
        
        public void onLogoutFinish() {
            if(!isFinishing()) {
                runOnUiThread(new Runnable() {
                    public void run() {                 
                        // Sharing is disabled only if the session is really gone after logout.
                        if (!mFacebook.isSessionValid()) {
                            mFacebookShareBtn.setEnabled(false);
                            mProfilePic.setImageBitmap(null);
                            mShareLoading.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
            Log.e("PlayerActivityBase", "LOGGED OUT!");
        }
    }
    
    public class SampleRequestListener extends BaseRequestListener {
        private static final String TAG = "SampleRequestListener";
        /**
         * Type 1 and 2 are two steps of one chain. Any other value ignores the response.
         */
        int type; // 1 is handler for getting image source, 2 sends the actual POST with all necessary data
        
        public SampleRequestListener(int type) {
            this.type = type;
        }
        
        @Override
        public void onComplete(final String response, final Object state) {
            JSONObject jsonf;
            try {
                Log.d(TAG, "Response: " + response.toString());
                String id;
                String imgUrl;
                if(type == 1) {
                    jsonf = Util.parseJson(response);
                    imgUrl = jsonf.getString("source");
                    
                    // The photo's source URL is shortened before it is used as the post link.
                    Url url = Bitly.as(getResources().getString(R.string.bitly_username), getResources().getString(R.string.bitly_key)).call(Bitly.shorten(imgUrl));
                    
                    
                    Bundle params = new Bundle();
                    params.putString("message", shareMsg);
                    params.putString("link", url.getShortUrl());
                    params.putString("caption", "Find out more at www.videoapp.example");
                    // The feed post's response comes back to a type 2 listener, which ends the
                    // chain.
                    mAsyncRunner.request("me/feed", params, "POST", new SampleRequestListener(2), null);
                    
                } else if(type == 2){
                    jsonf = Util.parseJson(response);
                    id = jsonf.getString("id");
                    Log.v(TAG, "Post success: " + id);
                    if(!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Dialog 6 reports a successful post. Dialog 7 is used for both
                                // JSON and Facebook errors.
                                showDialog(6);
                                
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                Log.w(TAG, "JSON Error in response");
                if(!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showDialog(7);                  
                        }
                    });
                }
            } catch (FacebookError e) {
                Log.w(TAG, "Facebook Error: " + e.getMessage());
                if(!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showDialog(7);
                        }
                    });
                }
            }
        }
    }

    /**
     * First step of sharing: the upload response's id is fetched with GET, and that result goes to
     * a type 1 listener.
     */
    public class SampleUploadListener extends BaseRequestListener {
        private static final String TAG = "SampleUploadListener";
        
        @Override
        public void onComplete(String response, Object state) {
            JSONObject jsonf;

            try {
                Log.d(TAG, "Response: " + response.toString());
                jsonf = Util.parseJson(response);

                final String id = jsonf.getString("id");              
                
                Bundle params = new Bundle();
                // An empty params bundle requests the object's default fields, which should
                // include "source" that type 1 reads.
                mAsyncRunner.request(id, params, "GET", new SampleRequestListener(1), null);
            } catch (JSONException e) {
                Log.e(TAG, "JSON Error in response");               
                if(!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showDialog(7);                  
                        }
                    });
                }
            } catch (FacebookError e) {
                Log.e(TAG, "Facebook Error: " + e.getMessage());
                if(!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showDialog(7);
                        }
                    });
                }
            }
        }
    }
    

}
