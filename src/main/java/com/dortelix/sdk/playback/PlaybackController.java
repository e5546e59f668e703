/*
 * Controls a remote UPnP AV renderer through a server built on a dedicated thread. run() creates
 * the server with a Wi‑Fi router, optionally registers a connectivity receiver, feeds known
 * registry devices into a root node and starts a search. setCurrentDevice caches the chosen
 * device's AVTransport and RenderingControl services and some profile flags in static fields.
 * Every command method builds a call on one of those cached services and hands it to the server's
 * control point. Failure handlers send each command back through retry, which waits and calls the
 * same method again with one try fewer, so run() must have built the server and a device must be
 * selected before any command is sent.
 */
package com.dortelix.sdk.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import java.net.URLDecoder;
import java.util.List;

/**
 * Classe che si occupa del controllo del renderer remoto
 */
public class PlaybackController extends Thread {
    /**
     * Lista di tutti i devices
     */
    private static CopyOnWriteMap<String, Device2<String, DeviceInfo, Main>> devices = new CopyOnWriteMap();
    
    /**
     * Separate map exposed by getDiscoveredDevices and emptied by disconnect; in this class it is
     * only read or cleared, never filled.
     */
    private static CopyOnWriteMap<String, Device2<String, DeviceInfo, Main>> discoveredDevices = new CopyOnWriteMap();
    /**
     * Built in run(); every command method calls server.getControlPoint() with no null check, so
     * it must exist before the first command.
     */
    public static Server2 server;
    
    /**
     * Changed only through setCurrentDevice and compared by reference, both there and in
     * removeDevice.
     */
    private static Device2<String, DeviceInfo, Main> currentDevice;
    /**
     * Cached on selection and used by the set-URI, play, pause, reset, stop, seek and position,
     * transport and media info calls.
     */
    private static Service3 avTransportService;
    /**
     * Cached on selection and used by the volume and mute calls.
     */
    private static Service3 renderingControlService;
    /**
     * Copied from the selected device's profile.isRunning(); stop() uses it to decide whether to
     * stop streaming, and sendSetAVTransport passes it to URI resolution.
     */
    private static boolean stoppable = false;
    private static final Class<?> logClass = PlaybackController.class;
    
    /**
     * Listener avvisato quando viene inviato lo stop, puo' essere nullo
     */
    private static RegMain listener = null;

    /**
     * Flag, true quando il device supporta InitWithMP4.
     */
    private static boolean initWithMp4 = false;

    /**
     * Used by run() to get the Wi‑Fi and connectivity services and by shutdown() to unregister the
     * receiver.
     */
    Context context;

    /**
     * Written inside createRouter on the thread that builds the server and read by shutdown(), so
     * volatile makes the write visible to the thread that calls shutdown().
     */
    private volatile BroadcastReceiver connectivityReceiver;

    /**
     * Costruttore del Playback controller
     * 
     * @param context contesto Android
     */
    public PlaybackController(Context context){
        this.context = context;
        // listener is static, so building any controller clears the listener for all of them;
        // setListener has to be called after construction.
        listener = null;
    }

    /**
     * Ripete un'azione fallita finche' restano tentativi, altrimenti segna il
     * callback come fallito.
     * 
     * @param failedAction azione fallita
     * @param tries tentativi rimasti
     * @param reason motivo del fallimento
     * @param item valore da ripassare all'azione
     * @param callback callback dell'azione, puo' essere nullo
     */
    private static void retry(final Action failedAction, int tries,
            String reason, long item, AbstractTask callback){
        // Each call site starts with 5 tries, so a command that keeps failing is sent 6 times in
        // all: attempts with 5, 4, 3, 2, 1 and 0 tries left, and the failure at 0 forfeits.
        if (tries > 0) {
            Logger2.getLogger(logClass).debug(
                    failedAction + ": failed: " + reason + ";" + tries
                            + " tries left");
            // Blocks the thread that delivered the failure for 800 ms before the next attempt.
            SystemClock.sleep(800);
            
            // Checked after the wait, so calling abort() during the 800 ms drops the pending
            // attempt; failed is not set in that case.
            if (callback != null && callback.aborted) {
                return;
            }

            
            // item carries the command's argument between attempts: the playlist index for
            // SetAVTransport, the volume for ChangeVolume and 1 or 0 for Mute; the other actions
            // ignore it.
            switch (failedAction) {
            case SetAVTransport:
                // Each cast matches the parameter type of the method that passed the callback in,
                // so the same object comes back with its original type.
                setAVTransport((int)item, --tries, (Security)callback);
                break;
            case Play:
                play(--tries, callback);
                break;
            case Pause:
                pause(--tries, (PauseAction) callback);
                break;
            case Reset:
                // Reset passes no try count, so this branch does not lower one.
                reset(callback);
                break;
            case Stop:
                stop(--tries, callback);
                break;
            case ChangeVolume:
                changeVolume(item, --tries, (VolumeCommand) callback);
                break;
            case GetMute:
                getMute(--tries, callback);
                break;
            case GetVolume:
                getVolume(--tries);
                break;
            case Mute:
                // Turns the 1 or 0 written by mute() back into the boolean.
                mute(item > 0, --tries, (MuteCommand) callback);
                break;
            case PositionInfo:
                getPositionInfo(--tries, (Data) callback);
                break;
            case TransportInfo:
                getTransportInfo(--tries, (Data) callback);
                break;
            case MediaInfo:
                getMediaInfo(--tries, (Data) callback);
                break;
            // Seek and BrowseServer fall here and are not sent again.
            default:
                break;
            }
        } else {
            Logger2.getLogger(logClass).debug(
                    failedAction + ": failed: " + reason
                            + ". Too many retries, forferiting");
            // GetMute and GetVolume are background reads, often started with no callback, so
            // running out of tries marks nothing; every other action sets failed on a non-null
            // callback.
            switch (failedAction) {
            case GetMute:
            case GetVolume:
                break;
            default:
                if (callback != null) {
                    callback.failed = true;
                }
                break;
            }
        }
    }

