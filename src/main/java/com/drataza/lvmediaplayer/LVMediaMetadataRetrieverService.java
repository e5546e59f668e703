package com.drataza.lvmediaplayer;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

/**
 * The Class LVMediaMetadataRetrieverService.
 */
public class LVMediaMetadataRetrieverService extends Service {

	/** The task queue. */
	private ArrayList taskQueue = null;
	
	boolean ready = false;

	/** The process thread. */
	private static ProcessThread processThread = null;
	
	/** Messenger for communication with the client */
	private final Messenger messenger = new Messenger(new IncomingHandler());

	/**
	 * The Class Task.
	 */
	private final class Task {
		
		/** The time. */
		public int time = 0;
		
		/** The path. */
		public String path = null;
		
		/** The reply to. */
		public Messenger replyTo = null;
		
		/** The width. */
		public int width = 0;
		
		/** The height. */
		public int height = 0;

		/**
		 * Instantiates a new task.
		 */
		public Task()
		{
			time = 0;
			path = null;
			replyTo = null;
			width = height = 0;
		}
	}
	
	/**
	 * The Class ProcessThread.
	 */
	private final class ProcessThread extends Thread {
		
		/** Stop request. */
		private volatile boolean stopRequested = false;

		/** Set under the queue lock once the worker has seen an empty queue. */
		private volatile boolean finished = false;

		/**
		 * Instantiates a new process thread.
		 */
		public ProcessThread() {
		}
 
