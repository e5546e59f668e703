package com.drataza.cinexplayer.activities;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.flurry.android.FlurryAgent;
import com.drataza.cinexplayer.Folder;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.Utils;
import com.drataza.cinexplayer.adapter.NetworkItemAdapter;
import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.db.CineXPlayerDataAdapter;
import com.drataza.cinexplayer.subtitles.OpenSubtitlesHasher;
import com.drataza.cinexplayer.tv.api.FilmonApiHelper;
import com.drataza.cinexplayer.tv.api.IFilmonApiListener;
import com.drataza.cinexplayer.upnp.UPNPDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;

public class BrowserActivity extends BaseBrowserActivity implements View.OnClickListener
{
    private static Bitmap screenShotBitmap;

    private int runningSmbThreads;
    private Stack<String> smbHostStack;
    private ListView mNetworkList;
    private NetworkItemAdapter networkHostAdapter;
    private TextView mNoNetworkServersTxt;
    private Dialog networkDialog;
    private String mSessionKey = null;
    private ProgressDialog mChannelProgressDialog = null;

    // Dropbox
    private DropboxAPI<AndroidAuthSession> mDBApi;
    private TextView nameTxt;
    private Handler mDropboxHandler;
    private String dropBoxDirHash;
    protected int notificationId;

    public class DropboxCopier extends AsyncTask<String, Integer, MediaFile> {
        private static final String TAG = "DropboxCopier";

        /**
         * Each copier takes its own id when constructed, so downloads running at the same time
         * keep separate notifications that can be updated and cancelled one by one.
         */
        private final int id = notificationId++;
        private Notification notification;
        private NotificationManager notificationManager;
        private CharSequence tickerText;
        private PendingIntent contentIntent;
        private String notificationTitle;
        private FileOutputStream outstream;
        private final String fileName;
        private Folder folder;
        private String saveFile;
        private final CineXPlayerDataAdapter adapter = new CineXPlayerDataAdapter(BrowserActivity.this);

        private final ProgressListener copyProgress = new ProgressListener() {
            @Override
            public void onProgress(long bytes, long total) {
                Log.d(TAG, saveFile + ": Copied " + bytes + " bytes out of " + total);
                // The float cast avoids integer division; for example, 2,500,000 of 10,000,000
                // bytes gives 25, which the notification shows as the percentage.
                long percentage = (long)(((float)bytes / (float)total) * 100);
                publishProgress((int) percentage);
            }
        };

        public DropboxCopier(String fileName) {
            this.fileName = fileName;
        }

        public void setFolder(Folder folder) {
            this.folder = folder;
        }