    /**
     * Non fa assolutamente nulla
     */
    public static void onUpdate(){
    };

    /**
     * Stop del Server, del Thread e dei servizi proxy
     */
    public final void shutdown(){
        // Stops the server first, then unregisters the receiver and clears the field so a second
        // shutdown() does not unregister it again (Android throws IllegalArgumentException for an
        // unknown receiver).
        if (server != null) {
            server.shutdown();
        }
        if (connectivityReceiver != null) {
            context.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        // Interrupts this controller thread, and RegMain.stopAll() then runs after the network
        // side is down.
        interrupt();
        RegMain.stopAll();
    }
    
    /**
     * Setta il reg main PUO essere nullo
     * 
     * @param list Reg main
     */
    public static void setListener(RegMain list) {
        listener = list;
    }

    /**
     * Avvia il server e la ricerca dei device
     * 
     */
    @Override
    public void run() {
        try {
            // Gives this thread an Android Looper, which handler-based components built during
            // server creation need; calling run() again on a thread that already has one makes
            // prepare() throw.
            Looper.prepare();
            final WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);

            final ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // createRouter is called while the server is being built, so the receiver is
            // registered, and connectivityReceiver set, before the constructor returns.
            server = new ConfiguredServer(new WifiServerConfiguration(wifiManager), new ServerListener[0]) {
                @Override
                protected final Router createRouter(ProtocolFactory protocolFactory) {
                    final WifiRouter router = new WifiRouter(configuration, protocolFactory,
                            wifiManager, connectivityManager);
                    // With the flag set no receiver is registered, and shutdown() then finds the
                    // field null and skips unregistering.
                    if (!AppFlags.receiverDisabled) {
                        PlaybackController.isSupported();
                        connectivityReceiver = router.getBroadcastReceiver();
                        context.registerReceiver(connectivityReceiver,
                                new IntentFilter(
                                        ConnectivityManager.CONNECTIVITY_ACTION));
                    }
                    return router;
                }
            };

            // Devices already in the registry are copied into rootNode before it is added as a
            // listener, so devices found before this point are not missed.
            for (DeviceInfo uPnPDevice : server.getRegistry().getDevices()) {
                rootNode.addDevice(uPnPDevice);
            }

            server.getRegistry().addListener(rootNode);

            // Starts a search once the server and listener are in place; searchDevices does
            // nothing when server is null.
            PlaybackController.searchDevices();
        } catch (Exception e) {
            // Any startup failure, including a second Looper.prepare(), ends the whole process
            // with status 1.
            System.err.println("Exception occured: " + e);
            System.exit(1);
        }
    }
    
    /**
     * A field initializer, so it runs at construction and rootNode is already set when run() uses
     * it, even though it is declared below run().
     */
    private Root rootNode = new Root();

    /**
     * 
     * Action enum.
     */
    public enum Action {
        /**
         * Used in log messages and to pick the branch in retry that sends the command again.
         */
        SetAVTransport, Play, Pause, Reset, Stop, Seek, ChangeVolume, GetVolume, GetMute, Mute, PositionInfo, TransportInfo, MediaInfo, BrowseServer
    }

    /**
     * Avvia la ricerca dei device
     */
    public static void searchDevices() {
        // Static, so it can be called before run() has built the server; in that case it only
        // refreshes RegMain.
        Logger2.getLogger(logClass).debug("performDeviceSearch");
        try {
            if (server != null) {
                server.getControlPoint().search();
            }
        } catch (Exception ex) {
            Logger2.getLogger(logClass).debug("performDeviceSearchError " + ex.toString());
        } finally {
            try {
                // Runs even when the search threw or there was no server; a NullPointerException
                // from the refresh is swallowed.
                RegMain.refresh();
            } catch (NullPointerException nep) {
                // ignorata
            }
        }
    }

