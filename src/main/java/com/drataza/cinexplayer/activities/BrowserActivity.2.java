package com.drataza.cinexplayer.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.adapter.NetworkItemAdapter;
import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.server.SMBFileServer;
import com.drataza.cinexplayer.smb.Share;
import com.drataza.cinexplayer.upnp.CXPUPNPService;
import com.drataza.cinexplayer.upnp.UPNPDevice;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.ServiceId;
import org.teleal.cling.support.contentdirectory.callback.Browse;
import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.BrowseResult;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.SortCriterion;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;
import org.teleal.cling.support.model.item.MusicTrack;
import org.teleal.cling.support.model.item.VideoItem;

public class BrowserActivity extends BaseBrowserActivity implements OnClickListener {

    private TextView mNetworkDialogTitleTxt;
    private ListView mNetworkList;
    private NetworkItemAdapter networkHostAdapter;
    private NetworkItemAdapter networkBrowseAdapter;
    private ImageButton mNetworkBtn;
    private Dialog networkDialog;
    private List<MediaFile> mMediaFiles = new ArrayList<MediaFile>();
    private int mPreviousUpnpTotal;
    private int mCurrentUpnpPage;
    private ProgressBar mNetworkLoadingBar;
    private ArrayList<String> mUpnpContainerIdHistory;
    private ArrayList<SmbFile> mSmbFileHistory;
    private boolean mBrowsingSMB;
    private Service mUpnpService;
    private AndroidUpnpService upnpService;
    private LinearLayout mNetworkDialogBtnLayer;
    private TextView mNoNetworkServersTxt;
    private Button mNetworkScanBtn;
    private SMBNetworkScanner mSMBNetworkScanner;
    private boolean upnpServiceStarted = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // An open file dialog is cancelled and shown again so that it lays out for the new
            // orientation.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (fileDialog!=null && fileDialog.isShowing()) {
                    fileDialog.cancel();
                    showFileDialog();
                }
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (fileDialog!=null && fileDialog.isShowing()) {
                    fileDialog.cancel();
                    showFileDialog();
                }
            }
            if (gridView) {
                drawGrids();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Linear search by id. Returns null when no file matches or the list is null.
     */
    private MediaFile getFileById(long id) {
        if (mMediaFiles!=null) {
            for(MediaFile mf : mMediaFiles) {
                if (mf.getId()==id) {
                    return mf;
                }
            }
        }
        return null;
    }

    private boolean gridView = true;
    private void setupNetworkBrowse() {
        // The network button appears if UPnP is enabled in both resources and preferences, or if
        // SMB is enabled in resources.
        if ((getResources().getBoolean(R.bool.upnp_enabled) && prefScanUpnp) || getResources().getBoolean(R.bool.smb_enabled)) {
            if (mNetworkBtn!=null) {
                mNetworkBtn.setVisibility(View.VISIBLE);
                mNetworkBtn.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View view) {
                    showNetworkDialog();
                    }
                });
            }

            if (networkHostAdapter==null) {
                networkHostAdapter = new NetworkItemAdapter(this);
            }
            if (networkBrowseAdapter==null) {
                networkBrowseAdapter = new NetworkItemAdapter(this);
            }

            if (getResources().getBoolean(R.bool.upnp_enabled) && prefScanUpnp) {
                upnpServiceStarted = true;
                // Binding goes through the application context, so unbinding must use the same
                // context. upnpServiceStarted records that a bind was made.
                getApplicationContext().bindService(new Intent(this,
                        CXPUPNPService.class), serviceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        } else {
            if (mNetworkBtn!=null) {
                mNetworkBtn.setVisibility(View.GONE);
            }
        }
    }
    private void scanSamba() {
        mNetworkLoadingBar.setVisibility(View.VISIBLE);
        mSMBNetworkScanner = new SMBNetworkScanner();
        mSMBNetworkScanner.execute();
    }

    /**
     * This does nothing when no scan was started. Otherwise it hides the loading bar and
     * re-enables the scan button.
     */
    private void cancelSMBScanner() {
        if (mSMBNetworkScanner!=null) {
            mNetworkLoadingBar.setVisibility(View.GONE);
            mNetworkScanBtn.setEnabled(true);
            mSMBNetworkScanner.cancel(true);
            mSMBNetworkScanner = null;
        }
    }

    private void showNetworkDialog() {
        Log.i("BrowserActivity", "Showing Network Dialog");
        // Starts a fresh search for UPnP devices each time the dialog opens.
        if (upnpService!=null) {
            upnpService.getControlPoint().search();
        }
        if (getResources().getBoolean(R.bool.smb_enabled)) {
            // SMB shares are reloaded from the data adapter, so the host list reflects saved
            // shares.
            networkHostAdapter.clearShares();
            networkHostAdapter.addAll(getDataAdapter().getShares());
        }
        mBrowsingSMB = false;
        // Navigation state is rebuilt each time the dialog opens. "0" is the root container id,
        // and the last entry in this list is always the container being browsed.
        mUpnpContainerIdHistory = new ArrayList<String>();
        mUpnpContainerIdHistory.add("0");
        mSmbFileHistory = new ArrayList<SmbFile>();
        networkDialog = new Dialog(this, R.style.dialogStyle);
        networkDialog.setContentView(R.layout.browse_network_dialog);
        mNetworkDialogBtnLayer = (LinearLayout)networkDialog.findViewById(R.id.network_buttons_layout);
        mNetworkScanBtn = (Button)networkDialog.findViewById(R.id.scan_smb_btn);
        Button addBtn = (Button)networkDialog.findViewById(R.id.add_smb_btn);
        mNetworkDialogTitleTxt = (TextView)networkDialog.findViewById(R.id.title);
        mNetworkList = (ListView)networkDialog.findViewById(R.id.upnp_list);
        mNetworkLoadingBar = (ProgressBar)networkDialog.findViewById(R.id.loading);
        mNoNetworkServersTxt = (TextView)networkDialog.findViewById(R.id.no_servers_found_txt);
        if (getResources().getBoolean(R.bool.smb_enabled)) {
            mNetworkDialogBtnLayer.setVisibility(View.VISIBLE);
        }
        mNetworkScanBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view) {
                scanSamba();
                // The scan button stays disabled until cancelSMBScanner re-enables it, so only one
                // scan runs from the button.
                mNetworkScanBtn.setEnabled(false);
            }
        });

        addBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view) {
                // A running scan is stopped before the add-share dialog opens.
                cancelSMBScanner();
                showAddShareDialog();
            }
        });

        // With no hosts, a "no servers" message is shown in place of the empty list.
        if (networkHostAdapter.getCount()==0) {
            mNoNetworkServersTxt.setVisibility(View.VISIBLE);
            mNetworkList.setVisibility(View.GONE);
        } else {
            mNoNetworkServersTxt.setVisibility(View.GONE);
            mNetworkList.setVisibility(View.VISIBLE);
        }
        mNetworkList.setAdapter(networkHostAdapter);

        mNetworkList.setOnScrollListener(new AbsListView.OnScrollListener() {

            private boolean loading = true;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // a grown list means the last requested UPnP page has arrived
                if(loading) {
                    // loading starts true, so nothing is requested until the list has grown past
                    // the last recorded total. The total is not tracked while browsing SMB.
                    if (!mBrowsingSMB && totalItemCount>mPreviousUpnpTotal) {
                        loading = false;
                        mPreviousUpnpTotal = totalItemCount;
                        mCurrentUpnpPage++;
                    }
                }
                /**
                 * Loading more items (The magic Number 10 will make items load BEFORE user gets to the end of the list
                 */
                if(!loading && !mBrowsingSMB && !( (totalItemCount - visibleItemCount) > (firstVisibleItem + 10)) && networkBrowseAdapter.getCount()>=20) {
                    executeUpnpBrowse(mCurrentUpnpPage+1);
                    Log.e("BrowserActivity", "need to load more");
                    loading=true;

                }
            }
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
        });

        mNetworkList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                Object o = mNetworkList.getAdapter().getItem(position);
                if (o instanceof Share) {
                    showNetworkShareOpsDialog((Share)o);
                }
                // Returning false leaves the long press unconsumed, so the list may also deliver a
                // normal click.
                return false;
            }
        });

        mNetworkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A running scan is stopped before navigating so it does not keep working behind
                // the new list.
                cancelSMBScanner();
                mNetworkLoadingBar.setVisibility(View.VISIBLE);
                Object o = mNetworkList.getAdapter().getItem(position);
                Log.v("BrowserActivity", "Clicked on item: " + o);
                if (o instanceof UPNPDevice) {
                    UPNPDevice dev = (UPNPDevice)o;
                    // Choosing a device falls through to executeUpnpBrowse(0) below, with the
                    // history still at the root "0".
                    mUpnpService = dev.getDevice().findService(new ServiceId("upnp-org", "ContentDirectory"));
                    mNetworkDialogTitleTxt.setText(dev.getDevice().getDetails().getFriendlyName());
                } else if (o instanceof VideoItem) {
                    VideoItem videoItem = (VideoItem)o;
                    Log.i("BrowserActivity", "Detected a videoItem click, launching player: " + videoItem.getFirstResource().getValue());
                    MediaFile mf = new MediaFile(Uri.parse(videoItem.getFirstResource().getValue()));
                    mf.setAlias(mUpnpService.getDevice().getDetails().getFriendlyName() + ": " + videoItem.getTitle());
                    playMedia(mf, false, videoItem.getFirstResource().getValue(), null);

                    mUpnpContainerIdHistory.remove(mUpnpContainerIdHistory.size()-1);
                    mNetworkLoadingBar.setVisibility(View.INVISIBLE);
                    return;
                } else if (o instanceof MusicTrack) {
                    MusicTrack musicTrack = (MusicTrack)o;
                    Log.i("BrowserActivity", "Detected a MusicTrack click, launching player");
                    MediaFile mf = new MediaFile(Uri.parse(musicTrack.getFirstResource().getValue()));
                    mf.setAlias(mUpnpService.getDevice().getDetails().getFriendlyName() + ": " + musicTrack.getTitle());
                    playMedia(mf, false, musicTrack.getFirstResource().getValue(), null);
                    mUpnpContainerIdHistory.remove(mUpnpContainerIdHistory.size()-1);
                    mNetworkLoadingBar.setVisibility(View.INVISIBLE);
                    return;
                } else if (o instanceof Container) {
                    // Containers and other items push their id, then the new top is browsed from
                    // page 0.
                    mUpnpContainerIdHistory.add(((Container)o).getId());
                } else if (o instanceof Item) {
                    mUpnpContainerIdHistory.add(((Item)o).getId());
                } else if (o instanceof SmbFile || o instanceof Share) {
                    // SMBFILE BIZ
                    SmbFile f=null;
                    // A Share is converted to an SmbFile, so shares and SMB entries are both
                    // handled below.
                    if (o instanceof Share) {
                        f = ((Share)o).toSmbFile();
                        mNetworkDialogTitleTxt.setText(((Share)o).getPath());
                    } else if (o instanceof SmbFile) {
                        f = (SmbFile)o;
                    }
                    if (f!=null) {
                        mBrowsingSMB = true;
                        try {
                            if (f.isFile()) {
                                Log.i("BrowserActivity", "SMBfile file detected, launching player");
                                mNetworkLoadingBar.setVisibility(View.INVISIBLE);
                                try {
                                    // serve the SMB file over a local HTTP server for the player
                                    mSMBFileServer = new SMBFileServer(8081, null, f);
                                    MediaFile mf = new MediaFile(Uri.parse("http://127.0.0.1:8081/" + f.getName()));
                                    playMedia(mf, false, "http://127.0.0.1:8081/" + f.getName(), null);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                return;
                            } else {
                                // Directories push onto mSmbFileHistory so the back key can list
                                // the parent again. Every SMB branch returns, so executeUpnpBrowse
                                // is never reached for SMB.
                                mSmbFileHistory.add(f);
                                new SMBLister(f).execute();
                            }
                        } catch (SmbException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    return;
                }
                Log.d("BrowserActivity", "mNetworkBrowseHistory: " + mUpnpContainerIdHistory);
                executeUpnpBrowse(0);
            }
        });
        networkDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clearing the device makes the next back press or browse start from the host
                // list.
                mUpnpService = null;
                cancelSMBScanner();
            }
        });
        networkDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean consumed = false;
                // Each back press goes up one level. Leaving the last SMB level, or a UPnP root
                // with a device chosen, returns to the host list. The dialog is cancelled only
                // from the host list itself.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (mBrowsingSMB) {
                        mSmbFileHistory.remove(mSmbFileHistory.size()-1);
                        if (mSmbFileHistory.size()<1) {
                            mNetworkList.setAdapter(networkHostAdapter);
                            mBrowsingSMB = false;
                            mNetworkDialogTitleTxt.setText(R.string.network_servers);
                            if (getResources().getBoolean(R.bool.smb_enabled)) {
                                mNetworkDialogBtnLayer.setVisibility(View.VISIBLE);
                            }
                        } else {
                            mNetworkLoadingBar.setVisibility(View.VISIBLE);
                            new SMBLister(mSmbFileHistory.get(mSmbFileHistory.size()-1)).execute();
                        }
                        // Every back key-down is reported as consumed, so the dialog never handles
                        // back on its own.
                        consumed=true;
                    } else {
                        if (mUpnpContainerIdHistory.size()>1) {
                            mUpnpContainerIdHistory.remove(mUpnpContainerIdHistory.size()-1);
                            executeUpnpBrowse(0);
                        } else  {
                            if (mUpnpService==null) {
                                networkDialog.cancel();
                            } else {
                                mUpnpService = null;
                                mNetworkList.setAdapter(networkHostAdapter);
                                mNetworkDialogTitleTxt.setText(R.string.network_servers);
                                if (getResources().getBoolean(R.bool.smb_enabled)) {
                                    mNetworkDialogBtnLayer.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        consumed=true;
                    }
                }
                return consumed;
            }
        });
        // Back never cancels the dialog directly; the key listener decides. A touch outside still
        // cancels it, and onCancel then clears the device and stops any SMB scan.
        networkDialog.setCancelable(false);
        networkDialog.setCanceledOnTouchOutside(true);
        networkDialog.show();
    }

    /**
     * Browses the container at the top of mUpnpContainerIdHistory in pages of 20, sorted by
     * ascending dc:title. It does nothing when no UPnP device has been chosen.
     */
    private void executeUpnpBrowse(int page) {
        if (mUpnpService!=null) {
            // Page 0 means a new container, so the paging counters used by the scroll listener
            // start over.
            if (page==0) {
                mPreviousUpnpTotal=0;
                mCurrentUpnpPage=0;
            }
            final long PAGE_SIZE = 20;
            // For example, page 2 starts at item 40.
            long startAt = page*PAGE_SIZE;
            mNetworkLoadingBar.setVisibility(View.VISIBLE);
            Log.i("BrowserActivity", "Getting containerId: " + mUpnpContainerIdHistory.get(mUpnpContainerIdHistory.size()-1) + ", start: " + startAt + ", limit: "+ PAGE_SIZE);
            upnpService.getControlPoint().execute(new Browse(
                    mUpnpService, mUpnpContainerIdHistory.get(mUpnpContainerIdHistory.size()-1), BrowseFlag.DIRECT_CHILDREN, "*", startAt, PAGE_SIZE,
                    new SortCriterion(true, "dc:title")) {

                static final String TAG = "UPNPBrowse";

                @Override
                public void received(final ActionInvocation actionInvocation, final DIDLContent didl) {
                    Log.i(TAG, "received");
                    final ArrayList<Object> items = new ArrayList<Object>();
                    // Containers are added before items, so folders are listed ahead of media
                    // within each page.
                    items.addAll(didl.getContainers());
                    items.addAll(didl.getItems());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Page 0 replaces the list and switches the view from the host list to
                            // the browse list. Later pages only append to what is already shown.
                            if (page==0) {
                                networkBrowseAdapter.clear();
                                networkBrowseAdapter.addAll(items);
                                mNetworkList.setAdapter(networkBrowseAdapter);
                            } else {
                                networkBrowseAdapter.addAll(items);
                            }

                        }
                    });
                }

                @Override
                public boolean receivedRaw(ActionInvocation actionInvocation, BrowseResult browseResult) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mNetworkDialogBtnLayer.setVisibility(View.GONE);
                            mNetworkLoadingBar.setVisibility(View.INVISIBLE);
                        }
                        });
                    return super.receivedRaw(actionInvocation, browseResult);
                }

                @Override
                public void updateStatus(Status status) {
                    Log.i(TAG, "updateStatus");
                }

                @Override
                public void failure(ActionInvocation actionInvocation, UpnpResponse operation, final String defaultMsg) {
                    Log.e(TAG, "failure: " + defaultMsg);
                    final String errorMsg = defaultMsg;
                    // failure() is not called on the UI thread, so the dialog is shown through
                    // runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNetworkBrowseErrorDialog(errorMsg);
                        }
                    });
                }
            });
        }
    }

    private void showNetworkBrowseErrorDialog(String msg) {
        final Dialog dialog = new Dialog(this, R.style.dialogStyle);
        dialog.setContentView(R.layout.basic_dialog);
        dialog.setCancelable(true);

        TextView titleTxt = (TextView) dialog.findViewById(R.id.title);
        TextView msgTxt = (TextView) dialog.findViewById(R.id.msg);
        Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);

        titleTxt.setText(R.string.error);
        if (msg!=null) {
            msgTxt.setText(getResources().getString(R.string.error_browsing_share) + "\n\n" + msg);
        } else {
            msgTxt.setText(R.string.error_browsing_share);
        }
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // After a UPnP error, OK drops the chosen device and returns to the host list at
                // the root container "0". An SMB error leaves the browsing state as it is.
                if (!mBrowsingSMB) {
                    mUpnpContainerIdHistory = new ArrayList<String>();
                    mNetworkLoadingBar.setVisibility(View.INVISIBLE);
                    mUpnpContainerIdHistory.add("0");
                    mUpnpService = null;
                    mNetworkDialogTitleTxt.setText(R.string.network_servers);
                    mNetworkList.setAdapter(networkHostAdapter);
                    if (getResources().getBoolean(R.bool.smb_enabled)) {
                        mNetworkDialogBtnLayer.setVisibility(View.VISIBLE);
                    }
                }
                dialog.cancel();
            }
        });
        dialog.show();
    }

    private void showNetworkShareOpsDialog(final Share share) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.network_share_operations_dialog);
        dialog.setCancelable(true);

        TextView deleteShareTxt = (TextView) dialog.findViewById(R.id.delete_share);
        TextView editShareTxt = (TextView) dialog.findViewById(R.id.edit_share);

        deleteShareTxt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // After a delete, the host list is reloaded from the data adapter so the removed
                // share disappears.
                getDataAdapter().delete(share);
                networkHostAdapter.clearShares();
                networkHostAdapter.addAll(getDataAdapter().getShares());
                dialog.dismiss();
            }
        });


        editShareTxt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditShareDialog(share);
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

}
