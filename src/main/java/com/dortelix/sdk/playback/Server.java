/*
 * Shows a device chooser dialog listing renderers from the ZappoTVController2 instance, and plays
 * the chosen item either on a renderer or in an external player on this device. showDeviceChooser
 * stores the items in static state and launches the chooser UI element. buildDeviceChooser then
 * reads the first stored item to sort renderers into supported and unsupported groups, inflates
 * the dialog and wires its buttons. The dialog is kept in a static field shared by the button
 * handlers, the refresh rebuild and dismissDeviceChooser. DeviceListAdapter shows both renderer
 * groups, while DeviceItemClickListener acts only on the supported ones.
 */
package com.dortelix.sdk.playback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortelix.R;
import com.dortelix.sdk.ZappoTVMediaItem;
import com.dortelix.sdk.ui.UIBackend;

import java.util.ArrayList;
import java.util.List;

/**
 * Device chooser dialog and playback on this device.
 */
public final class Server
{

    /**
     * Current chooser dialog; it is replaced on each build, including a refresh, and cleared by
     * dismissDeviceChooser.
     */
    static AlertDialog dialog = null;
    /**
     * Items to play, set by showDeviceChooser and read by buildDeviceChooser and the handlers it
     * creates, so it must hold at least one item before a build or get(0) throws.
     */
    private static List<ZappoTVMediaItem> itemsToPlay = null;

    public static void showDeviceChooser(final Context context,
            final List<ZappoTVMediaItem> items)
    {
        // Stored before launching so that the chooser built afterwards sees these items.
        itemsToPlay = items;
        UIBackend.launchElement(context, UIBackend.ElementType.DEVICE_CHOOSER);
    }