    /**
     * Always returns true; run() calls it before registering the connectivity receiver and ignores
     * the result.
     */
    protected static boolean isSupported() {
        return true;
    }

    /**
     * Utilizzato per selezionare il device tramite udn
     * 
     * @param udn device udn
     * @return true se e' stato selezionato un device
     */
    private static boolean selectDeviceByUdn(String udn) {
        boolean result;
        
        // A null udn deselects, which clears PlaybackManager state through setCurrentDevice(null).
        if (udn == null) {
            result = setCurrentDevice(null);
        } else {
            // Iterates the device map while holding its monitor, so the lookup sees a single
            // snapshot.
            synchronized (devices) {
                for (Device2<String, DeviceInfo, Main> device : devices
                        .values()) {
                    // Compares the string value of the device's udn; the first device that matches
                    // is selected.
                    if (udn.equals(device.info.getIdentity().udn.value)) {
                        // Clears Base's stored udn when a device is found; selectDevice then
                        // stores the udn again right after this method returns.
                        Base.setSelectedUdn(null);
                        return setCurrentDevice(device);
                    }
                }
            }
            // nessun device con questo udn
            result = setCurrentDevice(null);
        }

        return result;
    }

    /**
     * Seleziona il device corrente
     * 
     * @param device device corrente, puo' essere nullo
     * @return true se il device non e' nullo
     */
    public static boolean setCurrentDevice(Device2<String, DeviceInfo, Main> device) {
        Logger2.getLogger(logClass).debug("Current device: " + device);
        // Choosing the device that is already current returns at once, with no notification, no
        // service lookup and no refreshed volume or mute.
        if (device != null && currentDevice == device) {
            return true;
        }

        // notifyRendererUpdate reads currentDevice, so the assignment must come before it.
        currentDevice = device;
        notifyRendererUpdate();
        final ServiceId avTransportId = new ServiceId("AVTransport");
        final ServiceId renderingControlId = new ServiceId(
                "RenderingControl");
        if (device != null) {
            // The services and flags below are read only for a non-null device. On deselection
            // they keep their last values, and only the PlaybackManager state is cleared.
            PlaybackManager.setDeviceSelected(false);
            // The services are cached before getVolume and getMute are sent, because those calls
            // use renderingControlService at once.
            avTransportService = device.info.findService(avTransportId);
            renderingControlService = device.info
                    .findService(renderingControlId);
            stoppable = device.profile.isRunning();
            // Both reads are asynchronous, and their results arrive later in PlaybackManager
            // through received(); getMute has no callback here.
            getVolume(5);
            getMute(5, null);
            // Only a later setAVTransport reads this flag, so it can be set after the reads above
            // are sent.
            initWithMp4 = device.profile.isFiltered("InitWithMP4");
        } else {
            PlaybackManager.clearState();
        }

        return (device != null);
    }

    public static Device2<String, DeviceInfo, Main> getCurrentDevice() {
        return currentDevice;
    }

    /**
     * Nome del device attualmente selezionato
     * 
     * @return nome del device, stringa vuota se non disponibile
     */
    public static String getCurrentDeviceName() {
        String name = "";
        // A null current device or profile makes this throw, and the catch turns any exception
        // into the empty name.
        try {
            name = currentDevice.profile.getLabel();
        } catch (Exception e) {
        }
        return name;
    }

    /**
     * Utilizzato ogni volta che si seleziona un device
     * 
     * @param item
     * @param tries
     * @param callback
     */
    public static void setAVTransport(final int item, final int tries,
            final Security callback) {
        // callback is used without a null check here, so it must be non-null even when no device
        // is selected.
        if (currentDevice == null) {
            callback.failed = true;
            return;
        }

        // When the device needs it, an init URI is sent first and the real item follows in
        // resend(); otherwise the item is sent straight away.
        if (initWithMp4) {
            final Action action = Action.SetAVTransport;
            String uri = String.format("http://%1$s:%2$s/%3$s",
                    NetworkUtils.getLocalIpAddress(), RegMain.port,
                    "mp4init.mp4");

            SetTransportUriCall action1 = new SetTransportUriCall(avTransportService,
                    uri, "") {
                @Override
                public final void success(ActionInvocation invocation) {
                    super.success(invocation);
                    resend();
                }

                @Override
                public final void failure(ActionResponse err,
                        String errdesc) {
                    // Unless Ignore500 is on, the init failure is retried; retry calls
                    // setAVTransport again and, with the flag still true, sends the init URI
                    // again, and if the tries run out the real item is never sent.
                    if (!DlnaUtils.isSettingEnabled("Ignore500")) {
                        retry(action, tries, errdesc, item, callback);
                    } else {
                        // err can be null, so reading its status message may throw; the catch
                        // falls back to a log line with only the description.
                        try {
                            Logger2.getLogger(logClass).info(
                                    "Reason full: " + err.getStatusMessage() + " "
                                            + errdesc);
                        } catch (NullPointerException e) {
                            Logger2.getLogger(logClass).info("Reason mini: " + errdesc);
                        }
                        resend();
                    }
                }

                private void resend() {
                    // The flag is cleared before sending, so a failed item that retry sends back
                    // through setAVTransport skips the init step. It stays false until a different
                    // device is selected, because reselecting the current one returns early.
                    initWithMp4 = false;
                    // The item attempt shares the budget left by the init attempts: with 5 tries
                    // and two init failures, the init succeeds with 3 left and the item is sent
                    // with 3 tries.
                    sendSetAVTransport(item, tries, callback);
                }
            };

            server.getControlPoint().execute(action1);
        } else {
            sendSetAVTransport(item, tries, callback);
        }
    }