        /**
         * This posts the download notification at 0 percent. Its id is reused by later updates and
         * by the cancel.
         */
        public void downloadNotification() {
            final String ns = NOTIFICATION_SERVICE;
            notificationManager = (NotificationManager) getSystemService(ns);

            tickerText = getResources().getString(R.string.downloading);
            notification = new Notification(android.R.drawable.stat_sys_download,
                    tickerText, System.currentTimeMillis());
            // setLatestEventInfo needs a content intent. An empty Intent gives it one without
            // naming a target screen.
            contentIntent = PendingIntent.getActivity(
                    BrowserActivity.this.getApplicationContext(), 0,
                    new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

            // The "XXX" placeholder in the title string is replaced with the file name.
            notificationTitle = getResources().getString(
                    R.string.notification_title)
                    .replaceAll("XXX", fileName);
            notification.setLatestEventInfo(BrowserActivity.this,
                    notificationTitle,
                    "0" + getResources().getString(R.string.percent_complete),
                    contentIntent);
            // Posting again under the same id replaces the notification in place rather than
            // adding a new one.
            notificationManager.notify(id, notification);
        }

        @Override
        protected void onPreExecute() {
            downloadNotification();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // progress[0] is the percentage published by copyProgress.
            final String completionString = progress[0]
                + getResources().getString(R.string.percent_complete);
            notification.setLatestEventInfo(BrowserActivity.this,
                    notificationTitle, completionString, contentIntent);
            notificationManager.notify(id, notification);
            super.onProgressUpdate(progress);
        }

        @Override
        protected MediaFile doInBackground(String... path) {
            MediaFile mediaFile = null;
            // This is stored before the cancellation check so that onCancelled knows which partial
            // file to delete.
            this.saveFile = getCopiedMoviesDir() + path[0];
            // Skip the download if the task was cancelled
            if (!isCancelled()) {
                try {
                    Log.i(TAG, "Trying to save dropbox file: " + path[0]
                        + " to: " + getCopiedMoviesDir() + path[0]);

                    // Make sure we are logged in to the Dropbox API before attempting.
                    // If not logged in, do nothing
                    if (mDBApi.getSession().isLinked()) {
                        checkAndCreateFileDirectory();
                        if (!checkAndCreateFileDirectory()) return mediaFile;

                        outstream = new FileOutputStream(getCopiedMoviesDir() + path[0]);
                        // getFile streams straight into outstream and reports through
                        // copyProgress. Any exception leaves mediaFile null, and onPostExecute
                        // then shows the copy error dialog.
                        DropboxAPI.DropboxFileInfo fileInfo = mDBApi.getFile(path[0], null, outstream, copyProgress);
                        mediaFile = new MediaFile(getCopiedMoviesDir() + path[0], 1);
                        outstream.close();

                        if (fileInfo != null) {
                            Log.i(TAG, "Saved " + fileInfo.getMetadata().bytes + " bytes");
                        }
                        return mediaFile;
                    }
                } catch (final DropboxServerException e) {
                } catch (final DropboxException e) {
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return mediaFile;
        }

        @Override
        protected void onCancelled() {
            try {
                if (outstream != null) {
                    outstream.close();
                }
                // Make sure we delete the file if cancelled
                File file = new File(saveFile);
                // Only a regular file is deleted. If the stream was never opened, nothing exists
                // at the path.
                if (file != null && file.isFile()) {
                    Log.e(TAG, "Deleted file because of canceled download: " + file.delete());
                }
                // AsyncTask skips onPostExecute after a cancel, so the download notification has
                // to be removed here.
                notificationManager.cancel(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(MediaFile mediaFile) {
            // A null result means nothing was copied, because of a cancel, an unlinked session or
            // a failure.
            if (mediaFile != null) {
                this.adapter.open();
                mediaFile.setFolder(folder);
                this.adapter.insert(mediaFile);
                // The row is inserted first and then moved, so it exists before it is assigned to
                // the folder.
                this.adapter.moveToFolder(mediaFile, folder);
                this.adapter.close();
                refreshFromDB();
            } else {
                showBasicDialog(getResources().getString(R.string.error),
                        getResources().getString(R.string.error_copying_dropbox));
            }
            // The notification is removed on success and on failure alike.
            notificationManager.cancel(id);
        }
    }

    public class DropboxMover extends AsyncTask<String, Void, Boolean> {
        private static final String TAG = "DropboxMover";
        private String newPath = null;

        @Override
        protected Boolean doInBackground(String... path) {
            Boolean result = false;

            Log.i(TAG, "Trying to move dropbox file from: " + path[0] + " to " + path[1]);

            try {
                // Make sure we are logged in to the Dropbox API before attempting.
                // If not logged in, do nothing
                if (mDBApi.getSession().isLinked()) {
                    DropboxAPI.Entry entry = mDBApi.move(path[0], path[1]);
                    this.newPath = path[1];
                    // Success needs the returned entry path to equal "/" plus the destination. For
                    // example, path[1] "movies/a.mp4" must come back as "/movies/a.mp4", so the
                    // destination is passed without a leading slash.
                    return entry != null && entry.path.equals(new StringBuilder("/").append(path[1]).toString()) ?
                            Boolean.valueOf(true) : Boolean.valueOf(false);
                }
            }
            catch (final DropboxServerException e) { }
            catch (final DropboxException e) { }
            catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {
                if (fileDialog != null && fileDialog.isShowing()) {
                    TextView originalName = (TextView) fileDialog.findViewById(R.id.orig_name);
                    originalName.setText(this.newPath);
                    if (nameTxt != null) {
                        nameTxt.setText(this.newPath);
                    }
                }
                // The pending poll is dropped so that the listing is refreshed at once.
                // DropboxListener.onPostExecute schedules the next poll itself.
                mDropboxHandler.removeCallbacks(dropBoxPoller);
                new DropboxListener().execute();
            } else {
                showBasicDialog(getResources().getString(R.string.error),
                        getResources().getString(R.string.error_renaming_dropbox));
            }
        }
    }

    public class DropboxDeleter extends AsyncTask<String, Void, Boolean> {
        private static final String TAG = "DropboxDeleter";

        @Override
        protected Boolean doInBackground(String... path) {
            Boolean result = false;

            Log.i(TAG, "Trying to delete dropbox file: " + path[0]);

            try {
                // Make sure we are logged in to the Dropbox API before attempting.
                // If not logged in, do nothing
                if (mDBApi.getSession().isLinked()) {
                    mDBApi.delete(path[0]);
                    // This is true only when delete returned without throwing; an unlinked session
                    // leaves it false.
                    result = true;
                }
            }
            catch (final DropboxServerException e) { }
            catch (final DropboxException e) { }
            catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {
                mDropboxHandler.removeCallbacks(dropBoxPoller);
                new DropboxListener().execute();
            } else {
                showBasicDialog(getResources().getString(R.string.error),
                        getResources().getString(R.string.error_deleting_dropbox));
            }
        }
    }

    public class DropboxListener extends AsyncTask<Void, Void, List<MediaFile>>
    {
        private static final String TAG = "DropboxListener";

        @Override
        protected List<MediaFile> doInBackground(Void... nothing)
        {
            List<MediaFile> files = new ArrayList<MediaFile>();
            try {
                try
                {
                    DropboxAPI.Entry dirent;
                    // The first request fetches the full listing; later ones pass the stored hash
                    if (dropBoxDirHash == null) {
                        // The listing is capped at 1000 entries, and its contents are requested.
                        dirent = mDBApi.metadata("/", 1000, null, true, null);
                        dropBoxDirHash = dirent.hash;
                    } else {
                        dirent = mDBApi.metadata("/", 1000, dropBoxDirHash, true, null);
                    }

                    if (dirent.isDir && dirent.contents != null) {
                        Folder dropboxFolder = getDataAdapter().getDropBoxFolder();
                        // Wrap each entry as a media file in the Dropbox folder
                        for (DropboxAPI.Entry e : dirent.contents) {
                            MediaFile mf = new MediaFile(e, dropboxFolder);
                            files.add(mf);
                        }
                    }
                }
                catch (final DropboxServerException e) { }
                catch (final DropboxException e) { }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return files;
        }

        @Override
        protected void onPostExecute(List<MediaFile> files)
        {
            // An empty result keeps the previous mDropboxFiles rather than clearing them.
            if (files.size() > 0) {
                Log.i(TAG, "Found new dropbox files: " + files);
                mDropboxFiles = files;
                refreshFromDB();
            } else {
                Log.e(TAG, "Found no new dropbox files");
            }
            // The next poll is scheduled after every listing, whether it succeeded or failed.
            // Together with dropBoxPoller, this forms the polling loop.
            startDropboxPolling();
        }
    }

    private List<MediaFile> mDropboxFiles = new ArrayList<MediaFile>();

    class BrowseRegistryListener extends DefaultRegistryListener
    {

        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry,
                RemoteDevice device)
        {
            // Devices are listed as soon as discovery starts. A failed discovery removes them
            // again.
            deviceAdded(device);
        }

        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry,
                final RemoteDevice device, final Exception ex)
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Log.e("BrowserActivity", "Discovery failed of '"
                            + device.getDisplayString()
                            + "': "
                            + (ex != null ? ex.toString()
                                    : "Couldn't retrieve device/service descriptors"));
                }
            });
            deviceRemoved(device);
        }

        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device)
        {
            deviceAdded(device);
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device)
        {
            deviceRemoved(device);
        }