    public static void buildDeviceChooser(final UIBackend backend,
            final DialogInterface.OnCancelListener cancelListener)
    {

        ZappoTVController2 controller = ZappoTVController2.getInstance();
        // Building requires an initialized controller; otherwise the chooser fails with
        // NotInitializedException instead of showing.
        if (controller == null)
        {
            throw new NotInitializedException();
        }
        final List<Map> renderers = controller.getRenderers();
        final List<Map> matchedItems = new ArrayList();
        final List<Map> otherItems = new ArrayList();

        // Renderers supporting the first item are listed first
        final ZappoTVMediaItem mediaItem = itemsToPlay.get(0);
        // Only the first item decides the grouping, even when several items are queued; within
        // each group the controller's renderer order is kept.
        for (Map m : renderers)
        {
            if (DlnaUtils.supportsItem(m, mediaItem))
            {
                matchedItems.add(m);
            } else
            {
                otherItems.add(m);
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(backend);

        builder.setOnCancelListener(cancelListener);

        // Inflated without a parent because the builder attaches the view to the dialog.
        View devchooser = LayoutInflater.from(backend).inflate(
                R.layout.ztv_devicechooser, null, false);
        ListView lv = (ListView) devchooser.findViewById(R.id.ztv_mainList);
        final Button playOnHere = (Button) devchooser
                .findViewById(R.id.ztv_dc_play_on);
        final Button moreInfo = (Button) devchooser
                .findViewById(R.id.ztv_dc_more_info);
        final Button cancel = (Button) devchooser
                .findViewById(R.id.ztv_dc_cancel);
        final Button refresh = (Button) devchooser
                .findViewById(R.id.ztv_dc_refresh);
        // The adapter lists supported renderers first, so a list position below
        // matchedItems.size() always refers to a supported renderer.
        DeviceListAdapter dla = new DeviceListAdapter(backend, matchedItems,
                otherItems);
        lv.setAdapter(dla);
        playOnHere.setText("Play on " + Build.MODEL);
        builder.setView(devchooser);

        // Created before the listeners are wired so that they and the item click listener can
        // refer to this dialog instance.
        dialog = builder.create();

        // Refresh rebuilds the whole dialog so the renderer list is read again from the
        // controller.
        refresh.setOnClickListener(new ClickThrottle.ThrottledClickListener()
        {
            @Override
            public void onThrottledClick()
            {
                // Rebuild the dialog without triggering the cancel listener
                dialog.setOnCancelListener(null);
                dialog.dismiss();
                // The recursive call creates a new dialog and overwrites the static field with it.
                buildDeviceChooser(backend, cancelListener);
            }
        });

        playOnHere.setOnClickListener(new ClickThrottle.ThrottledClickListener()
        {

            @Override
            public void onThrottledClick()
            {
                ZappoTVMediaItem item = itemsToPlay.get(0);
                String resolvedUrl = item.getURI();
                String mime = MimeResolver.resolveMimeType(item, false);
                // Video streams are played from the URI given by PlaybackManager.resolveUri and always typed
                // as video/mp4.
                if (item.getMediaType() == ZappoTVMediaItem.MediaType.VIDEOSTREAM)
                {
                    resolvedUrl = PlaybackManager.resolveUri(item, true);
                    mime = "video/mp4";
                } else
                {
                    resolvedUrl = item.getURI();
                    mime = MimeResolver.resolveMimeType(item, false);
                }
                // Local paths and URLs go to an external player picked through the system chooser,
                // and the dialog closes whether or not the launch succeeded.
                launchExternalPlayer(backend, resolvedUrl, mime);
                // Unlike dismiss, which refresh and more info use, cancel fires the cancel
                // listener that was passed in.
                dialog.cancel();
            }
        });

        moreInfo.setOnClickListener(new ClickThrottle.ThrottledClickListener()
        {
            @Override
            public void onThrottledClick()
            {
                // Dismissed rather than cancelled so the cancel listener is handed on to the
                // discovery dialog instead of firing now.
                dialog.dismiss();
                DeviceTestDialogs.showDiscoveryDialog(backend, cancelListener,
                        renderers);
            }

        });
        moreInfo.setOnLongClickListener(new ClickThrottle.ThrottledLongClickListener()
        {

            @Override
            public boolean onThrottledLongClick()
            {
                // A long press on More info sends a log and returns true to consume the event.
                LogManager.sendLog("SDK: MoreInfo LongPress", backend,
                        LogManager.LogSendMode.ML);
                return true;
            }
        });
        cancel.setOnClickListener(new ClickThrottle.ThrottledClickListener()
        {
            @Override
            public void onThrottledClick()
            {
                dialog.cancel();
            }
        });
        // Only matchedItems is passed, so taps on the grey unsupported rows fall outside this
        // listener's list.
        lv.setOnItemClickListener(new DeviceItemClickListener(backend, dialog,
                itemsToPlay, matchedItems));
        // Registered with the backend before it is shown.
        backend.setDialog(dialog);
        dialog.show();
    }

    public static void dismissDeviceChooser()
    {
        // Does nothing when no dialog exists, and clearing the field turns a second call into a
        // no-op.
        if (dialog != null)
        {
            dialog.cancel();
            dialog = null;
        }
    }

    private static boolean launchExternalPlayer(Activity context,
            String mediaUrl, String mimeType)
    {
        boolean success = true;
        // A leading slash marks a local file path, such as /sdcard/clip.mp4, which is rewritten
        // below to a file scheme URI with an empty authority.
        boolean isFile = mediaUrl.startsWith("/");
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            Uri uri = Uri.parse(mediaUrl);
            if (isFile)
            {
                uri = uri.buildUpon().authority("").scheme("file").build();
            }
            intent.setDataAndType(uri, mimeType);
            String title = "Choose your Video Player application";
            Intent chooser = Intent.createChooser(intent, title);
            // A missing player is reported apart from any other failure in building or starting
            // the intent; both cases return false.
            try
            {
                context.startActivityForResult(chooser, 56633);
            } catch (android.content.ActivityNotFoundException anfe)
            {
                Toast.makeText(context, "No usable video player found.",
                        Toast.LENGTH_SHORT).show();
                success = false;
            }
        } catch (Exception e)
        {
            Toast.makeText(context, "A problem has occurred with playback.",
                    Toast.LENGTH_SHORT).show();
            success = false;
        }
        return success;
    }

    /**
     * Lists the renderers supporting the item first, followed by the others.
     */
    static final class DeviceListAdapter extends BaseAdapter
    {

        private Activity context;
        private List<Map> matchedItems;
        private List<Map> otherItems;

        public DeviceListAdapter(Activity context,
                List<Map> matchedItems, List<Map> otherItems)
        {
            super();
            this.context = context;
            this.matchedItems = matchedItems;
            this.otherItems = otherItems;
        }

        @Override
        public int getCount()
        {
            // Rows span both groups; for example, 2 matched plus 3 others gives 5.
            return matchedItems.size() + otherItems.size();
        }

        @Override
        public Object getItem(int arg0)
        {
            return itemAt(arg0);
        }

        /**
         * Maps a row position to a renderer: positions below the matched count index matchedItems,
         * and later ones are shifted into otherItems, so with 2 matched, position 3 gives
         * otherItems.get(1).
         */
        private Map itemAt(int position)
        {
            int size = matchedItems.size();
            Map item;
            if (position < size)
            {
                item = matchedItems.get(position);
            } else
            {
                item = otherItems.get(position - size);
            }
            return item;
        }

        @Override
        public long getItemId(int arg0)
        {
            // The row position serves as the id.
            return arg0;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent)
        {
            // Reuses a recycled row when one is given and inflates a new one otherwise.
            if (row == null)
            {
                row = View.inflate(context, R.layout.ztv_devicechooser_listrow,
                        null);

            }
            Map item = itemAt(position);
            TextView tv = (TextView) row.findViewById(R.id.ztv_name);
            tv.setText(item.displayName);
            ImageView iv = (ImageView) row.findViewById(R.id.ztv_image);
            // The icon reflects the renderer's isPlaying state.
            int imageRes = item.isPlaying() ? android.R.drawable.ic_media_play
                    : android.R.drawable.ic_secure;
            iv.setImageResource(imageRes);
            // Supported renderers are black and the rest light gray, matching the split that the
            // click listener uses.
            tv.setTextColor(position < matchedItems.size() ? Color.BLACK
                    : Color.LTGRAY);
            return row;
        }

    }

    /**
     * Handles taps on chooser rows: positions within the matched list pick a renderer, and later
     * rows only show a toast.
     */
    static final class DeviceItemClickListener extends
            ClickThrottle.ThrottledItemClickListener
    {

        private List<Map> items;
        private Dialog dialog;
        private List<ZappoTVMediaItem> mediaItems;
        private UIBackend backend;

        public DeviceItemClickListener(final UIBackend backend,
                final Dialog dialog,
                final List<ZappoTVMediaItem> mediaItems,
                final List<Map> items)
        {
            this.items = items;
            this.backend = backend;
            this.dialog = dialog;
            this.mediaItems = mediaItems;
        }

        @Override
        public void onThrottledItemClick(int position)
        {
            // With 2 matched renderers, a tap at position 2 or later is an unsupported renderer
            // and leaves the dialog open.
            if (position >= items.size())
            {
                Toast.makeText(backend, "Renderer not supported!",
                        Toast.LENGTH_SHORT).show();
            } else
            {
                // The dialog is closed before acting, which also fires its cancel listener.
                dialog.cancel();
                Map chosenDevice = items.get(position);
                // A renderer whose isPlaying is false goes to device registration with its path
                // and name; otherwise the controller launches the whole item list on it, tagged
                // with the DeviceChooser source string.
                if (!chosenDevice.isPlaying())
                {
                    UIBackend.launchDeviceRegistration(backend,
                            chosenDevice.path, chosenDevice.name);
                } else
                {
                    ZappoTVController2 controller = ZappoTVController2
                            .getInstance();
                    controller.launch(backend, mediaItems, chosenDevice.path,
                            "DeviceChooser");
                }
            }
        }

    }
}