    /**
     * Dopo la chiamata al setAVTRansport
     * 
     * @param item
     * @param tries
     * @param callback
     */
    private static void sendSetAVTransport(final int item, final int tries,
            final Security callback) {
        final Action action = Action.SetAVTransport;
        BRecv videoObj = null;
        List<BRecv> playlist = PlaybackManager.getPlaylist();

        // With a 3‑item playlist, index 3 or a null playlist falls back to the stop item, and a
        // warning is logged.
        if (playlist != null && item < playlist.size()) {
            // Wraps the playlist entry in a new BRecv, and the resolved URI is set on that new
            // object.
            videoObj = new BRecv(playlist.get(item));
        } else {
            videoObj = MimeResolver.createStopItem();
            Logger2.getLogger(logClass).warn("Emergency stop item");
        }

        Logger2.getLogger(logClass).debug("Action: " + action + " " + videoObj.getMediaType());
        // Risolve l'URI da inviare al device
        String uri = PlaybackManager.resolveUriChecked(videoObj, stoppable, currentDevice);

        videoObj.setURI(uri);
        // The item must be current before its metadata is read below, since the metadata comes
        // from PlaybackManager's current item.
        PlaybackManager.setCurrentItem(videoObj);
        // The position is stored as the requested index even when the stop item was used instead.
        PlaybackManager.setPosition(item);

        String metadata = PlaybackManager.getCurrentItem().getMetadata();
        // When the item has no stored metadata it is built from the item.
        if (metadata == null) {
            metadata = PlaybackManager.getCurrentItem().createMetadata();
        }
        Logger2.getLogger(logClass).debug("SetAVTransport: " + uri + "; Metadata:\n" + metadata);

        // Clients are told about the new item before the renderer has confirmed the URI.
        PlaybackManager.sendCurrentItem();

        SetTransportUriCall
                action1 = new SetTransportUriCall(avTransportService, uri,
                        metadata) {
            @Override
            public final void success(ActionInvocation invocation) {
                super.success(invocation);
                onSuccess();
            }

            @Override
            public final void failure(ActionResponse err, String errdesc) {
                // With Ignore500 on, a failure is logged and then handled as a success, so
                // onUriSet still fires.
                if (!DlnaUtils.isSettingEnabled("Ignore500")) {
                    retry(action, tries, errdesc, (long) item,
                            callback);
                } else {
                    try {
                        Logger2.getLogger(logClass).info( "Reason full: " + err.getStatusMessage() + " " + errdesc);
                    } catch (NullPointerException e) {
                        Logger2.getLogger(logClass).info( "Reason mini: " + errdesc);
                    }
                    onSuccess();
                }
            }

            private void onSuccess() {
                Logger2.getLogger(logClass).debug(action + ": success!");
                // callback is used without a null check, so every path into sendSetAVTransport
                // must pass a non-null one.
                callback.onUriSet();
            }
        };

        server.getControlPoint().execute(action1);
    }

    /**
     * Preparazione della play
     * 
     * @param tries
     * @param callback
     */
    public static void play(final int tries, final AbstractTask callback) {
        final Action action = Action.Play;
        Logger2.getLogger(logClass).debug("Action: " + action);

        // "1" is the normal-speed value of the AVTransport Play action's Speed argument.
        PlayCall action1 = new PlayCall(avTransportService, "1") {
            @Override
            public final void success(ActionInvocation invocation) {
                super.success(invocation);
                onSuccess();
            }

            @Override
            public final void failure(ActionResponse err, String errdesc) {
                // Unless Ignore500 is on, failures go to retry with tries left; otherwise they are
                // logged and handled as a success.
                if (!DlnaUtils.isSettingEnabled("Ignore500")) {
                    retry(action, tries, errdesc, 0, callback);
                } else {
                    try {
                        Logger2.getLogger(logClass).info(
                                "Reason full: " + err.getStatusMessage() + " "
                                        + errdesc);
                    } catch (NullPointerException ex) {
                        Logger2.getLogger(logClass).info("Reason mini: " + errdesc);
                    }
                    onSuccess();
                }
            }

            private void onSuccess() {
                Logger2.getLogger(logClass).debug(action + ": success!");
                // callback must be non-null; onPlaying is signalled and the task is cancelled, in
                // that order.
                callback.onPlaying();
                callback.cancel();
            }
        };

        server.getControlPoint().execute(action1);
    }

