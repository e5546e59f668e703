/*
 * Drives a browser toolbar around a WebView: the constructor binds the toolbar views inside the
 * given parent and wires their handlers, while the WebViewClient callbacks keep the address bar,
 * back/forward enablement and the stop/reload/progress state in step with page loads. Links and
 * typed addresses ending in .m3u8 are passed to the hosting BaseBrowserActivity's shortcut dialog
 * instead of being loaded. The share and favourites buttons open popups placed beside them using
 * positions from populatePoints. Those popups lead to sharing the URL, adding or deleting
 * favourites through the activity's data adapter, and jumping within the WebView's back/forward
 * history. mFavsAdapter is set by the favourites dialog and reused by its delete confirmation.
 */
package com.drataza.cinexplayer.browser;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.drataza.cinexplayer.Favourite;
import com.drataza.cinexplayer.Utils;
import com.drataza.cinexplayer.activities.BaseActivity;
import com.drataza.cinexplayer.activities.BaseBrowserActivity;
import com.drataza.cinexplayer.activities.PlayerActivityBase;
import com.drataza.cinexplayer.adapter.FavouritesAdapter;
import com.drataza.cinexplayer.core.R;

import java.util.ArrayList;

public class CXPWebViewClient extends WebViewClient {
    private static final String TAG = "CXPWebViewClient";

    ImageButton forwardBtn;
    WebView webView;
    ImageButton backBtn;
    ImageButton reloadBtn;
    ImageButton stopBtn;
    ImageButton shareBtn;
    ImageButton favouritesBtn;
    ProgressBar progressBar;
    BaseActivity activity;
    /**
     * Takes focus after an address is submitted, so the address bar stops holding the cursor.
     */
    View focusHog;
    EditText addressBar;

    /**
     * Each popup is rebuilt on every button press; the field holds the latest one so handlers in
     * its menus and dialogs can dismiss it.
     */
    PopupWindow sharePopup;
    PopupWindow favPopup;

    /**
     * Screen positions of the share and favourites buttons, refreshed by populatePoints just
     * before a popup is shown.
     */
    Point sharePoint;
    Point favPoint;
    /**
     * Created by showFavouritesDialog; the delete confirmation refreshes it after removing a
     * favourite, so it exists whenever a list item is long-pressed.
     */
    FavouritesAdapter mFavsAdapter;

