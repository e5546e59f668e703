package com.drataza.cinexplayer.activities;

import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.flurry.android.FlurryAgent;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.Utils;
import com.drataza.cinexplayer.adapter.ImageLoader;
import com.drataza.cinexplayer.adapter.MediaListAdapter;
import com.drataza.cinexplayer.adapter.MediaSearchAdapter;
import com.drataza.cinexplayer.adapter.NetworkItemAdapter;
import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.db.CineXPlayerDataAdapter;
import com.drataza.cinexplayer.smb.Share;
import com.drataza.cinexplayer.smb.SortableSmbFile;
import com.drataza.cinexplayer.subtitles.OpenSubtitlesManager;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.RejectedExecutionException;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class BrowserActivity extends BaseBrowserActivity implements View.OnClickListener {
    private List<MediaFile> mMediaFiles = new ArrayList<MediaFile>();
    private List<MediaFile> mMediaFilesTemp = new ArrayList<MediaFile>();
    private List<MediaFile> mDropboxFiles = new ArrayList<MediaFile>();

    private MediaSearchAdapter mediaSearchAdapter;

    private int runningSmbThreads;
    private Stack<String> smbHostStack;

    private ArrayList<String> mSmbScanResults;

    private boolean gridView = true;
    private boolean cancelMetaDataLookup = false;
    private boolean mBrowsingSMB;

    private EditText searchEditTxt;
    private TextView mScanningTxt;
    private ListView mNetworkList;
    private Button mNetworkScanBtn;

    private MediaListAdapter mAdapter;
    private ProgressBar mLoadingProgress;
    private NetworkItemAdapter networkHostAdapter;
    private NetworkItemAdapter networkBrowseAdapter;
    private ProgressBar mNetworkLoadingBar;
    private LinearLayout mNetworkDialogBtnLayer;
    private TextView mNetworkDialogTitleTxt;
    private ArrayList<SmbFile> mSmbFileHistory;
    private Dialog mScanStatusDialog;


    public class ScanHandler extends AsyncTask<Void, Void, Integer> {
        private final static String TAG = "ScanHandler";
        private final CineXPlayerDataAdapter adapter;
        private boolean pwReset = false;

        public ScanHandler() {
            super();
            adapter = new CineXPlayerDataAdapter(BrowserActivity.this);
        }

        @Override
        protected Integer doInBackground(Void... nothing) {
            int result = -1;
            adapter.open();

            mMediaFilesTemp = new ArrayList<MediaFile>();
            File directory = new File(mDirectoryPath);

            Collection<File> all = new ArrayList<File>();
            addFilesRecursively(directory, all);
            for (File file : all) {
                if (!file.isDirectory()) {
                    MediaFile mediaFile = new MediaFile(file.getPath(),BrowserActivity.this);
                    if (mediaFile.getFileName().equalsIgnoreCase("cxp_password_reset")) {
                        // remove password, if file is "cxp_password_reset"
                        pwReset = true;
                        adapter.unlockAllFolders();
                        file.delete();
                        prefPassword = null;
                        savePreferences();
                        FlurryAgent.logEvent("Password reset with file");
                    }
                    if (mediaFile != null && (mediaFile.isPlayableFromBrowser(BrowserActivity.this) || mediaFile.isSubtitle())) {
                        mMediaFilesTemp.add(mediaFile);
                    }
                }
            }

            if (mMediaFilesTemp.size() > 0) {
                result = 1;

                List<MediaFile> deletedList = adapter.syncDBtoFiles(mMediaFilesTemp);

                if (useMeVuServer() && deletedList != null && deletedList.size() > 0) {
                    new MeVuMovieDeleter().execute(deletedList.toArray(new MediaFile[deletedList.size()]));
                }

                // process subtitle matches
                for (MediaFile mf : mMediaFilesTemp) {
                    if (mf.isSubtitle()) {
                        MediaFile match = adapter.getLike(Utils.getFileNameWithoutExtension(mf.getFileName()), 1);
                        if (match != null) {
                            Log.d(TAG, "Found a match for subtitle file: " + mf.getFullPath());
                            if (match.hasSubtitles()) {
                                // do nothing, we've already added subs
                            } else if (mf.isPlayableCinex(BrowserActivity.this)) {
                                match.setSubtitleFileString(mf.getFullPath());
                                adapter.update(match);
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Log.v(getClass().getName(), "Starting onPostExecute with result: " + result);
            if (pwReset) {
                Toast.makeText(getApplicationContext(), R.string.reset_password_success, Toast.LENGTH_LONG).show();
            }
            if (result > 0 && !isCancelled()) {
                // at the end of the first run, so update the preference to reflect content was buffered
                prefFirstScanRun = true;

                mMediaFiles = adapter.getMedia(1);

                for (MediaFile mf : mMediaFiles) {
                    // remove subtitle maps where the file no longer exists on the file system
                    if (mf.hasSubtitles()) {
                        LinkedHashMap<String, MediaFile> subtitles = mf.getSubtitlesMap();
                        for (Iterator<String> it = subtitles.keySet().iterator();it.hasNext();) {
                            String key = it.next();
                            if (!Utils.fileExists(key)) {
                                it.remove();
                            }
                        }
                        mf.setSubtitles(subtitles);
                        adapter.update(mf);
                    }
                }

                mMediaFiles.addAll(mDropboxFiles);
                Collections.sort(mMediaFiles);
                // NOTE: pass in what we have and ask the basebrowser if the folder is locked
                mAdapter.setFoldersLocked(isLocked());
                populateVisibleFolders();

                if (prefHideLockedFolders)
                    mMediaFiles = getUnlockedFilesOnly();

                mAdapter.setMediaFiles(mMediaFiles);

                // need to give media search adapter the same treatment
                if (!searchEditTxt.hasFocus())
                    mediaSearchAdapter.setMediaFiles(getUnlockedFilesOnly());

                if (gridView)
                    refreshGridAdapters();

                populateSubs(adapter);

                logMoviesLoaded();

                adapter.close();

                new FindMovieMetaDataTask().execute(mMediaFiles.toArray());

                if (useMeVuServer()) {
                    new MeVuFileReporter().execute(mMediaFiles);
                }
            }

            mLoadingProgress.setVisibility(View.INVISIBLE);
            mScanningTxt.setVisibility(View.INVISIBLE);
        }
    }

    public class SMBHostCheck extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "SMBHostCheck";
        String host;

        public SMBHostCheck() {
            incrementRunningSmbThreads();
            host = getNextSmbHost();
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {
            if (host != null) {
                Log.d(TAG, "Scanning port 445 on: " + host);

                Socket socket;
                try {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(host, 445), 60 * 1000);
                    Log.i(TAG, "SMB port found on: " + host);
                    mSmbScanResults.add(host);
                } catch (UnknownHostException uhe) {
                } catch (IOException ioe) {
                }
            }
            decrementRunningSmbThreads();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }

    public class SMBNetworkScanner extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "SMBNetworkScanner";

        @Override
        protected Boolean doInBackground(Void... nothing) {
            mSmbScanResults = new ArrayList<String>();
            String IPAddress = getIPAddress();
            String subnet = IPAddress.substring(0, IPAddress.lastIndexOf("."));
            smbHostStack = new Stack<String>();
            runningSmbThreads = 0;

            for (int i=1;i<255;i++) {
                smbHostStack.push(subnet+"."+i);
            }
            while (smbHostStack.size() > 0) {
                if (!isCancelled()) {
                    try {
                        if (getRunningSmbThreads() < 100) {
                            new SMBHostCheck().execute();
                        }
                    } catch (RejectedExecutionException ree) {
                        ree.printStackTrace();
                    }
                }
            }

            while (getRunningSmbThreads() > 0) {
                if (isCancelled()) {
                    // wait
                }
            }

            // done, get the result from our hosts found list and return true if we have results
            if (mSmbScanResults.size() > 0)
                return true;

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.i(TAG, "SMBNetworkScanner returned with: " + mSmbScanResults);
            mNetworkScanBtn.setEnabled(true);
            mNetworkLoadingBar.setVisibility(View.GONE);
            if (result) {
                List<String> sharePaths = getDataAdapter().getSharePaths();
                for (String host : mSmbScanResults) {
                    if (sharePaths.contains(host)) {
                        Log.i(TAG, host + " is already a saved share");
                    } else {
                        // add to the share table
                        Share newShare = new Share();
                        newShare.setPath(host);
                        getDataAdapter().insert(newShare);
                    }
                }
                networkHostAdapter.clearShares();
                networkHostAdapter.addAll(getDataAdapter().getShares());
            }
        }
    }

    public class SMBLister extends AsyncTask<Void, Void, List<SortableSmbFile>> {
        private static final String TAG = "SMBLister";
        private SmbFile smbFile;
        private String errorMsg;

        public SMBLister(SmbFile smbFile) {
            this.smbFile = smbFile;
        }

        @Override
        protected List<SortableSmbFile> doInBackground(Void... nothing) {
            Log.i(TAG, "Executing SMB List with: " + smbFile);
            List<SortableSmbFile> sortedFiles = new ArrayList<SortableSmbFile>();
            try {
                SmbFile[] files = smbFile.listFiles();
                for (int i=0;i<files.length;i++) {
                    sortedFiles.add(new SortableSmbFile(files[i]));
                }
                Collections.sort(sortedFiles);
                return sortedFiles;
            } catch (SmbException e) {
                e.printStackTrace();
                errorMsg = e.getMessage();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                errorMsg = e.getMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<SortableSmbFile> files) {
            mNetworkLoadingBar.setVisibility(View.INVISIBLE);
            if (files != null && files.size() > 0) {
                networkBrowseAdapter.clear();
                networkBrowseAdapter.addAll(files);
                mNetworkList.setAdapter(networkBrowseAdapter);
                mNetworkDialogBtnLayer.setVisibility(View.GONE);
            } else {
                // remove the last url we tried from the history
                mSmbFileHistory.remove(mSmbFileHistory.size() - 1);
                if (mSmbFileHistory.size() < 1) {
                    mBrowsingSMB = false;
                    mNetworkDialogTitleTxt.setText(R.string.network_servers);
                    mNetworkDialogBtnLayer.setVisibility(View.VISIBLE);
                }
                showNetworkBrowseErrorDialog(errorMsg);
            }
        }
    }

    public class FindMovieMetaDataTask extends AsyncTask<Object, Void, Integer> {
        private final static String TAG = "FindMovieMetaDataTask";
        private final CineXPlayerDataAdapter adapter= new CineXPlayerDataAdapter(BrowserActivity.this);

        @Override
        protected Integer doInBackground(Object... mediafiles) {
            int result = 0;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLoadingProgress.setVisibility(View.VISIBLE);
                    mScanningTxt.setVisibility(View.VISIBLE);
                    mScanningTxt.setText(R.string.finding);
                    if (mScanStatusDialog != null && mScanStatusDialog.isShowing()) {
                        TextView msgTxt = (TextView) mScanStatusDialog.findViewById(R.id.msg);
                        msgTxt.setText(R.string.imdb_status_msg);
                    }
                }
            });
            adapter.open();

            if (!OpenSubtitlesManager.getInstance().isAuthenticated()) {
                OpenSubtitlesManager.getInstance().logIn(getResources().getString(R.string.os_username),
                        getResources().getString(R.string.os_password),
                        "en",
                        getResources().getString(R.string.os_user_agent));
            }

            List<String> hashes = new ArrayList<String>();
            int i;
            for(i = 0; i < mediafiles.length; i++) {
                if (cancelMetaDataLookup)
                    continue;

                MediaFile mf = (MediaFile) mediafiles[i];

                // alway update the file hash every time
                updateFileHash(mf, adapter);

                if (!mf.hasScreenshot(BrowserActivity.this) || !mf.hasImdbId()) {
                    if (mf.getFilehash() != null)
                        hashes.add(mf.getFilehash());
                }
            }

            Map<Object,Object> resultMap = OpenSubtitlesManager.getInstance().getIMDBInfo(hashes.toArray(new String[0]));
            if (resultMap.get("data") != null) {
                for(i = 0; i < mediafiles.length; i++) {
                    if (cancelMetaDataLookup)
                        continue;

                    MediaFile mf = (MediaFile) mediafiles[i];
                    String imdbId;
                    String cover;
                    if (resultMap.get("data") != null && resultMap.get("data") instanceof Map) {
                        Object movieResult = ((Map) resultMap.get("data")).get(mf.getFilehash());
                        if (movieResult != null && movieResult instanceof Map) {
                            imdbId = (String) ((Map) ((Map) resultMap.get("data")).get(mf.getFilehash())).get("MovieImdbID");
                            result = 1;
                            if (imdbId != null) {
                                Log.i(TAG, "Found IMDB ID: " + imdbId);
                                mf.setImdbId(imdbId);

                                Map<Object,Object> imdbData = OpenSubtitlesManager.getInstance().getIMDBMovieDetails(imdbId);
                                if (imdbData.get("data") != null) {
                                    cover = (String)((Map) imdbData.get("data")).get("cover");
                                    Log.i(TAG, "Found cover: " + cover);
                                    if (!mf.hasScreenshot(BrowserActivity.this)) {
                                        if (saveScreenshot(mf, cover)) {
                                            Log.i(TAG, "Successfully saved screenshot to disc");
                                            ImageLoader.removeFromCache(mf.getScreenshotPath(BrowserActivity.this));
                                        } else {
                                            Log.e(TAG, "Error saving screenshot");
                                        }
                                    }
                                }

                                adapter.update(mf);
                            }
                        }
                    }
                }
            } else {
                Log.i(TAG, "No opensubtitles.org hit");
            }

            adapter.close();

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            mLoadingProgress.setVisibility(View.INVISIBLE);
            mScanningTxt.setVisibility(View.INVISIBLE);
            // NOTE: reset it cause we update it above!
            mScanningTxt.setText(R.string.scanning_in_progress);

            if (result == 1) {
                // refresh and report to mevu only if the lookup found something
                refreshFromDB();

                if (useMeVuServer()) {
                    new MeVuFileReporter().execute(mMediaFiles);
                }

                if (fileDialog != null && fileDialog.isShowing()) {
                    ImageView imdbBtn = (ImageView) fileDialog.findViewById(R.id.view_imdb);

                    if (selectedFile.hasImdbId()) {
                        imdbBtn.setVisibility(View.VISIBLE);
                    } else {
                        imdbBtn.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    public class OpenSubtitlesLogoutTask extends AsyncTask<Void,Void,Boolean> {
        private final static String TAG = "OpenSubtitlesLogoutTask";

        @Override
        protected Boolean doInBackground(Void... nothing) {
            return OpenSubtitlesManager.getInstance().logOut();
        }

        @Override
        protected void onPostExecute(Boolean result) {

        }
    }

}