    /**
     * Preparativi per il pause
     * 
     * @param tries integer
     * @param callback azione di pausa
     */
    public static void pause(final int tries, final PauseAction callback) {
        final Action action = Action.Pause;
        Logger2.getLogger(logClass).debug("Action: " + action);
        PauseCall action1 = new PauseCall(avTransportService) {
            @Override
            public final void success(ActionInvocation invocation) {
                super.success(invocation);
                onSuccess();
            }

            @Override
            public final void failure(ActionResponse err, String errdesc) {
                if (!DlnaUtils.isSettingEnabled("Ignore500")) {
                    retry(action, tries, errdesc, 0, callback);
                } else {
                    try {
                        Logger2.getLogger(logClass).info(
                                "Reason full: " + err.getStatusMessage() + " "
                                        + errdesc);
                    } catch (NullPointerException ex) {
                        Logger2.getLogger(logClass).info("Reason mini: " + errdesc);
                    }
                    onSuccess();
                }
            }

            private void onSuccess() {
                Logger2.getLogger(logClass).debug(action + ": success!");
                // On success, or on a failure ignored through Ignore500, the pause task is
                // cancelled; callback must be non-null.
                callback.cancel();
            }
        };

        server.getControlPoint().execute(action1);
    }

    public static void reset(final AbstractTask callback) {
        final Action action = Action.Reset;
        Logger2.getLogger(logClass).debug("Action: " + action);
        // An empty URI and empty metadata are sent to clear the transport.
        SetTransportUriCall action1 = new SetTransportUriCall(avTransportService,
                "", "") {
            @Override
            public final void success(ActionInvocation invocation) {
                super.success(invocation);
                Logger2.getLogger(logClass).debug(action + ": success!");
                // Only this command accepts a null callback on success.
                if (callback != null) {
                    callback.onReset();
                }
            }

            @Override
            public final void failure(ActionResponse err, String errdesc) {
                // A reset failure is only logged: there is no retry and no failed flag.
                Logger2.getLogger(logClass).debug(action + ": fail! Reason: " + errdesc);
            }
        };

        server.getControlPoint().execute(action1);
    }

    /**
     * Invia lo stop al renderer
     * 
     * @param tries tentativi rimasti
     * @param callback callback dell'azione
     */
    public static void stop(final int tries, final AbstractTask callback) {
        final Action action = Action.Stop;
        Logger2.getLogger(logClass).debug("Action: " + action);

        // On every attempt, retries included, a running profile or an active proxy makes the
        // listener stop streaming first; proxyActive is cleared even when no listener is set.
        if (stoppable || PlaybackManager.proxyActive) {
            if (listener != null) {
                listener.stopStreaming();
            }
            PlaybackManager.proxyActive = false;
        }

        StopCall action1 = new StopCall(avTransportService) {
            @Override
            public final void success(ActionInvocation invocation) {
                super.success(invocation);
                onSuccess();
            }

            @Override
            public final void failure(ActionResponse err, String errdesc) {
                if (!DlnaUtils.isSettingEnabled("Ignore500")) {
                    retry(action, tries, errdesc, 0, callback);
                } else {
                    try {
                        Logger2.getLogger(logClass).info(
                                "Reason full: " + err.getStatusMessage() + " "
                                        + errdesc);
                    } catch (NullPointerException ex) {
                        Logger2.getLogger(logClass).info("Reason mini: " + errdesc);
                    }
                    onSuccess();
                }
            }

            private void onSuccess() {
                Logger2.getLogger(logClass).debug(action + ": success!");
                // callback must be non-null; on success, or on a failure ignored through
                // Ignore500, it is told the renderer stopped.
                callback.onStopped();
            }
        };

        server.getControlPoint().execute(action1);
    }

    /**
     * Richiesta di avanzamento del video
     * 
     * @param position posizione
     * @param callback callback della seek
     */
    public static void seek(final String position, final Prog callback) {
        final Action action = Action.Seek;
        Logger2.getLogger(logClass).debug("Action: " + action);

        // The target is a relative-time position string sent in REL_TIME mode.
        SeekCall seekAction =
                new SeekCall(avTransportService,
                        SeekMode.REL_TIME,
                        position) {
            @Override
            public final void success(ActionInvocation invocation) {
                super.success(invocation);
                Logger2.getLogger(logClass).debug(action + ": success!");
                callback.onSeekDone();
            }

            @Override
            public final void failure(ActionResponse response, String message) {
                // Failure also reports the seek as done and is not retried, so the caller goes on
                // either way.
                callback.onSeekDone();
            }
        };

        server.getControlPoint().execute(seekAction);
    }