    /**
     * parent must contain every view id looked up below, since each result is used without a null
     * check.
     */
    public CXPWebViewClient(View parent, String url, BaseActivity act) {
        activity = act;
        forwardBtn = (ImageButton) parent.findViewById(R.id.web_forward);
        webView = (WebView) parent.findViewById(R.id.webview);
        backBtn = (ImageButton) parent.findViewById(R.id.web_back);
        reloadBtn = (ImageButton) parent.findViewById(R.id.web_reload);
        stopBtn = (ImageButton) parent.findViewById(R.id.web_stop);
        shareBtn = (ImageButton) parent.findViewById(R.id.web_share);
        favouritesBtn = (ImageButton) parent.findViewById(R.id.web_fav);
        progressBar = (ProgressBar) parent.findViewById(R.id.web_loading);
        focusHog = parent.findViewById(R.id.web_focus_hog);
        addressBar = (EditText) parent.findViewById(R.id.web_url);

        // Both arrows start disabled; updateNavigation sets them from the real history once a load
        // starts.
        forwardBtn.setEnabled(false);
        backBtn.setEnabled(false);
        addressBar.setText(url);

        addressBar.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL is the action code reported for the Enter key; other editor actions are
                // swallowed without effect, as the method returns true in every case.
                if (actionId == EditorInfo.IME_NULL) {
                    // A parsed address ending in .m3u8, in any letter case, goes to the shortcut
                    // dialog only when the activity is a BaseBrowserActivity, and is not loaded
                    // either way.
                    String url = Utils.parseURL(addressBar.getText().toString());
                    if(url.toLowerCase().endsWith(".m3u8")) {
                        if (activity instanceof BaseBrowserActivity) {
                            ((BaseBrowserActivity) activity).showAddShortcutDialog(Uri.parse(url));
                        }
                    } else {
                        webView.loadUrl(url);
                    }
                    // Back is enabled at once and forward cleared to match a new navigation;
                    // onPageStarted recomputes both from the history afterwards.
                    backBtn.setEnabled(true);
                    forwardBtn.setEnabled(false);
                    // The field shows the parsed address even when nothing loads, as in the .m3u8
                    // case.
                    addressBar.setText(Utils.parseURL(addressBar.getText().toString()));

                    // Hiding the keyboard and moving focus to focusHog ends editing of the address
                    // bar.
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(addressBar.getWindowToken(), 0);

                    focusHog.requestFocus();
                }
                return true;
            }
        });

        webView.requestFocus(View.FOCUS_DOWN);
        webView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press or release on the page takes focus so keys go to the page rather than
                // the address bar; returning false lets the WebView still handle the touch itself.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        reloadBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });

        stopBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The toolbar is put back in its idle state here directly: progress hidden and
                // reload shown in place of stop.
                webView.stopLoading();
                progressBar.setVisibility(View.GONE);
                reloadBtn.setVisibility(View.VISIBLE);
                stopBtn.setVisibility(View.GONE);
            }
        });

        backBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // onPageStarted and onPageFinished call updateNavigation again once the move
                // actually loads.
                webView.goBack();
                updateNavigation();
            }
        });

        forwardBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                webView.goForward();
                updateNavigation();
            }
        });

        shareBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showSharePopup();
            }
        });

        favouritesBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showFavouritesPopup();
            }
        });
    }

    /**
     * Derives button states from a snapshot of the history: with index i of n entries, back is on
     * when i > 0 and forward when i < n - 1; e.g. 3 entries at index 1 enables both, while 0 or 1
     * entry disables both.
     */
    public void updateNavigation() {
        WebBackForwardList wbfl = webView.copyBackForwardList();
        if (wbfl.getSize() > 1) {
            forwardBtn.setEnabled((wbfl.getCurrentIndex() != wbfl.getSize() - 1));
            backBtn.setEnabled(wbfl.getCurrentIndex() > 0);
        } else {
            backBtn.setEnabled(false);
            forwardBtn.setEnabled(false);
        }
    }

    /**
     * One array is reused for both reads, so each Point copies the values before the next call
     * overwrites them; an x of 0 or less makes the show methods skip the popup.
     */
    public void populatePoints() {
        int[] location = new int[2];

        if(shareBtn != null) {
            shareBtn.getLocationOnScreen(location);
            sharePoint = new Point();
            sharePoint.x = location[0];
            sharePoint.y = location[1];
        }

        if(favouritesBtn != null) {
            favouritesBtn.getLocationOnScreen(location);
            favPoint = new Point();
            favPoint.x = location[0];
            favPoint.y = location[1];
        }
    }

    /**
     * onPageFinished only disables stop, leaving the progress bar and stop button shown until this
     * runs.
     */
    public void removeProgress() {
        progressBar.setVisibility(View.GONE);
        stopBtn.setVisibility(View.GONE);
        reloadBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true for every URL so the WebView never navigates on its own: .m3u8 links go to the
     * shortcut dialog when the activity is a BaseBrowserActivity, and all others are loaded
     * explicitly, which fires onPageStarted.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if(url.toLowerCase().endsWith(".m3u8")) {
            if (activity instanceof BaseBrowserActivity) {
                ((BaseBrowserActivity) activity).showAddShortcutDialog(Uri.parse(url));
            }
        } else {
            view.loadUrl(url);
        }
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Shows the loading state and puts the URL being loaded into the address bar, overwriting
        // anything typed there.
        updateNavigation();
        stopBtn.setEnabled(true);
        stopBtn.setVisibility(View.VISIBLE);
        reloadBtn.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        addressBar.setText(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        updateNavigation();
        stopBtn.setEnabled(false);
    }

    private void showSharePopup() {
        LinearLayout viewGroup = (LinearLayout) activity.findViewById(R.id.popup);

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupLayout = layoutInflater.inflate(R.layout.popup_share_layout, viewGroup);
        // Measuring with UNSPECIFIED gives the menu its natural size, which is copied into the
        // window's width and height below.
        popupLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        TextView share = (TextView) popupLayout.findViewById(R.id.share_share);
        TextView addFav = (TextView) popupLayout.findViewById(R.id.share_fav);

        share.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (activity instanceof PlayerActivityBase) {
                    ((PlayerActivityBase) activity).setPickingShare(true);
                }
                // The current URL goes out as plain text through a chooser; request code 11
                // identifies the result in the activity's onActivityResult.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                				intent.setType("text/plain");
                				intent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
                				activity.startActivityForResult(Intent.createChooser(intent,
                						activity.getResources().getString(R.string.share_via)),
                						11);
                sharePopup.dismiss();
            }
        });

        addFav.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showAddFavDialog();
                sharePopup.dismiss();
            }
        });

        sharePopup = new PopupWindow(activity);
        sharePopup.setContentView(popupLayout);
        sharePopup.setFocusable(true);
        sharePopup.setWidth(popupLayout.getMeasuredWidth());
        sharePopup.setHeight(popupLayout.getMeasuredHeight());
        // A non-null background lets a focusable PopupWindow close on outside touches and Back on
        // older Android releases.
        sharePopup.setBackgroundDrawable(new BitmapDrawable());
        sharePopup.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
            }
        });

        populatePoints();
        // The popup's right edge sits 10 px left of the button's left edge, and its centre 10 px
        // below the button's top edge; e.g. a button at (700, 100) with a 200x80 popup gives (490,
        // 70).
        if (sharePoint != null && sharePoint.x > 0)
            sharePopup.showAtLocation(popupLayout, Gravity.NO_GRAVITY, sharePoint.x - popupLayout.getMeasuredWidth() - 10,
                    sharePoint.y - popupLayout.getMeasuredHeight() / 2 + 10);
    }

    /**
     * Built like the share popup, with history and favourites entries; favPopup stays referenced
     * so the dialogs it opens can close it after a choice.
     */
    private void showFavouritesPopup() {
        LinearLayout viewGroup = (LinearLayout) activity.findViewById(R.id.popup);

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupLayout = layoutInflater.inflate(R.layout.popup_favourites_layout, viewGroup);
        popupLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        TextView history = (TextView) popupLayout.findViewById(R.id.fav_history);
        TextView favourites = (TextView) popupLayout.findViewById(R.id.fav_fav);

        history.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showHistoryDialog();
            }
        });

        favourites.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showFavouritesDialog();
            }
        });

        favPopup = new PopupWindow(activity);
        favPopup.setContentView(popupLayout);
        favPopup.setFocusable(true);
        favPopup.setWidth(popupLayout.getMeasuredWidth());
        favPopup.setHeight(popupLayout.getMeasuredHeight());
        favPopup.setBackgroundDrawable(new BitmapDrawable());
        favPopup.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
            }
        });

        populatePoints();

        if (favPoint != null && favPoint.x > 0)
            favPopup.showAtLocation(popupLayout, Gravity.NO_GRAVITY, favPoint.x - popupLayout.getMeasuredWidth() - 10, favPoint.y
                    - popupLayout.getMeasuredHeight() / 2 + 10);
    }

    /**
     * The name is prefilled with the page title, but the URL is read again when OK is pressed, so
     * it is whatever page is current then.
     */
    private void showAddFavDialog() {
        final Dialog dialog = new Dialog(activity, R.style.dialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_favourite_dialog);

        Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
        Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);
        final EditText favourite = (EditText) dialog.findViewById(R.id.fav_name);
        favourite.setText(webView.getTitle());

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.getDataAdapter().addFavourite(new Favourite(favourite.getText().toString(), webView.getUrl()));
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Deletes only on Yes, then reloads the list from the data adapter into mFavsAdapter so the
     * open favourites list drops the entry; No, Back or an outside touch cancel with no change.
     */
    private void showConfirmDeleteFavourite(final Favourite favourite) {

        final Dialog dialog;
        dialog = new Dialog(activity, R.style.dialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.yes_no_dialog);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView msg = (TextView) dialog.findViewById(R.id.msg);
        Button yesBtn = (Button) dialog.findViewById(R.id.yes_btn);
        Button noBtn = (Button) dialog.findViewById(R.id.no_btn);

        title.setText(R.string.delete_fav);
        msg.setText(R.string.delete_fav_msg);

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.getDataAdapter().deleteFavourite(favourite);
                mFavsAdapter.setFavs(activity.getDataAdapter().getFavourites());
                dialog.cancel();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void showFavouritesDialog() {
        final Dialog dialog = new Dialog(activity, R.style.dialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.favourites_layout);
        ListView favs = (ListView) dialog.findViewById(R.id.fav_list);

        // Click positions index into the adapter's list, which a delete reads again.
        final ArrayList<Favourite> favourites = activity.getDataAdapter().getFavourites();

        favs.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Opening a favourite closes both the list dialog and the favourites popup behind
                // it.
                Favourite favourite = (Favourite) mFavsAdapter.getItem(pos);
                webView.loadUrl(favourite.getUrl());
                dialog.dismiss();
                favPopup.dismiss();
            }
        });

        // Returning true consumes the long press, so the item is not also clicked and loaded.
        favs.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                Favourite favourite = (Favourite) mFavsAdapter.getItem(pos);
                showConfirmDeleteFavourite(favourite);
                return true;
            }
        });
        // The adapter is created after the listeners, which read mFavsAdapter only when tapped, by
        // which point it is set.
        mFavsAdapter = new FavouritesAdapter(activity);
        mFavsAdapter.setFavs(favourites);
        favs.setAdapter(mFavsAdapter);

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Lists each history URL in order from the oldest at index 0, so a row's position is its
     * history index.
     */
    private void showHistoryDialog() {
        final Dialog dialog = new Dialog(activity, R.style.dialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.browser_history_layout);
        ListView historyList = (ListView) dialog.findViewById(R.id.history_list);
        Button clearHistBtn = (Button) dialog.findViewById(R.id.clear_hist_btn);

        ArrayList<String> history = new ArrayList<String>();
        WebBackForwardList wbf = webView.copyBackForwardList();
        for (int i = 0; i < wbf.getSize(); i++) {
            history.add(wbf.getItemAtIndex(i).getUrl());
        }

        historyList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Moves by the chosen index minus the current one, read from a fresh snapshot at
                // tap time; e.g. at index 3, choosing row 1 goes back 2 steps.
                webView.goBackOrForward(pos - webView.copyBackForwardList().getCurrentIndex());
                dialog.dismiss();
                favPopup.dismiss();
            }
        });

        clearHistBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // updateNavigation re-reads the list after clearing so the arrows match what
                // remains.
                webView.clearHistory();
                updateNavigation();
                dialog.dismiss();
                favPopup.dismiss();
            }
        });

        // Each URL fills the history_item text view inside a browser_history_item row, in the same
        // order as the history list.
        historyList.setAdapter(new ArrayAdapter<String>(activity, R.layout.browser_history_item, R.id.history_item, history));

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

}
