package com.drataza.cinexplayer.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.MediaPlayerWrapper;
import com.drataza.cinexplayer.adapter.SubtitleAdapter;
import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.facebook.BaseRequestListener;
import com.drataza.cinexplayer.facebook.LoginButton;
import com.drataza.cinexplayer.facebook.SessionEvents;
import com.drataza.cinexplayer.facebook.SessionStore;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;

/**
 * Abstract base for player screens. It adds the in-app dialogs (IMDb popup, Facebook share,
 * subtitle picker), and each one pauses playback while it is open and calls resumeFromDialog when
 * it closes.
 */
public abstract class PlayerActivityBase extends BaseBrowserActivity implements
                View.OnClickListener,
                SeekBar.OnSeekBarChangeListener {

    
    /* Media data */
    protected Uri mMediaUri;
    protected MediaPlayerWrapper mMediaPlayerWrapper;
    
    
    /* UI tasks */
    protected Runnable mOverlayTask;
    protected Handler mOverlayHandler;
    
    
    /* View specific */
    protected Button mImdbBackBtn, mImdbForwardBtn, mImdbRefreshBtn;
    private Button mFacebookShareBtn;
    protected ImageView mScreenShotImg;
    protected ImageView mProfilePic;
    private ProgressBar mShareLoading;
    protected ProgressBar mIMDBPopupProgress;
    protected Dialog shareDialog;
    
    // Fb components
    private AsyncFacebookRunner mAsyncRunner;
    private Facebook mFacebook;
    
    
    /* Activity - managed data fields */
    protected Point mImdbPt;
    
    protected String mImdbCurrentUrl;
    private String shareMsg;
    private SubtitleAdapter subAdapter;
    
    /**
     * Set to true only where a dialog method itself paused a playing video.
     */
    protected boolean wasPlayingBeforeDialog;
    
    /**
     * Static, so one screenshot is shared by every instance. It is recycled and set to null when
     * the share dialog is sent or cancelled, and replaced on each showShareDialog.
     */
    protected static Bitmap screenShotBitmap;
    
    /**
     * Keeps the popup's back and forward buttons in line with the WebView history. A new client is
     * made for each popup, so the first URL is recorded again every time.
     */
    public class ImdbWebViewClient extends WebViewClient {
        
        private String mFirstUrl = null;
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return false;
        }
        
        @Override
        public void onPageStarted(WebView view, String url,
                Bitmap favicon) {
            // The refresh button reloads this URL, which is the last one to start loading.
            mImdbCurrentUrl = url;
            // The first page that starts loading is the popup's home page, and there is nowhere to
            // go back to from it.
            if (mFirstUrl == null) {
                mFirstUrl = url;
            }
            
            if (mFirstUrl == null || url.equals(mFirstUrl)) {
                mImdbBackBtn.setEnabled(false);
            } else {
                mImdbBackBtn.setEnabled(true);
            }
            
            if (view.canGoForward()) {
                mImdbForwardBtn.setEnabled(true);
            } else {
                mImdbForwardBtn.setEnabled(false);
            }
        }
    }
    
    /**
     * Shows the IMDb page for mMediaFile in a popup sized and placed from mImdbPt. The overlay
     * timer and playback are restored only through the dismiss listener.
     */
    private void showImdbPopup(final Activity context) {
        // Pause video, we don't want disturbances
        if (mMediaPlayerWrapper != null && mMediaPlayerWrapper.isPlaying()) {
            wasPlayingBeforeDialog = true;
            pausePlayback();
        }
        
        // Cancel timer for app overlay, this should be default for in-app popups
        mOverlayHandler.removeCallbacks(mOverlayTask);
        
        int popupWidth = 500;
        // Worked numbers: with mImdbPt at (300, 400), the popup is 500 wide and 410 high and is
        // shown at x=255, y=5.
        int popupHeight = mImdbPt.y + 10;
        
        int deltaX = mImdbPt.x -45;
        int deltaY = 5;
        
        LinearLayout viewGroup = (LinearLayout) context
                .findViewById(R.id.popup);
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.popup_layout, viewGroup);
        final PopupWindow pw = new PopupWindow(context);
        pw.setContentView(layout);
        pw.setWidth(popupWidth);
        pw.setHeight(popupHeight);
        pw.setFocusable(true);
        // The popup needs a background drawable so that touches outside it dismiss it, which then
        // fires the dismiss listener.
        pw.setBackgroundDrawable(new BitmapDrawable());
        
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                resetOverlayTask();
                resumeFromDialog();
            }
        });
        
        
        
        // Displaying the popup at the specified location, + offsets.
        pw.showAtLocation(layout, 0, deltaX, deltaY);
        
        final WebView imdbWebView = (WebView) layout.findViewById(R.id.imdb_webview);
        mIMDBPopupProgress = (ProgressBar) layout.findViewById(R.id.loading);
        
        // Clear cache
        imdbWebView.clearCache(true);
        
        imdbWebView.getSettings().setSupportMultipleWindows(false);
        imdbWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        imdbWebView.getSettings().setJavaScriptEnabled(true);
        imdbWebView.loadUrl("http://m.imdb.com/title/tt" + mMediaFile.getImdbId() + "/");
        imdbWebView.setInitialScale(100);
        imdbWebView.setWebViewClient(new ImdbWebViewClient());
        imdbWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (progress >= 100) {
                    // The spinner is hidden only when the page is fully loaded, and it is never
                    // shown again for this popup.
                    mIMDBPopupProgress.setVisibility(View.GONE);
                }
            }
        });
        
        mImdbBackBtn = (Button) layout.findViewById(R.id.back_btn);
        mImdbBackBtn.setEnabled(false);
        mImdbBackBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (imdbWebView.canGoBack()) {
                    // After going back there is always a page to go forward to.
                    mImdbForwardBtn.setEnabled(true);
                    imdbWebView.goBack();
                }
            }
        });
        mImdbForwardBtn = (Button) layout.findViewById(R.id.forward_btn);
        mImdbForwardBtn.setEnabled(false);
        mImdbForwardBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (imdbWebView.canGoForward()) {
                    // After going forward there is always a page to go back to.
                    mImdbBackBtn.setEnabled(true);
                    imdbWebView.goForward();
                }
            }
        });
        mImdbRefreshBtn = (Button) layout.findViewById(R.id.refresh_btn);
        mImdbRefreshBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                imdbWebView.loadUrl(mImdbCurrentUrl);
            }
        });
    }
    
    protected void show3DDialog() {
    }
    
    /**
     * Scales bm to newHeight and keeps its aspect ratio. A null input returns null. For example,
     * 1280x720 with newHeight 250 gives a ratio of 1.777..., a width of 444.44, which is truncated
     * to 444, so the result is 444x250.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newHeight) {
        if (bm == null) {
            return null;
        }
        int width = bm.getWidth();
        int height = bm.getHeight();
        Log.d("PlayerActivityBase", "Got width x height: " + width + " x " + height);
        
        float ratio = (float)width/height;
        Log.d("PlayerActivityBase", "Got ratio: " + ratio);
        float newWidth = newHeight * ratio;
        Log.d("PlayerActivityBase", "Want width x height: " + newWidth + " x " + newHeight);
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Log.d("PlayerActivityBase", "Got ratio: " + scaleWidth);
        Log.d("PlayerActivityBase", "Got ratio: " + scaleHeight);
        
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);
        
        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(
                            bm, (int) newWidth, newHeight, true);
        return resizedBitmap;
    }
    
    /**
     * When offline, it only shows the not-online dialog and returns before pausing, so playback
     * keeps running. The dialog, its listeners and the Facebook objects are built only on the
     * first call. Later calls reuse them and only refresh the profile picture and the screenshot.
     */
    protected void showShareDialog() {
        if (!isOnline()) {
            showNotOnlineDialog();
            return;
        }
        
        if (mMediaPlayerWrapper != null && mMediaPlayerWrapper.isPlaying()) {
            wasPlayingBeforeDialog = true;
            pausePlayback();
        }
        
        savePreferences();
        
        setProgressUpdate(false);
        FlurryAgent.logEvent("Facebook share screen requested");
        if (shareDialog == null) {
            shareDialog = new Dialog(this, R.style.dialogStyle);
                
            shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            shareDialog.setContentView(R.layout.share_dialog);
            
            // Initiate Facebook
            mFacebook = new Facebook(getResources().getString(R.string.facebook_app_id));
            mAsyncRunner = new AsyncFacebookRunner(mFacebook);
            
            // Views for Facebook
            LoginButton mLoginButton = (LoginButton) shareDialog.findViewById(R.id.login);
            mFacebookShareBtn = (Button) shareDialog.findViewById(R.id.share_button);
            mScreenShotImg = (ImageView) shareDialog.findViewById(R.id.screenshot);
            final EditText mCommentTxt = (EditText) shareDialog.findViewById(R.id.comment);
            mProfilePic = (ImageView) shareDialog.findViewById(R.id.profile_picture);
            final ImageButton thumbsUpBtn = (ImageButton) shareDialog.findViewById(R.id.thumbs_up_btn);
            final ImageButton thumbsDownBtn = (ImageButton) shareDialog.findViewById(R.id.thumbs_down_btn);
            final ImageView thumbsUpOverlay = (ImageView) shareDialog.findViewById(R.id.thumbs_up_overlay);
            final ImageView thumbsDownOverlay = (ImageView) shareDialog.findViewById(R.id.thumbs_down_overlay);
            final RelativeLayout screenLayer = (RelativeLayout) shareDialog.findViewById(R.id.screenshot_layer);
            mShareLoading = (ProgressBar) shareDialog.findViewById(R.id.loading);
            // Uses the layer's drawing cache, so the uploaded image is what is on screen: the
            // screenshot plus any visible thumbs overlay.
            screenLayer.setDrawingCacheEnabled(true);
            
            thumbsUpOverlay.setAlpha(180);
            thumbsDownOverlay.setAlpha(180);
            thumbsUpBtn.setOnClickListener(new View.OnClickListener() {
                    
                @Override
                public void onClick(View v) { 
                    thumbsUpOverlay.setVisibility(View.VISIBLE);
                    thumbsDownOverlay.setVisibility(View.INVISIBLE);
                }
            });
            
            thumbsDownBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    thumbsUpOverlay.setVisibility(View.INVISIBLE);
                    thumbsDownOverlay.setVisibility(View.VISIBLE);
                }
            });
            
            shareMsg = getResources().getString(R.string.share_msg);
            if (mMediaFile != null) {
                // Every "ZZZ" in the template is replaced with the video's filename. Without a
                // media file the template text is kept as it is.
                shareMsg = shareMsg.replace("ZZZ", mMediaFile.getFileName()); // Use video filename
            }
            mCommentTxt.setText(shareMsg);
            mFacebookShareBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Whatever text is in the box when the button is pressed is stored in
                    // shareMsg.
                    shareMsg = mCommentTxt.getText().toString();
                    
                    try {
                        Bundle params = new Bundle();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // saves the bitmap into the stream
                        screenLayer.getDrawingCache().compress(
                                Bitmap.CompressFormat.PNG,
                                100 /* quality */,
                                baos /* target OutputStream */);
                        byte[] imageBytes = baos.toByteArray();
                        // The PNG bytes of the rendered layer are posted to me/photos. The result
                        // is handled by SampleUploadListener off the UI thread.
                        params.putByteArray("picture", imageBytes);
                        params.putString("no_story", "true");
                        mAsyncRunner.request("me/photos", params, "POST", new SampleUploadListener(), null);
                 
                        // Cleanup runs only after the request has been queued. If an exception is
                        // thrown before this point, it is only printed and the dialog stays open
                        // with playback paused.
                        shareDialog.dismiss();
                        if (mScreenShotImg != null) {
                            mScreenShotImg.destroyDrawingCache();
                        }
                        if (screenShotBitmap != null) {
                            screenShotBitmap.recycle();
                        }
                        // Set to null after recycling so that no later code draws or recycles a
                        // recycled bitmap.
                        screenShotBitmap = null;
                        unbindDrawables(findViewById(R.id.share_dialog_layout));
                        System.gc();
                        prefResumeShare = false;
                        savePreferences();
                        resumeFromDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            
     
            Log.d("PlayerActivityBase", "Attempting to restore FB session");
            SessionStore.restore(mFacebook, PlayerActivityBase.this);
            Log.d("PlayerActivityBase", "Restored: getAccessToken(): " + (mFacebook.getAccessToken() != null ? "<set>" : "null"));
            Log.d("PlayerActivityBase", "Restored: getAccessExpires(): " + mFacebook.getAccessExpires());
            // These listeners are registered only once, because this block runs only while
            // shareDialog is null.
            SessionEvents.addAuthListener(new SampleAuthListener());
            SessionEvents.addLogoutListener(new SampleLogoutListener());
            mLoginButton.init(PlayerActivityBase.this, mFacebook, new String[] { "publish_stream", "user_photos" });
            // With no valid session, sharing stays disabled until SampleAuthListener sees a
            // successful login.
            if (!mFacebook.isSessionValid()) {
                Log.e("PlayerActivityBase", "Session is not valid!");
                mFacebookShareBtn.setEnabled(false);
                mProfilePic.setImageBitmap(null);
            } else {
                Log.d("PlayerActivityBase", "Session is valid!");
            }
            
            // Cancelling does the same cleanup as sharing but sends nothing.
            shareDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mScreenShotImg != null) {
                        mScreenShotImg.destroyDrawingCache();
                    }
                    if (screenShotBitmap != null) {
                        screenShotBitmap.recycle();
                    }
                    screenShotBitmap = null;
                    unbindDrawables(findViewById(R.id.share_dialog_layout));
                    System.gc();
                    prefResumeShare = false;
                    savePreferences();
                    resumeFromDialog();
                }
            });
            shareDialog.setCanceledOnTouchOutside(true);
            shareDialog.setCancelable(true);
        }
        // A profile picture request is made each time the dialog is shown, as long as the session
        // is valid.
        if (mFacebook.isSessionValid()) {
            Log.e("PlayerActivityBase", "Requesting profile pic");
            Bundle parameters = new Bundle();
            parameters.putString("fields", "picture");
            mAsyncRunner.request("me",
                    parameters, "GET",
                    new ProfilePicListener(),
                    null);        
        }
        // Makes sure the screenshot view is found before the frame is set on it below.
        if (mScreenShotImg == null) {
            mScreenShotImg = (ImageView) shareDialog.findViewById(R.id.screenshot);
        }
        
        if (mMediaPlayerWrapper != null) {
            // The frame at the current position is scaled to a height of 250 px, and the width
            // follows the frame's aspect ratio.
            screenShotBitmap = getResizedBitmap(mMediaPlayerWrapper.getFrameAt(mMediaPlayerWrapper.getCurrentPosition(),
                    mMediaUri), 250);
            mScreenShotImg.setImageBitmap(screenShotBitmap);
            mScreenShotImg.setAdjustViewBounds(true);
        }
        shareDialog.show();
    }
    
    /**
     * Goes through the whole tree, detaching background drawable callbacks and emptying every
     * ViewGroup. Children are handled before removeAllViews, because after that call getChildCount
     * returns 0 and they would be skipped.
     */
    private void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }
    
    /**
     * It cannot be cancelled, so OK is the only way out. OK clears the pending share flag and
     * resumes playback.
     */
    public void showNotOnlineDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialogStyle);
        dialog.setContentView(R.layout.basic_dialog);
        dialog.setCancelable(false);
        TextView titleTxt = (TextView) dialog.findViewById(R.id.title);
        TextView msgTxt = (TextView) dialog.findViewById(R.id.msg);
        
        Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
        
        titleTxt.setText(R.string.error);
        msgTxt.setText(R.string.not_online_msg);
        
        okBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                prefResumeShare = false;
                savePreferences();
                resumeFromDialog();
            }
        });
        
        dialog.show();
    }
    
    
    
    
    /**
     * Moves to the UI thread and passes the raw "me?fields=picture" response to ProfilePicGetter.
     * If the activity is finishing, the response is dropped.
     */
    public class ProfilePicListener extends BaseRequestListener {
        private static final String TAG = "ProfilePicListener";
        
        @Override
        public void onComplete(final String response, final Object state) {
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        new ProfilePicGetter().execute(response);
                    }
                });
                
            }
        }
    }
    
    
    /**
     * When a login succeeds and leaves a valid session, that session is saved and sharing is
     * enabled. A failed login is only logged.
     */
    public class SampleAuthListener implements SessionEvents.AuthListener {
        
        @Override
        public void onAuthSucceed() {
            if (isFinishing()) return;
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    Log.i("PlayerActivityBase", "FB AUTH SUCCESS!");
                    if (mFacebook.isSessionValid()) {
                        Log.i("PlayerActivityBase", "Back from Login: FB session is valid!");
                        SessionStore.save(mFacebook, PlayerActivityBase.this);
                        mFacebookShareBtn.setEnabled(true);
                    } else {
                        Log.i("PlayerActivityBase", "Back from Login: FB session is not valid!");
                    }
                }
            });
            
        }
     
        @Override
        public void onAuthFail(String error) {
            Log.e("PlayerActivityBase", "LOGIN FAIL!");
        }
    }
    
    
    public class SampleLogoutListener implements SessionEvents.LogoutListener {
        @Override
        public void onLogoutBegin() {
            mShareLoading.setVisibility(View.VISIBLE);
            Log.e("PlayerActivityBase", "LOGGING OUT!");
        }
        
        @Override
        public void onLogoutFinish() {
            // Once the session is no longer valid, the share UI goes back to its logged-out state:
            // no share button, no picture, no spinner.
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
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
    /**
     * Unlike the share dialog, a new dialog is built on every call. The subtitle map of the media
     * file is handed to the adapter as the live selection.
     */
    private void showSubtitlePickDialog() {
        
        if (mMediaPlayerWrapper != null && mMediaPlayerWrapper.isPlaying()) {
            wasPlayingBeforeDialog = true;
            pausePlayback();
        }
        
        setProgressUpdate(false);
        FlurryAgent.logEvent("Subtitle selection screen requested");
        
        // Fetch
        fetchAndDrawFiles(true);
        
        subtitlePickDialog = new Dialog(this, R.style.dialogStyle);
        
        subtitlePickDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        subtitlePickDialog.setContentView(R.layout.subtitle_browser_layout);
        
        final LinkedHashMap<String, MediaFile> selectedSubtitles = mMediaFile.getSubtitlesMap();
        
        final ProgressBar loadingBar = (ProgressBar) subtitlePickDialog.findViewById(R.id.loading);
        ListView subListView = (ListView) subtitlePickDialog.findViewById(R.id.movie_list);
        final Button okBtn = (Button)subtitlePickDialog.findViewById(R.id.ok_btn);
        final Button cancelBtn = (Button)subtitlePickDialog.findViewById(R.id.cancel_btn);
        final Button getMoreBtn = (Button)subtitlePickDialog.findViewById(R.id.get_subs_btn);
        // Searching for more subtitles needs an IMDb id, so without one the button is hidden.
        if (!mMediaFile.hasImdbId()) {
            getMoreBtn.setVisibility(Button.GONE);
        }
        // Only one task instance exists per dialog. Turning off the button after the first click
        // makes sure it is started only once.
        final SearchSubtitlesTask subTask = new SearchSubtitlesTask();
        
        getMoreBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                subTask.execute(mMediaFile);
                getMoreBtn.setEnabled(false);
                okBtn.setEnabled(false);
                cancelBtn.setEnabled(false);
                loadingBar.setVisibility(View.VISIBLE);
            }
        });
        
       
        // So we can enable or disable loading bar
        subAdapter.setListView(subListView);
        subAdapter.setMediaFile(mMediaFile);
        subAdapter.setSelected(selectedSubtitles);
        subListView.setAdapter(subAdapter);
        
        okBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // Writes the edited selection back, saves it, and then re-parses the subtitles
                // with reload set.
                mMediaFile.setSubtitles(selectedSubtitles);
                // Save so we can retrieve next time
                getDataAdapter().update(mMediaFile);
                // Then parse immediately
                loadingBar.setVisibility(View.VISIBLE);
                SubtitleParser subParser = new SubtitleParser();
                subParser.setReload(true);
                subParser.execute();
            }
            
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                subtitlePickDialog.cancel();
            }
        });
        
        // Cancel, Back and a touch outside the dialog all come through here to resume playback.
        subtitlePickDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                resumeFromDialog();
            }
        });
        
        subtitlePickDialog.setCanceledOnTouchOutside(true);
        subtitlePickDialog.setCancelable(true);
        
        subtitlePickDialog.show();
    }
    
}