    /**
     * Metodo di richiesta di cambiamento volume
     * 
     * @param vol Numero del volume
     * @param tries Numero del try
     * @param callback callback del volume
     */
    public static void changeVolume(final long vol, final int tries,
            final VolumeCommand callback) {
        final Action action = Action.ChangeVolume;
        Logger2.getLogger(logClass).debug("Action: " + action);

        // workaround for devices that fail on volume zero
        long volume = vol;
        // Example: a device whose profile filters VolumeZeroFail gets 1 when 0 is asked; any other
        // value, or any other device, is sent unchanged.
        if (currentDevice != null && volume == 0
                && currentDevice.profile.isFiltered("VolumeZeroFail")) {
            volume = 1;
        }

        // retry receives the adjusted value, so later attempts also send 1 instead of 0.
        final long value = volume;
        SetVolumeCall action1 = new SetVolumeCall(
                renderingControlService, volume) {
            @Override
            public final void success(ActionInvocation invocation) {
                super.success(invocation);
                Logger2.getLogger(logClass).debug(action + ": success!");
                callback.onVolumeChanged();
            }

            @Override
            public final void failure(ActionResponse err, String errdesc) {
                // Volume failures are always retried; Ignore500 is not checked.
                retry(action, tries, errdesc, value, callback);
            }
        };

        server.getControlPoint().execute(action1);
    }

    /**
     * Richiede il volume al renderer
     * 
     * @param tries  Numero del try
     */
    private static void getVolume(final int tries) {
        final Action action = Action.GetVolume;
        Logger2.getLogger(logClass).debug("Action: " + action);

        GetVolumeCall action1 = new GetVolumeCall(renderingControlService) {
            @Override
            public final void failure(ActionResponse err, String errdesc) {
                // No callback, so running out of tries leaves nothing marked. A success only
                // updates PlaybackManager's volume.
                retry(action, tries, errdesc, 0, null);
            }

            @Override
            public final void received(int volume) {
                // A successful read only stores the volume in PlaybackManager.
                PlaybackManager.setVolume(volume);
                Logger2.getLogger(logClass).debug("volume: " + volume);
            }
        };

        server.getControlPoint().execute(action1);
    }

    /**
     * Richiesta per lo stato di mute
     * 
     * @param tries
     * @param callback
     */
    public static void getMute(final int tries, final AbstractTask callback) {
        final Action action = Action.GetMute;
        Logger2.getLogger(logClass).debug("Action: " + action);
        GetMuteCall
                action1 = new GetMuteCall(renderingControlService) {
            @Override
            public final void received(boolean muted) {
                // The state is stored before the optional callback, which is null for the read
                // sent on device selection.
                PlaybackManager.setMute(muted);
                if (callback != null) {
                    callback.onMuteReceived();
                }
            }

            @Override
            public final void failure(ActionResponse err, String errdesc) {
                // When the tries run out retry marks nothing, because GetMute is excluded there.
                retry(action, tries, errdesc, 0, callback);
            }
        };

        server.getControlPoint().execute(action1);
    }

    /**
     * Richiedo al renderer di mutarsi
     * 
     * @param mute boolean
     * @param tries integer numero di tentativi
     * @param callback comando di mute
     */
    public static void mute(final boolean mute, final int tries,
            final MuteCommand callback) {
        final Action action = Action.Mute;
        Logger2.getLogger(logClass).debug("Action: " + action);

        SetMuteCall action1 = new SetMuteCall(renderingControlService,
                mute) {
            @Override
            public final void success(ActionInvocation invocation) {
                super.success(invocation);
                Logger2.getLogger(logClass).debug(action + ": success!");
                // On success the mute state is stored, and abort() marks the command aborted,
                // which also stops any retry that is still waiting.
                PlaybackManager.setMute(mute);
                callback.abort();
            }

            @Override
            public final void failure(ActionResponse err, String errdesc) {
                // retry's argument is a long, so the requested state is sent as 1 for mute and 0
                // for unmute.
                retry(action, tries, errdesc, mute ? 1 : 0, callback);
            }
        };

        server.getControlPoint().execute(action1);
    }

