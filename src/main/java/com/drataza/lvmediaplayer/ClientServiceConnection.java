/*
 * Bridges Android's bind callbacks to an LVMediaMetadataRetrieverClient. On connect it wraps the
 * binder in a Messenger stored on the client, so the client's request methods stop throwing
 * IllegalStateException, and then it reports availability through onMetadataServiceEvent.
 */
package com.drataza.lvmediaplayer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

final class ClientServiceConnection implements ServiceConnection {

	final LVMediaMetadataRetrieverClient client;

    ClientServiceConnection(LVMediaMetadataRetrieverClient mediaMetadataClient) {
        this.client = mediaMetadataClient;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        Log.d("LVMediaMetadataRetrieverClient", "LVMediaMetadataRetrieverClient createServiceConnection: onServiceConnected");
        // This is set before the event below, since a handler that reacts to availability may call
        // process() at once.
        client.serviceMessenger = new Messenger(service);
        Message msg = Message.obtain(null, LVMediaMetadataRetrieverClient.METADATA_MSG_SERVICE_AVAILABLE, 0, 0, 0);
    	client.onMetadataServiceEvent(msg);
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Clears the messenger so requests no longer go to the dead service; the client gets no event.
        Log.d("LVMediaMetadataRetrieverClient", "LVMediaMetadataRetrieverClient createServiceConnection: onServiceDisconnected");
        client.serviceMessenger = null;
    }

}