        /* (non-Javadoc)
         * @see java.lang.Thread#run()
         */
        public final void run() {
        	// The worker processes the queue head in place and removes it only after a full pass.
        	// A stop therefore leaves the current task queued, and resume retries it.
        	int duration = 0;
        	Bitmap bitmap = null;
        	DRMInfos mediaDRMinfos = null;
        	LVMediaInfos mediaInfos = null;

			Task task = null;

			// Check if there is a file path ready for scanning
			synchronized (taskQueue) {
				// An empty queue (for example, a resume with nothing queued) leaves task null and
				// the loop never runs.
				if (taskQueue.size() == 0) {
					// If not, it's a problem ...
					Log.w("LVMediaMetadataRetrieverService.processThread",
							"Error, no scanner info in list");
					finished = true;
				}
				else
				{
					task = (Task)taskQueue.get(0);
				}
			}

			LVMediaMetadataRetriever metaDataRetriever;

			// If the retriever cannot be created, the thread ends with the queue untouched and no
			// reply sent.
			try {
				metaDataRetriever = new LVMediaMetadataRetriever();
			} catch (IllegalStateException e) {
				return;
			}

			// Browse all the media list
        	while (task != null && ! stopRequested)
            {
	        	boolean processOK = false;

				try {
	        		// open can throw an exception
	        		 metaDataRetriever.open(task.path);
	        		 processOK = true;
		        } catch (Exception e) {
					Log.e("LVMediaMetadataRetrieverService.processThread",
							"Error when trying to retrieve info for file '"
									+ (task.path) + "'");
					// Close before replying, so the next iteration reopens with a closed
					// retriever.
					metaDataRetriever.close();
					if(task.replyTo != null && !stopRequested)
					{
						// Create Reply Message and send it
						Message msg = Message.obtain(null, LVMediaMetadataRetrieverClient.METADATA_MSG_FAILED, 0, 0);
						try {
							task.replyTo.send(msg);
						} catch (RemoteException e1) {
							e.printStackTrace();
						}
					}

		        }			

        		// if open didn't throw any exception, we can go further ...
        		// But we do that ONLY if stop request has not been asked
        		if(true == stopRequested)
        		{
        			// Breaking here skips the removal below, so the task stays at the head of the
        			// queue.
        			if(processOK) metaDataRetriever.close();
        			break;
        		}
        		
		        if(processOK)
		        {
		        	duration = metaDataRetriever.getDuration();
		        	// A thumbnail is made only when both dimensions are non-zero.
		        	if(task.width != 0 && task.height != 0)
					{
						bitmap = metaDataRetriever.getVideoThumbnail(task.width, task.height);
					}
					else
					{
						bitmap = null;
					}
					mediaInfos = metaDataRetriever.getMediaInfos();
					mediaDRMinfos = metaDataRetriever.getDRMInfos();
					// All values are read before close; the retriever is reused for the next task.
					metaDataRetriever.close();
	
					// Create the MediaMetadata object
					LVMediaMetadata mediaMetadata = new LVMediaMetadata();
					mediaMetadata.setMediaDuration(duration);
					if(bitmap != null)
					{
						mediaMetadata.setMediaThumbnail(bitmap);
					}
					mediaMetadata.setMediaInfos(mediaInfos);
					mediaMetadata.setMediaDRMInfos(mediaDRMinfos);
					if(task.replyTo != null && !stopRequested)
					{
						// Create Reply Message and send it
						Message msg = Message.obtain(null, LVMediaMetadataRetrieverClient.METADATA_MSG_RETRIEVED, task.time, 0, mediaMetadata);
						try {
							task.replyTo.send(msg);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
		        }
				// Removal is skipped if a stop arrived during processing. An empty queue ends the
				// loop with task null.
				synchronized (taskQueue) {
					// Remove the processed task and take the next one
					if (!stopRequested) {
						try {
							taskQueue.remove(0);
							task = taskQueue.isEmpty() ? null : (Task) taskQueue.get(0);

						} catch (IndexOutOfBoundsException ev) {
							task = null;
						}
						finished = (task == null);
					}
				}
			}

			Log.i("LVMediaMetadataRetrieverService.processThread","END OF WORKING THREAD FOR METADATAS");
		}

		/**
		 * Stop thread.
		 */
		public final void stopThread()
		{
			stopRequested = true;
		}
	}

	/**
	 * Start the process task if it's not already started.
	 * Create the thread for that if no one is yet allocated.
	 *
	 * @return true, if successful
	 */
	private boolean startProcessThread()
	{
		// A terminated thread cannot be restarted, so a new one is made, as for a thread that has
		// already seen an empty queue. Any other live thread is left running.
		if(processThread == null)
		{
			processThread = new ProcessThread();
		}
		else if(processThread.getState() == Thread.State.TERMINATED || processThread.finished)
		{
			processThread = new ProcessThread();
		}
		if(!processThread.isAlive())
		{
			processThread.start();
		}

		return true;
	}
	
	
	/**
	 * Stop process task if it's started.
	 *
	 * @return true, if successful
	 */
	private static boolean stopProcessThread ()
	{
			// join blocks the handler's thread until the worker finishes its current file. Nulling
			// the field makes the next start create a fresh thread.
			if(processThread != null)
			{
				// Stop scanning
				processThread.stopThread();

				try
				{
					Log.d("LVMediaMetadataRetrieverService", "stopProcessTask: wait for thread");
					// wait for the end of the scan where it is ...
					processThread.join();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				Log.d("LVMediaMetadataRetrieverService", "stopProcessTask: end of thread");

				// Release object
				processThread = null;
			}

		return true;
	}

	/**
	 * Clear the task queue.
	 *
	 * @return true, if successful
	 */
	private boolean clearTaskQueue ()
	{
		// In a flush this runs after the worker has been joined, so no worker is reading the queue
		// head.
		synchronized (taskQueue) {
			taskQueue.clear();
		}

		return true;
	}

	/*
	 * Handler of incoming messages from client.
	 */
	private final class IncomingHandler extends Handler {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			
            // Codes 3 to 6 must match those sent by LVMediaMetadataRetrieverClient. A request
            // without obj is ignored.
            case 3: // process metadata request
                if (msg.obj != null)
                {
                	ProcessRequest procReq = (ProcessRequest) msg.obj;
                	Task myTask = new Task();
                	myTask.path = procReq.getPath();
                	// Narrowed to int so it fits in arg1 of the reply.
                	myTask.time = (int) procReq.getTime();
                	myTask.replyTo = msg.replyTo;
                	myTask.width = msg.arg1;
                	myTask.height = msg.arg2;
                	
        			synchronized (taskQueue) {
        				taskQueue.add(myTask);
        			}
        			// Start to process the task
        			startProcessThread();
                }
                break;
                
            case 5: // stop processing
            	Log.i ("LVMediaMetadataRetrieverService", "IncomingHandler: STOP_PROCESSING event");
            	if(!stopProcessThread())
            	{
            		Log.i ("LVMediaMetadataRetrieverService", "IncomingHandler: processing task is not stopped");
            	}
                break;
                
            case 4: // resume processing
            	if (!startProcessThread())
            	{
            		Log.i ("LVMediaMetadataRetrieverService", "IncomingHandler: processing task is not started");
            	}
            	break;
            	
            case 6: // flush commands
            	Log.i ("LVMediaMetadataRetrieverService", "IncomingHandler: FLUSH_COMMANDS event");
            	if(!stopProcessThread())
            	{
            		Log.i ("LVMediaMetadataRetrieverService", "IncomingHandler: processing task is not stopped");
            	}
            	if(!clearTaskQueue())
            	{
            		Log.i ("LVMediaMetadataRetrieverService", "IncomingHandler: commands are not flushed");
            	}
            	break;
            	
            default:
                super.handleMessage(msg);
            }
    	}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.v ("LVMediaMetadataRetrieverService", "onBind");
		
        return messenger.getBinder();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		Log.v ("LVMediaMetadataRetrieverService", "onCreate");
		// The queue exists before onBind hands out the messenger, so no request can find it null.
		taskQueue = new ArrayList(0);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		Log.v ("LVMediaMetadataRetrieverService", "onDestroy:");
			// Stops and joins the worker; queued tasks are not replied to.
			stopProcessThread();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		Log.v ("LVMediaMetadataRetrieverService", "onStartCommand:");
		// Only applies to startService starts; the client only binds.
		return START_STICKY;
	}
}