        @Override
        public void localDeviceAdded(Registry registry, LocalDevice device)
        {
            deviceAdded(device);
        }

        @Override
        public void localDeviceRemoved(Registry registry, LocalDevice device)
        {
            deviceRemoved(device);
        }

        /**
         * Registry callbacks arrive off the UI thread, so all adapter and view changes are posted
         * with runOnUiThread.
         */
        public void deviceAdded(final Device device)
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    UPNPDevice d = new UPNPDevice(device);
                    Log.d("BrowserActivity", "Found UPnP device: " + device);
                    int position = networkHostAdapter.getPosition(d);
                    // Lookup relies on UPNPDevice equality. Removing and re-inserting at the same
                    // position replaces the stale entry but keeps the list order.
                    if (position >= 0)
                    {
                        // Device already in the list, re-set new value at same position
                        networkHostAdapter.remove(d);
                        networkHostAdapter.insert(d, position);
                    }
                    else
                    {
                        networkHostAdapter.add(d);
                    }
                    if (networkDialog != null && networkDialog.isShowing())
                    {
                        mNoNetworkServersTxt.setVisibility(View.GONE);
                        mNetworkList.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        public void deviceRemoved(final Device device)
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    networkHostAdapter.remove(new UPNPDevice(device));
                    if (networkDialog != null && networkDialog.isShowing())
                    {
                        // The empty-list text replaces the list only while the dialog is showing
                        // and the last device has gone.
                        if (networkHostAdapter.getCount() == 0)
                        {
                            mNoNetworkServersTxt.setVisibility(View.VISIBLE);
                            mNetworkList.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    private void showCXPNowView()
    {
        FlurryAgent.logEvent("Loaded CXP Now view");

        // A cached session key skips the FilmOn init. Request code 13 is used on both paths.
        if (mSessionKey != null)
        {
            Intent startFilmOnVideoPlayer = new Intent(getApplicationContext(), FilmonWebViewActivity.class);
            startActivityForResult(startFilmOnVideoPlayer, 13);
        }
        else
        {
            showChannelsProgressDialog(getString(R.string.pls_wait));

            FilmonApiHelper.getInstance().initWithServer(new IFilmonApiListener() {

                @Override
                public void onReceiveChannelStream(String channelStreamUrl,
                    String channelTitle, String channelId) {
                }

                @Override
                public void onInitResponseRecvd(String sessionKey) {

                    // A null key stays stored as null, so the next call runs the init again.
                    mSessionKey = sessionKey;

                    if (mChannelProgressDialog != null)
                    {
                        mChannelProgressDialog.dismiss();
                    }

                    mChannelProgressDialog = null;

                    if (sessionKey == null)
                    {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run()
                            {
                                Toast.makeText(BrowserActivity.this, getString(R.string.channels_not_available), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    else
                    {
                        Intent startFilmOnVideoPlayer = new Intent(getApplicationContext(), FilmonWebViewActivity.class);
                        startActivityForResult(startFilmOnVideoPlayer, 13);
                    }
                }

                @Override
                public void onError()
                {
                    // Clearing the key makes the next attempt reinitialise the session.
                    mSessionKey = null;

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run()
                        {
                            if (mChannelProgressDialog != null)
                            {
                                mChannelProgressDialog.dismiss();
                            }

                            mChannelProgressDialog = null;

                            Toast.makeText(BrowserActivity.this, getString(R.string.conn_lost), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        }
    }

    private enum ECurrentView {
        EGridView,
        EListView,
        EBrowserView,
        ETVTabView,
        EUnknown
    }

    private void streamDropboxFileIfPossible(MediaFile mf) {
        // The extension is upper-cased before the lookup, so dropbox_streaming_types must hold
        // upper-case entries; for example, "clip.mp4" is matched as "MP4".
        if (Arrays.asList(getResources().getStringArray(R.array.dropbox_streaming_types)).contains(
                Utils.getExtension(mf.getFileName()).toUpperCase())) {
            Log.i("BrowserActivity", "Found a dropbox streaming type, requesting stream");
            try {
                DropboxAPI.DropboxLink link = mDBApi.media(mf.getEntry().path, false);
                // The link has an expiry time, so it is requested fresh for each playback and
                // never stored.
                Log.i("BrowserActivity", "Creating link: " + link.url + ", expires: " + link.expires);
                MediaFile dbStream = new MediaFile(Uri.parse(link.url));
                this.playMedia(dbStream, false, link.url, null);
            } catch (DropboxException e) {
                e.printStackTrace();
            }
        } else {
            Log.i("BrowserActivity", "Not a dropbox streaming type, showing dialog");
            // Files that cannot be streamed fall back to the file dialog for the selected file.
            selectedFile = mf;
            showFileDialog();
        }
    }

    private boolean saveScreenshot(MediaFile mediaFile, String picturePath) {
        boolean result = false;

        if (checkAndCreateScreenshotDirectory() && picturePath != null) {
            Log.e("BrowserActivity", "Generating screenshot for: " + mediaFile.getFullPath());
            // The name is the MD5 of the full path. The same file therefore always maps to the
            // same PNG, and a later save overwrites it.
            String screenshotfilename = Utils.generateMD5Hash(mediaFile.getFullPath()) + ".png";
            Log.e("BrowserActivity", "Saving screenshot to: " + getScreenShotDir() + screenshotfilename);
            screenShotBitmap = Utils.getBitmap(picturePath);
            if (screenShotBitmap != null) {
                try {
                    FileOutputStream out = new FileOutputStream(getScreenShotDir() + screenshotfilename);
                    // PNG is lossless, so the quality value 90 has no effect on the output.
                    result = screenShotBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (screenShotBitmap != null) {
                        // The bitmap is recycled whether or not writing succeeded. After this,
                        // screenShotBitmap must not be drawn or reused.
                        screenShotBitmap.recycle();
                    }
                }
            }
        }

        return result;
    }

    private String updateFileHash(MediaFile mediaFile, CineXPlayerDataAdapter adapter) {
        String fileHash = null;
        // The hash is computed once and saved through the adapter, and later calls return the
        // stored value. The result is null when the file is missing or hashing throws.
        if (!mediaFile.hasFilehash()) {
            File file = new File(mediaFile.getFullPath());
            if (file != null && file.exists()) {
                try {
                    fileHash = OpenSubtitlesHasher.computeHash(file);
                    Log.i("BrowserActivity", "Found fileHash: " + fileHash);
                    mediaFile.setFilehash(fileHash);
                    adapter.update(mediaFile);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        } else {
            fileHash = mediaFile.getFilehash();
        }

        return fileHash;
    }

    private void startDropboxPolling() {
        mDropboxHandler.removeCallbacks(dropBoxPoller);
        // Polling is scheduled only when the Wi-Fi-only preference is set and the device is on
        // Wi-Fi. prefPollFreq is in seconds, so 60 becomes 60000 ms.
        if (prefDropboxWifiOnly && getNetworkState() == NETWORK_WIFI) {
            mDropboxHandler.postDelayed(dropBoxPoller, (prefPollFreq * 1000));
        }
    }

    private void stopDropboxPolling() {
        mDropboxHandler.removeCallbacks(dropBoxPoller);
    }

    public class DeleteHandler extends
            AsyncTask<List<MediaFile>, Void, Integer> {
        private static final String TAG = "DeleteHandler";

        /**
         * The count covers files deleted from disk plus streaming entries; each of them also loses
         * its database row.
         */
        @Override
        protected Integer doInBackground(List<MediaFile>... fileList) {
            int result = 0;
            if (fileList.length > 0 && fileList[0] != null) {
                for (MediaFile mf : fileList[0]) {
                    try {
                        File file = new File(mf.getFullPath());
                        boolean deleted = file.delete();
                        // Streaming entries have no local file, so a failed delete still counts
                        // for them and their database row is removed.
                        if (deleted || mf.isStreaming()) {
                            result += 1;
                            // delete it locally too
                            getDataAdapter().delete(mf);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The selected folder is deleted whatever the count; the count only chooses the log
            // message.
            deleteSelectedFolder();

            if (result < 1) {
                Log.e(TAG, "Something went wrong deleting the files");
            } else {
                Log.i(TAG, "Files Deleted");
            }
        }
    }

    /**
     * These counters and the host stack are shared by SMB scan threads. They are guarded by the
     * activity's own lock.
     */
    synchronized int getRunningSmbThreads() {
        return runningSmbThreads;
    }

    synchronized void incrementRunningSmbThreads() {
        runningSmbThreads++;
    }

    synchronized void decrementRunningSmbThreads() {
        runningSmbThreads--;
    }

    synchronized String getNextSmbHost() {
        // Stack.pop throws EmptyStackException on an empty stack, so callers must know that a host
        // remains.
        return smbHostStack.pop();
    }
}