    /**
     * Richiede al renderer le informazioni sulla posizione.
     * 
     * @param tries
     * @param callback
     */
    public static void getPositionInfo(final int tries, final Data callback) {
        final Action action = Action.PositionInfo;
        GetPositionInfoCall action1 = new GetPositionInfoCall(avTransportService) {
            @Override
            public final void received(PositionInfoResult positionInfo) {
                try {
                    // The relative time is stored before the item is processed, so it is saved
                    // even if a later step throws.
                    PlaybackManager.setTime(positionInfo.relTime);
                    String newMetadata = positionInfo.trackMetadata;
                    BRecv curr = PlaybackManager.getCurrentItem();

                    // With no current item, one is made with an empty URI that carries the
                    // renderer's metadata.
                    if (curr == null) {
                        curr = new BRecv("");
                        curr.setMetadata(newMetadata);
                    }

                    // The old duration is read before it is overwritten, so a change can be
                    // detected below.
                    int
                            oldDuration =
                            curr.getDuration();

                    curr.setDuration(MimeResolver.toSeconds(positionInfo.trackDuration));

                    Device2<String, DeviceInfo, Main> device =
                            PlaybackController.getCurrentDevice();

                    // Unless the device filters UseGetMediaInfoMetadata, the URI and metadata come
                    // from this reply; with the filter on only time and duration change here. A
                    // null device takes this path too.
                    if (device == null
                            || !device.profile
                                    .isFiltered("UseGetMediaInfoMetadata")) {
                        if (positionInfo.trackUri != null) {
                            curr.setURI(
                                    URLDecoder.decode(positionInfo.trackUri
                                            .replaceFirst(String.format(
                                                    "http://%1$s:\\d*/",
                                                    NetworkUtils.getLocalIpAddress()),
                                                    "/")));
                        }

                        String meta = curr.getMetadata();

                        // && binds tighter than ||, so either new metadata that is non-null and
                        // differs from the stored one, or any duration change (say 0 to 125),
                        // sends the item to clients.
                        if (newMetadata != null
                                && ((meta == null) || (meta != null && !meta
                                        .equals(newMetadata))) || (oldDuration != curr.getDuration())) {
                            if (newMetadata != null) {
                                curr.setMetadata(newMetadata);
                            }
                            PlaybackManager.sendCurrentItem();
                        }
                    }

                    // Stores curr even when it was created just above, so this reply can fill in
                    // an empty current item.
                    PlaybackManager.setCurrentItem(curr);
                } catch (NullPointerException npe) {
                    // A NullPointerException in this processing is logged, and the callback below
                    // still runs.
                    Logger2.getLogger(logClass).debug("^! NPE in pi: " + npe.getMessage());
                }
                // callback must be non-null; it is signalled after both success and a caught
                // NullPointerException.
                callback.positionInfoUpdated();
            }

            @Override
            public final void failure(ActionResponse err, String errdesc) {
                retry(action, tries, errdesc, 0, callback);
            }
        };

        server.getControlPoint().execute(action1);
    }

    /**
     * Chiedo al renderer le informazioni sul trasporto
     * 
     * @param tries
     * @param callback
     */
    public static void getTransportInfo(final int tries, final Data callback) {
        final Action action = Action.TransportInfo;

        GetTransportInfoCall transportInfoAction = new GetTransportInfoCall(avTransportService) {
            @Override
            public final void received(TransportInfoResult transportInfo) {
                try {
                    // State and status are stored separately, so if the status fails with a
                    // NullPointerException the state is already saved.
                    PlaybackManager.setTransportState(transportInfo.state);
                    PlaybackManager.setTransportStatus(transportInfo.status);
                } catch (NullPointerException npe) {
                    Logger2.getLogger(logClass).debug("^! NPE in ti: " + npe.getMessage());
                }
                // callback must be non-null; it is signalled whether or not the update threw.
                callback.transportInfoUpdated();
            }

            @Override
            public final void failure(ActionResponse err, String errdesc) {
                retry(action, tries, errdesc, 0, callback);
            }
        };

        server.getControlPoint().execute(transportInfoAction);
    }

    /**
     * Chiedo al renderer le informazioni sul media corrente.
     * 
     * @param tries
     * @param callback
     */
    public static void getMediaInfo(final int tries, final Data callback) {
        final Action action = Action.MediaInfo;
        GetMediaInfoCall action1 = new GetMediaInfoCall(avTransportService) {
            @Override
            public final void received(MediaInfoResult mediaInfo) {
                try {
                    String newMetadata = mediaInfo.metadata;
                    BRecv curr = PlaybackManager.getCurrentItem();
                    // As in getPositionInfo, a missing current item is replaced by one with an
                    // empty URI that carries the new metadata.
                    if (curr == null) {
                        curr = new BRecv("");
                        curr.setMetadata(newMetadata);
                    }

                    // Strips the local server prefix and decodes the rest, the same way
                    // getPositionInfo does.
                    if (mediaInfo.currentUri != null) {
                        curr.setURI(
                                URLDecoder.decode(mediaInfo.currentUri.replaceFirst(String
                                        .format("http://%1$s:\\d*/",
                                                NetworkUtils.getLocalIpAddress()),
                                                "/")));
                    }

                    String meta = curr.getMetadata();
                    // Only metadata that is non-null and new updates the item and is sent to
                    // clients; here the duration is not compared.
                    if (newMetadata != null
                            && ((meta == null) || (meta != null && !meta
                                    .equals(newMetadata)))) {
                        curr.setMetadata(newMetadata);
                        PlaybackManager.sendCurrentItem();
                    }

                    PlaybackManager.setCurrentItem(curr);
                } catch (NullPointerException npe) {
                    Logger2.getLogger(logClass).debug("^! NPE in mi: " + npe.getMessage());
                }
                
                // callback must be non-null; it is signalled after success or a caught
                // NullPointerException.
                callback.mediaInfoUpdated();
            }

            @Override
            public final void failure(ActionResponse err, String errdesc) {
                retry(action, tries, errdesc, 0, callback);
            }
        };

        server.getControlPoint().execute(action1);
    }

