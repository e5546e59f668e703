package com.drataza.lvmediaplayer;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/*
 * class LVMediaMetadataRetrieverClient.
 */
abstract public class LVMediaMetadataRetrieverClient  {

    /**
     * Event codes passed to onMetadataServiceEvent. 0 is raised by ClientServiceConnection when
     * the bind completes; 1 and 2 arrive as replies from LVMediaMetadataRetrieverService.
     */
    public static final int METADATA_MSG_SERVICE_AVAILABLE = 0;
    public static final int METADATA_MSG_RETRIEVED  = 1;
    public static final int METADATA_MSG_FAILED  = 2;

    // For accessing the Context/Activity methods
    private final Context context;
    
	/*
	 * Messaging
	 */
	private final Messenger replyMessenger = new Messenger(new IncomingHandler());
    private class IncomingHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {

            switch (msg.what) {

            case METADATA_MSG_RETRIEVED: {
            	// The reply is copied into a new message because Looper recycles msg once
            	// handleMessage returns. For a retrieved reply, arg1 is the request's time value
            	// and obj is the LVMediaMetadata.
            	Message msg2 = Message.obtain(null, METADATA_MSG_RETRIEVED, msg.arg1, 0, msg.obj);
            	onMetadataServiceEvent(msg2);
                break;
            }
            case METADATA_MSG_FAILED: {
            	// A failure reply has arg1 0 and no obj, so it does not say which request failed.
            	Message msg2 = Message.obtain(null, METADATA_MSG_FAILED, msg.arg1, 0, msg.obj);
            	onMetadataServiceEvent(msg2);
                break;
            }

            default: {
            	super.handleMessage(msg);
            }
            }
        }
    }

    /**
     * The one ServiceConnection is made here because unbindService must get the same object that
     * bindService was given.
     */
    public LVMediaMetadataRetrieverClient(Context context) {
    	Log.i ("LVMediaMetadataRetrieverClient", "Constructor");
        this.context = context;
        Log.i ("LVMediaMetadataRetrieverClient", "createServiceConnection");
        serviceConnection = new ClientServiceConnection(this);
    }
    
    
    /*
     * Service connection
     */
    Messenger serviceMessenger = null;

    // Will be used when the client bind to the service.
    private ServiceConnection serviceConnection = null;

    /**
     * True only after bindService succeeded, so disconnectFromService never unbinds a connection
     * that was not bound.
     */
    private boolean bound;
    
    /**
     * A true result does not mean requests can be sent yet. serviceMessenger stays null until
     * METADATA_MSG_SERVICE_AVAILABLE, and before that every request method throws
     * IllegalStateException.
     */
    public boolean connectToService()
    {
        Log.i ("LVMediaMetadataRetrieverClient", "Binding.");

    	// Binding to service and create the onServiceConnected event
    	bound = context.getApplicationContext().bindService(new Intent(context, LVMediaMetadataRetrieverService.class), serviceConnection, Context.BIND_AUTO_CREATE );
        
        return bound;
    }
    
    /**
     * Resetting bound makes a second call a no-op.
     */
    public void disconnectFromService()
    {
    	// Releasing the service
    	if (bound) 
    	{
    		context.getApplicationContext().unbindService(serviceConnection);
            bound = false;
            Log.i ("LVMediaMetadataRetrieverClient", "Unbinding.");
        }
    }
    
    /**
     * Runs on the thread that built this client, because IncomingHandler uses that thread's
     * Looper. The service-available event comes from the ServiceConnection callback.
     */
    abstract public void onMetadataServiceEvent (Message msg);

    /*
     * Client API
     */
    
    /*
     * Process (interrogate) request to the service
     */
    public void process(String filePath, int duration, int thumbWidth, int thumbHeight) throws IllegalStateException {

        // It's legal to send the request only if the service is connected.
        if (serviceMessenger == null) {
            Log.i ("LVMediaMetadataRetrieverClient", "process: service is not available");
            throw new IllegalStateException();
        }

        // 3 must match the code the service's handler expects. Width and height go in arg1/arg2,
        // and a 0 in either skips the thumbnail. A RemoteException is only logged, so no failure
        // event reaches the caller.
        try {
            // Create message with request data object (3 = process metadata request).
        	Message msg = Message.obtain(null, 3, thumbWidth, thumbHeight, new ProcessRequest(duration, filePath));
        	
            // Service will send reply to this handler
        	msg.replyTo = replyMessenger;
        	
            // Now send the command to the service
            serviceMessenger.send(msg);
            
        }  catch (RemoteException e) {
        	Log.i ("LVMediaMetadataRetrieverClient", "process: service failure");
        }
    }

    /*
     * Pause current processing request
     */
    public void pause() throws IllegalStateException {

        // It's legal to send the request only if the service is connected.
        if (serviceMessenger == null) {
        	Log.i ("LVMediaMetadataRetrieverClient", "pause: service is not available");
            throw new IllegalStateException();
        }

        // 5 stops the worker after its current file. The queue is kept, and the interrupted task
        // stays at its head.
        try {
            // Create message with request data object (5 = stop processing).
        	Message msg = Message.obtain(null, 5);
        	
            // Now send the command to the service
            serviceMessenger.send(msg);

        }  catch (RemoteException e) {
        	Log.i ("LVMediaMetadataRetrieverClient", "pause: service failure");
        }
    }

    /*
     * Resume current or next processing request
     */
    public void resume() throws IllegalStateException {

        // It's legal to send the request only if the service is connected.
        if (serviceMessenger == null) {
        	Log.i ("LVMediaMetadataRetrieverClient", "resume: service is not available");
            throw new IllegalStateException();
        }

        // 4 starts a worker on the queued tasks. If the queue is empty, the worker logs a warning
        // and exits.
        try {
            // Create message with request data object (4 = resume processing).
        	Message msg = Message.obtain(null, 4);
        	
            // Now send the command to the service
            serviceMessenger.send(msg);

        }  catch (RemoteException e) {
        	Log.i ("LVMediaMetadataRetrieverClient", "resume: service failure");
        }
    }

    /*
     * Flush all request to the service
     */
    public void flush() throws IllegalStateException {

        // It's legal to send the request only if the service is connected.
        if (serviceMessenger == null) {
        	Log.i ("LVMediaMetadataRetrieverClient", "flush: service is not available");
            throw new IllegalStateException();
        }

        // 6 stops the worker and then empties the queue, so no queued request is answered.
        try {
            // Create message with request data object (6 = flush commands).
        	Message msg = Message.obtain(null, 6);
        	
            // Now send the command to the service
            serviceMessenger.send(msg);

        }  catch (RemoteException e) {
        	Log.i ("LVMediaMetadataRetrieverClient", "flush: service failure");
        }
    }
}