    /**
     * Getter della Map dei device scoperti
     * 
     * @return lista dei device scoperti
     */
    public static CopyOnWriteMap<String, Device2<String, DeviceInfo, Main>> getDiscoveredDevices() {
        // Returns the shared map itself, so callers see and can change the live contents.
        return discoveredDevices;
    }

    /**
     * Lista dei device corrente
     * @return device registrati
     */
    public static CopyOnWriteMap<String, Device2<String, DeviceInfo, Main>> getDevices() {
        // Returns the live device map that addDevice, removeDevice, disconnect and selection all
        // use.
        return devices;
    }

    /**
     * Deseleziona il device corrente e svuota le liste dei device
     */
    public static void disconnect() {
        // Deselecting first clears PlaybackManager state and sends a renderer update; then the
        // item is cleared and sent, the maps and registry are emptied, and clients get a list
        // update with delta 0.
        setCurrentDevice(null);
        PlaybackManager.setCurrentItem(null);
        PlaybackManager.sendCurrentItem();
        discoveredDevices.clear();
        devices.clear();
        if (server != null) {
            server.getRegistry().clear();
            server.getRegistry().reset();
        }
        notifyRendererListChanged(0);
    }

    /**
     * Aggiunge un device alla lista
     * 
     * @param key chiave del device
     * @param d device
     */
    public static void addDevice(String key,
            Device2<String, DeviceInfo, Main> d) {
        // A key already present is ignored with no notice; a new one sends a list update with
        // delta +1.
        if (!devices.containsKey(key)) {
            devices.put(key, d);
            notifyRendererListChanged(1);
        }
    }

    /**
     * Rimuove un device dalla lista
     * 
     * @param key
     */
    public static void removeDevice(String key) {
        // An unknown key is ignored, and no notice is sent. The selected renderer going away is
        // deselected, so the clients see it gone.
        if (devices.containsKey(key)) {
            if (devices.get(key) == currentDevice) {
                PlaybackManager.setDeviceSelected(null);
            }
            // The entry is removed after the selection is cleared, and clients get delta -1;
            // currentDevice itself is not changed here.
            devices.remove(key);
            notifyRendererListChanged(-1);
        }
    }

    /**
     * Sends the renderer, the current item and the device list to clients again, with delta 0
     * since no device was added or removed.
     */
    public static void refreshState() {
        notifyRendererUpdate();
        PlaybackManager.sendCurrentItem();
        notifyRendererListChanged(0);
    }

    private static void notifyRendererUpdate() {
        // The cached description of the current device is used first, and Base's selected device
        // is the fallback.
        Map map =
                Map
                        .fromCache(currentDevice);
        if (map == null) {
            map = Map.fromDevice(Base.getSelected());
        }
        // The last argument is -1 when neither source gives a map and 1 otherwise.
        BMain.sendObject(ZappoTVController2.MessageType.MSG_UPDATE_RENDERER,
                map,
                map == null ? -1 : 1);
    }

    public static void notifyRendererListChanged(int delta) {
        // delta is +1 after an add, -1 after a removal and 0 for refreshes; the payload joins this
        // class's devices with Base's.
        BMain
                .sendObject(ZappoTVController2.MessageType.MSG_UPDATE_RENDERER_LIST,
                        Map.fromAll(devices, Base.getDevices()),
                        delta);
    }

    public static void selectDevice(String udn) {
        // State is cleared before selecting, so nothing from the earlier renderer survives even
        // when the same device is chosen again and setCurrentDevice returns early.
        PlaybackManager.clearState();
        selectDeviceByUdn(udn);
        // The udn is stored even when no device matched it, and this overwrites the null that
        // selectDeviceByUdn stores on a match.
        Base.setSelectedUdn(udn);
        // The refresh and the full status send come last, so clients see the outcome of the
        // selection.
        refreshState();
        PlaybackManager.sendAllStatus();
    }
}
