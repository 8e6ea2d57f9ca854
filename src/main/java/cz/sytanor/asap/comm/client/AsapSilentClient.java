/*
 * Runs a client for a push server over two separate TCP connections. Each public do* call goes
 * through doCommand, which starts a ServerPushThread; that thread opens a fresh push socket,
 * writes one AsapContext, reads one AsapResult and closes the socket, while the caller polls it
 * with one-second joins. Independently, startListener together with a non-null setListener runs a
 * ServerListenerThread that keeps a long-lived listener socket, registers clientID with a ping,
 * then reads contexts the server sends, acknowledges each and hands it to the
 * AsapSilentClientListener. Both threads share serverAddress and the outer instance's state flags,
 * and all logging goes through the reflective d/w/e helpers gated by enableLog.
 */
package cz.sytanor.asap.comm.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.SocketFactory;

public class AsapSilentClient {
    public static final String DEFAULT_HOST = "push-server.example";
    public static final int DEFAULT_LISTENER_PORT = 10072;
    public static final int DEFAULT_PUSH_PORT = 10071;

    /**
     * Used as the push socket's connect and read timeout and as doCommand's cutoff for a push
     * thread that has not connected yet.
     */
    public static final int DEFAULT_SO_PUSH_TIMEOUT_MILLIS = 10 * 1000;
    /**
     * Read timeout of the listener socket; a timeout alone does not drop the connection, see the
     * two-minute check in runListener.
     */
    public static final int DEFAULT_SO_LISTENER_TIMEOUT_MILLIS = 15 * 1000;
    public static final int DEFAULT_SO_RECONNECT_TIMEOUT_MILLIS = 20 * 1000;

    private static final SimpleDateFormat logFmt = new SimpleDateFormat("yy-MM-dd HH:mm:SSS");
    /**
     * Sequence numbers for client instances and for each thread kind, used only in log lines and
     * thread names.
     */
    private static final AtomicLong AsapSilentClient_counter = new AtomicLong();
    private static final AtomicLong ServerPushThread_counter = new AtomicLong();
    private static final AtomicLong ServerListenerThread_counter = new AtomicLong();
    private final static String LOGGER_TAG = AsapSilentClient.class.getSimpleName();

    /**
     * Reflective handles to android.util.Log; any lookup that fails leaves its handle null, which
     * makes the matching helper print to System.out instead.
     */
    private static Class logClass;
    private static Method debug2;
    private static Method warn2;
    private static Method debug3;
    private static Method warn3;
    private static Method error3;

    static {
        // Methods are looked up in order, so if a later getMethod throws, the handles already
        // assigned stay usable and the rest stay null.
        try {
            logClass = Class.forName("android.util.Log");
            debug2 = logClass.getMethod("d", String.class, String.class);
            warn2 = logClass.getMethod("w", String.class, String.class);
            debug3 = logClass.getMethod("d", String.class, String.class, Throwable.class);
            warn3 = logClass.getMethod("w", String.class, String.class, Throwable.class);
            error3 = logClass.getMethod("e", String.class, String.class, Throwable.class);
        } catch (Exception e) {
            System.out.println("cannot find class get android.util.Log");
        }
    }

    private final long instanceId;
    /**
     * Built in the constructor as simNumber + ":" + partnerId, so simNumber "123" with partnerId 7
     * gives "123:7"; it is the identity both sockets send to the server.
     */
    private final String clientID;

    private int pushPort = DEFAULT_PUSH_PORT;
    private int listenerPort = DEFAULT_LISTENER_PORT;
    private String hostName = DEFAULT_HOST;

    /**
     * Minimum spacing between listener connect attempts; connectListener sleeps out whatever part
     * of it has not yet passed since listenerConnectingTime.
     */
    private final long minReconnectMillis = 5 * 1000;
    private int soPushTimeoutMillis = DEFAULT_SO_PUSH_TIMEOUT_MILLIS;
    private final int soListenerTimeutMillis = DEFAULT_SO_LISTENER_TIMEOUT_MILLIS;
    private boolean enableLog;

    private AsapSilentClientListener listener;
    private Socket pushSocket;
    private ServerPushThread pushThread;
    private ServerListenerThread listenerThread;

    /**
     * Resolved from hostName by whichever thread connects first and reused after that; nothing in
     * this class resets it, so setHostName has no effect once it is set.
     */
    private InetAddress serverAddress;
    private OutputStream listenerOut;
    private InputStream listenerIn;
    private Socket listenerSocket;
    private long lastSuccessClientIDwrite;
    private long lastFailedClientIDwrite;
    /**
     * Set by startListener and cleared by stopListener; the listener loop keeps running only while
     * it is true.
     */
    private boolean listenerStarted;
    /**
     * True once the current push socket has carried clientID; closePushSocket clears it, and since
     * every push run closes its socket, the next push normally sends clientID again.
     */
    private boolean pushClientIdWriten;
    /**
     * True once the server accepted the registration ping on the current listener socket;
     * forceClose clears it so every new listener connection registers again.
     */
    private boolean listenerClientIdWriten;
    /**
     * Time of the last server context that was acknowledged; 0 until then, and the basis of the
     * two-minute stale-connection rule.
     */
    private long lastListenerDataTime;
    /**
     * Time of the last listener connect attempt, successful or not; 0 means no attempt yet, so the
     * first connect does not wait.
     */
    private long listenerConnectingTime;
    /**
     * Held by runListener for its whole loop, so a listener thread started while an older one
     * still runs blocks until the older loop exits.
     */
    private final Object listenerSync;

    public AsapSilentClient(Long partnerId, String simNumber) {
        this.listenerSync = new Object();
        this.clientID = simNumber + ":" + partnerId;
        this.instanceId = AsapSilentClient_counter.incrementAndGet();
    }

    public AsapSilentClient setListenerPort(int listenerPort) {
        this.listenerPort = listenerPort;
        return this;
    }

    public AsapSilentClient setPushPort(int pushPort) {
        this.pushPort = pushPort;
        return this;
    }

    /**
     * Only takes effect if called before serverAddress has been resolved by the first connect.
     */
    public AsapSilentClient setHostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    public String getHostName() {
        return hostName;
    }

    public int getListenerPort() {
        return listenerPort;
    }

    public int getPushPort() {
        return pushPort;
    }

    @Override
    protected void finalize() throws Throwable {
        stopListener();
        destroy();
        super.finalize();
    }

    public String getClientID() {
        return clientID;
    }

    /**
     * Replaces any previous push socket with a new, connected one; on failure the half-made socket
     * is closed and the exception rethrown so ServerPushThread records connection_error.
     */
    private void initPushSocket() throws IOException {
        closePushSocket();
        try {
            d(LOGGER_TAG, "initPushSocket() :: start ...");
            // a connect that outlasts the push timeout ends here, not after doCommand has given up on it
            pushSocket = SocketFactory.getDefault().createSocket();
            pushSocket.connect(new InetSocketAddress(serverAddress, pushPort), soPushTimeoutMillis);
            pushSocket.setSoTimeout(soPushTimeoutMillis);
            // Leaves Nagle's algorithm on, so small writes may be coalesced by the TCP stack.
            pushSocket.setTcpNoDelay(false);
            pushSocket.setKeepAlive(true);
            d(LOGGER_TAG, "initPushSocket() :: have pushSocket");
        } catch (IOException ex) {
            w(LOGGER_TAG, "AsapSilentClient#" + instanceId + " :: IOException", ex);
            closePushSocket();
            throw ex;
        }
    }

    /**
     * Shuts down each direction and then closes, swallowing every error because either side may
     * already be shut; it is a no-op when there is no socket.
     */
    private void closePushSocket() {
        if (pushSocket != null) {
            pushClientIdWriten = false;
            try {
                pushSocket.shutdownInput();
            } catch (Exception ex) {
            }
            try {
                pushSocket.shutdownOutput();
            } catch (Exception ex) {
            }
            try {
                pushSocket.close();
            } catch (Exception ex) {
            }
            pushSocket = null;
            d(LOGGER_TAG, "closePushSocket() :: closed");
        }
    }

    /**
     * Marks the listener as started and reuses setListener with the current listener, so the
     * thread starts now if a listener is set, or later when a non-null listener is passed to
     * setListener.
     */
    public synchronized AsapSilentClient startListener() {
        d(LOGGER_TAG, "startListener()" + (listener == null ? ", but no listener set" : ""));
        listenerStarted = true;
        setListener(listener);
        return this;
    }

    public void destroy() {
        closePushSocket();
    }

    /**
     * When started, cancels the listener thread and sends a disconnect command over the push
     * connection, which blocks like any do* call; errors are only logged, and the state is cleared
     * afterwards in every case.
     */
    public void stopListener() {
        try {
            if (listenerStarted) {
                d(LOGGER_TAG, "stopListener()");
                if (listenerThread != null && listenerThread.isRunning()) {
                    listenerThread.cancel();
                    d(LOGGER_TAG, "stopListener() :: listenerThread canceled.");
                }
                // Uses a fresh empty context; doCommand assigns the disconnect command and
                // clientID is added by the push thread.
                doCommand(AsapCommandEnum.disconnect.getCommand(), new AsapContext());
            } else if (listenerThread != null && listenerThread.isRunning()) {
                listenerThread.cancel();
                d(LOGGER_TAG, "stopListener() :: listenerThread canceled outside listenerStarted condition.");
            }
        } catch (Exception ex) {
            w(LOGGER_TAG, "problem in stopListener", ex);
        }
        listenerStarted = false;
        listenerThread = null;
        setListener(null);
    }

    /**
     * Returns the previous listener. A non-null listener starts a thread only when startListener
     * has been called and no thread is running; null cancels and drops any thread.
     */
    public synchronized AsapSilentClientListener setListener(AsapSilentClientListener listener) {
        AsapSilentClientListener oldListener = this.listener;
        this.listener = listener;
        if (listener != null) {
            if (listenerStarted) {
                // Keeps at most one running thread from this path; a replaced listener simply
                // becomes the target of the existing thread's callbacks.
                if (listenerThread == null || !listenerThread.isRunning()) {
                    listenerThread = new ServerListenerThread();
                    listenerThread.start();
                    d(LOGGER_TAG, "setListener() :: listenerThread started.");
                }
            }
        } else {
            if (listenerThread != null) {
                if (listenerThread.isRunning()) {
                    listenerThread.cancel();
                    d(LOGGER_TAG, "setListener() :: listenerThread canceled.");
                }
                listenerThread = null;
            }
        }
        return oldListener;
    }

    /**
     * Synchronized, so commands on one client run one at a time. It starts a push thread and joins
     * it in one-second steps; e.g. with a 10000 ms timeout and a hung connect, the check fails at
     * roughly 1 s, 2 s … and cancels on the first pass after 10 s. Once connected, the wait has no
     * cap here and relies on the socket read timeout.
     */
    private synchronized AsapResult doCommand(AsapCommand command, AsapContext context) {
        context.setCommand(command);
        pushThread = new ServerPushThread(context);
        pushThread.start();
        // wait until thread done
        long t0 = System.currentTimeMillis();
        while (pushThread.isRunning()) {
            boolean exit = false;
            try {
                pushThread.join(1000);
            } catch (InterruptedException ex) {
                exit = true;
            }
            // connectTime stays 0 until the push thread has connected, so this cutoff only applies
            // to the connect phase; an interrupt of the calling thread also cancels.
            if (exit || (pushThread.getConnectTime() == 0 && (System.currentTimeMillis() - t0) > soPushTimeoutMillis)) {
                pushThread.cancel();
                break;
            }
        }
        // The caller receives the thread's own result object; its state and push state show how
        // far the exchange got.
        AsapResult result = pushThread.getAsapResult();
        pushThread = null;
        d(LOGGER_TAG, "AsapSilentClient#" + instanceId + " :: doCommand('" + command.getName() + "') finished.");
        return result;
    }

    /**
     * Each do* wrapper stores its command on the caller's context and blocks in doCommand until a
     * result or cutoff.
     */
    public AsapResult doCustomCommand(AsapContext context) {
        return doCommand(AsapCommandEnum.custom.getCommand(), context);
    }

    public AsapResult doGetInfo(AsapContext context) {
        return doCommand(AsapCommandEnum.get_info.getCommand(), context);
    }

    /**
     * Sends the same disconnect command stopListener uses, but leaves the listener thread running.
     */
    public AsapResult doDisconnect(AsapContext context) {
        return doCommand(AsapCommandEnum.disconnect.getCommand(), context);
    }

    public AsapResult doActivateVehicle(AsapContext context) {
        return doCommand(AsapCommandEnum.activate_vehicle.getCommand(), context);
    }

    public AsapResult doCheckAppVersion(AsapContext context) {
        return doCommand(AsapCommandEnum.check_app_version.getCommand(), context);
    }

    public AsapResult doDeactivateVehicle(AsapContext context) {
        return doCommand(AsapCommandEnum.deactivate_vehicle.getCommand(), context);
    }

    public AsapResult doListVehicles(AsapContext context) {
        return doCommand(AsapCommandEnum.list_vehicles.getCommand(), context);
    }

    public AsapResult doListActions(AsapContext context) {
        return doCommand(AsapCommandEnum.list_actions.getCommand(), context);
    }

    public AsapResult doSetVehicleToForeign(AsapContext context) {
        return doCommand(AsapCommandEnum.set_vehicle_to_foreign.getCommand(), context);
    }

    public AsapResult doAcceptAction(AsapContext context) {
        return doCommand(AsapCommandEnum.action_accepted_by_client.getCommand(), context);
    }

    public AsapResult doRejectAction(AsapContext context) {
        return doCommand(AsapCommandEnum.action_rejected_by_client.getCommand(), context);
    }

    public AsapResult doPauseAction(AsapContext context) {
        return doCommand(AsapCommandEnum.action_paused_by_client.getCommand(), context);
    }

    public AsapResult doCancelAction(AsapContext context) {
        return doCommand(AsapCommandEnum.action_canceled_by_client.getCommand(), context);
    }

    public AsapResult doResumeAction(AsapContext context) {
        return doCommand(AsapCommandEnum.action_resumed_by_client.getCommand(), context);
    }

    public AsapResult doFinishAction(AsapContext context) {
        return doCommand(AsapCommandEnum.action_finished.getCommand(), context);
    }

    public AsapResult doVehicleState(AsapContext context) {
        return doCommand(AsapCommandEnum.vehicle_state.getCommand(), context);
    }

    public AsapResult doDocumentation(AsapContext context) {
        return doCommand(AsapCommandEnum.send_documentation.getCommand(), context);
    }

    public AsapResult doInformation(AsapContext context) {
        return doCommand(AsapCommandEnum.send_information.getCommand(), context);
    }

    /**
     * Ping over the push connection; unrelated to the ping the listener thread uses to register
     * its own socket.
     */
    public AsapResult doPing(AsapContext context) {
        return doCommand(AsapCommandEnum.ping.getCommand(), context);
    }

    public AsapResult doCheckPhoneNumber(AsapContext context) {
        return doCommand(AsapCommandEnum.check_phone_number.getCommand(), context);
    }

    public AsapResult doUnlockVehicle(AsapContext context) {
        return doCommand(AsapCommandEnum.unlock_vehicle.getCommand(), context);
    }

    /**
     * Routes a server-sent context to the matching listener callback by command enum; other
     * commands are ignored, and exceptions from callbacks are logged so the listener loop keeps
     * reading.
     */
    private void onServerData(AsapContext context) {
        d(LOGGER_TAG, "onServerData() :: " + context.getCommand().getName());
        if (listener != null) {
            try {
                switch (context.getCommand().getCommandEnum()) {
                    case ping:
                        listener.onPing(context);
                        break;
                    case action_assigned_by_server:
                        listener.onActionAssignedByServer(context);
                        break;
                    case action_accept_timeout:
                        listener.onActionAcceptTimeout(context);
                        break;
                    case custom:
                        listener.onCustomCommand(context);
                        break;
                    case list_vehicles:
                        listener.onListVehicles(context);
                        break;
                    case service_message:
                        listener.onServiceMessage(context);
                        break;
                    case unknown:
                        listener.onUnknownCommand(context);
                        break;
                    case device_registered:
                        listener.onDeviceRegistered(context);
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                e(LOGGER_TAG, "onServiceMessage()", ex);
            }
        }
    }

    /**
     * Only the push timeout; the listener read timeout is fixed.
     */
    public int getSoTimeoutMillis() {
        return soPushTimeoutMillis;
    }

    /**
     * Applies to the next push connect and read and to doCommand's connect cutoff.
     */
    public AsapSilentClient setSoTimeoutMillis(int soTimeoutMillis) {
        this.soPushTimeoutMillis = soTimeoutMillis;
        return this;
    }

    public boolean isEnableLog() {
        return enableLog;
    }

    public AsapSilentClient setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
        return this;
    }


    /**
     * Progress of a push thread, copied into its AsapResult; it advances none, connecting,
     * sending, retrieving, retrieved, so a result left at an earlier state shows where the
     * exchange stopped.
     */
    public enum ServerPushState {
        none, connecting, sending, retrieving, retrieved
    }

    /**
     * True as soon as a listener socket exists, before the server has accepted its registration.
     */
    public boolean isListenerConnected() {
        return listenerSocket != null;
    }

    /**
     * One short-lived daemon thread per command; doCommand reads its state fields while it runs.
     */
    private class ServerPushThread extends Thread {
        private final long instanceId;
        private final AsapContext pushContext;

        /**
         * Starts as unknown; error paths overwrite the state, and on a completed exchange its
         * content comes from readFromOIS.
         */
        private final AsapResult responseResult = new AsapResult().setState(AsapState.unknown);

        private boolean running;
        /**
         * Stays 0 until connected and is forced to at least 1 afterwards, which is how doCommand
         * tells the two apart.
         */
        private long connectTime;
        private long pushTime;
        private long responseTime;
        private final long created;
        private boolean failed;
        private ServerPushState pushState;

        public ServerPushThread(AsapContext pushContext) {
            setDaemon(true);
            this.instanceId = ServerPushThread_counter.incrementAndGet();
            setName("ServerPushThread#" + instanceId + "-" + pushContext.getCommand().getName());
            this.responseResult.setPushState(this.pushState = ServerPushState.none);
            this.pushContext = pushContext;
            this.created = System.currentTimeMillis();
        }

        public long getThreadRunningTime() {
            return System.currentTimeMillis() - created;
        }

        @Override
        public synchronized void start() {
            this.running = true;
            super.start();
        }

        @Override
        public void run() {
            try {
                // All three timings derive from this instant; e.g. connected at 120 ms, written by
                // 150 ms and read by 400 ms gives connectTime 120, pushTime 30 and responseTime
                // 250.
                long zeroTime = System.currentTimeMillis();
                this.responseResult.setPushState(this.pushState = ServerPushState.connecting);
                boolean connected = false;
                try {
                    // Lazy resolution shared with the listener thread; an unresolvable host ends
                    // this push with connection_error.
                    if (serverAddress == null) {
                        serverAddress = InetAddress.getByName(hostName);
                        d(LOGGER_TAG, "AsapSilentClient#" + AsapSilentClient.this.instanceId + "-ServerPushThread#" + this.instanceId + " :: serverAddress=" + serverAddress);
                    }
                    initPushSocket();
                    connected = true;
                } catch (UnknownHostException ex) {
                    w(LOGGER_TAG, "AsapSilentClient#" + AsapSilentClient.this.instanceId + "-ServerPushThread#" + this.instanceId + " :: unknown host exception", ex);
                    responseResult.setState(AsapState.connection_error);
                } catch (IOException ex) {
                    d(LOGGER_TAG, "AsapSilentClient#" + AsapSilentClient.this.instanceId + "-ServerPushThread#" + this.instanceId + " :: IOException", ex);
                    responseResult.setState(AsapState.connection_error);
                }

                if (connected) {
                    connectTime = System.currentTimeMillis() - zeroTime;
                    // A fast local connect can measure 0 ms, which doCommand would read as still
                    // connecting.
                    if (connectTime < 1) {
                        connectTime = 1;
                    }
                    this.responseResult.setPushState(this.pushState = ServerPushState.sending);
                    // clientID is attached only when this socket has not yet carried it.
                    if (!pushClientIdWriten) {
                        pushContext.setClientID(clientID);
                    }
                    d(LOGGER_TAG, "AsapSilentClient#" + AsapSilentClient.this.instanceId + "-ServerPushThread#" + this.instanceId + " :: pushContext.writeToOOS(pushSocket.getOutputStream())");
                    pushContext.writeToOOS(pushSocket.getOutputStream());
                    d(LOGGER_TAG, "AsapSilentClient#" + AsapSilentClient.this.instanceId + "-ServerPushThread#" + this.instanceId + " :: done write");
                    pushClientIdWriten = true;
                    pushTime = (System.currentTimeMillis() - zeroTime) - connectTime;
                    this.responseResult.setPushState(this.pushState = ServerPushState.retrieving);
                    d(LOGGER_TAG, "AsapSilentClient#" + AsapSilentClient.this.instanceId + "-ServerPushThread#" + this.instanceId + " :: responseResult.readFromOIS(pushSocket.getInputStream())");
                    // Blocks for at most soPushTimeoutMillis; a SocketTimeoutException is an
                    // IOException and lands in the connection_error branch.
                    responseResult.readFromOIS(pushSocket.getInputStream());
                    d(LOGGER_TAG, "AsapSilentClient#" + AsapSilentClient.this.instanceId + "-ServerPushThread#" + this.instanceId + " :: done read");
                    this.responseResult.setPushState(this.pushState = ServerPushState.retrieved);
                    responseTime = (System.currentTimeMillis() - zeroTime) - connectTime - pushTime;
                }
            } catch (IOException ex) {
                d(LOGGER_TAG, "AsapSilentClient#" + AsapSilentClient.this.instanceId + "-ServerPushThread#" + this.instanceId + " :: IOException", ex);
                responseResult.setState(AsapState.connection_error);
            } catch (Exception ex) {
                // Non-IO failures, such as errors inside writeToOOS or readFromOIS, are the only
                // case that sets failed.
                this.responseResult.setState(AsapState.other_error);
                this.failed = true;
                d(LOGGER_TAG, "AsapSilentClient#" + AsapSilentClient.this.instanceId + "-ServerPushThread#" + this.instanceId + " :: Exception", ex);
            }
            // The push socket is closed after every attempt, so each command uses a new
            // connection; running is cleared only after closing.
            closePushSocket();
            this.running = false;
            d(LOGGER_TAG, "AsapSilentClient#" + AsapSilentClient.this.instanceId + "-ServerPushThread#" + this.instanceId + " :: Finished");
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Only interrupts the thread; it does not close the push socket.
         */
        public void cancel() {
            try {
                this.interrupt();
            } catch (Exception ex) {

            }
        }

        public ServerPushState getPushState() {
            return pushState;
        }

        public AsapResult getAsapResult() {
            return responseResult;
        }

        public boolean isFailed() {
            return failed;
        }

        public long getConnectTime() {
            return connectTime;
        }

        public long getPushTime() {
            return pushTime;
        }

        public long getResponseTime() {
            return responseTime;
        }
    }

    /**
     * Long-lived daemon thread that keeps the listener connection open, reconnecting as needed,
     * until cancelled or until listenerStarted goes false.
     */
    private class ServerListenerThread extends Thread {
        private final long instanceId;
        private boolean canceled;
        private boolean running;

        public ServerListenerThread() {
            this.setDaemon(true);
            this.instanceId = ServerListenerThread_counter.incrementAndGet();
            this.setName("ServerListenerThread#" + this.instanceId + "-" + clientID);
        }

        @Override
        public synchronized void start() {
            this.running = true;
            super.start();
        }

        @Override
        public void run() {
            // running is cleared only after runListener returns, so setListener will not start a
            // replacement while this loop is still alive.
            runListener(instanceId);
            this.running = false;
        }

        /**
         * Sets canceled, closes the socket so a read blocked in another thread fails at once,
         * wakes a pending reconnect wait with notifyAll and finally interrupts; the loop then
         * exits on its next check.
         */
        public void cancel() {
            canceled = true;
            forceClose();
            try {
                synchronized (this) {
                    notifyAll();
                }
            } catch (Exception ex) {
            }
            try {
                interrupt();
            } catch (Exception ex) {
            }
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Closes any old socket and opens a new one, optionally throttled: with the last attempt
         * at t=100000, minReconnectMillis 5000 and now 102000, it waits 3000 ms first.
         * listenerConnectingTime is updated after every attempt, so failures are also retried at
         * most every 5 s.
         */
        private void connectListener(boolean testInterval) {
            forceClose();
            if (!canceled) {
                try {
                    if (testInterval) {
                        long wait = (listenerConnectingTime + minReconnectMillis) - System.currentTimeMillis();
                        if (wait > 0) {
                            d(LOGGER_TAG, "ServerListenerThread#" + instanceId + " :: connectListener() - waiting for next connect try");
                            // Waits on this thread's monitor so cancel's notifyAll can end the
                            // wait early; canceled is checked again right after.
                            synchronized (this) {
                                wait(wait);
                            }
                        }
                    }
                    if (!canceled) {
                        if (serverAddress == null) {
                            serverAddress = InetAddress.getByName(hostName);
                            d(LOGGER_TAG, "ServerListenerThread#" + instanceId + " :: serverAddress = " + serverAddress);
                        }
                        // Opens and connects in a single call; the streams are kept in outer
                        // fields for runListener.
                        listenerSocket = SocketFactory.getDefault().createSocket(serverAddress, listenerPort);
                        // The read timeout lets the loop wake regularly to see canceled and apply
                        // the stale-connection rule.
                        listenerSocket.setSoTimeout(soListenerTimeutMillis);
                        listenerSocket.setTcpNoDelay(false);
                        listenerSocket.setReuseAddress(false);
                        d(LOGGER_TAG, "ServerListenerThread#" + instanceId + " :: socked created");
                        listenerIn = listenerSocket.getInputStream();
                        listenerOut = listenerSocket.getOutputStream();
                    }
                } catch (Exception ex) {
                    // Any failure leaves listenerSocket null, so runListener tries again on its
                    // next turn, subject to the throttle.
                    forceClose();
                    w(LOGGER_TAG, "ServerListenerThread#" + instanceId + " :: connectListener() - error", ex);
                }
                listenerConnectingTime = System.currentTimeMillis();
            } else {
                w(LOGGER_TAG, "ServerListenerThread#" + instanceId + " :: ignored attempt to connectListener for canceled thread");
            }
        }

        /**
         * Clears the registration flag even when there is no socket, then shuts down and closes
         * the socket and drops both streams.
         */
        private void forceClose() {
            listenerClientIdWriten = false;
            if (listenerSocket != null) {
                d(LOGGER_TAG, "forceClose() called");
                try {
                    listenerSocket.shutdownInput();
                } catch (Exception ex) {
                }
                try {
                    listenerSocket.shutdownOutput();
                } catch (Exception ex) {
                }
                try {
                    listenerSocket.close();
                } catch (Exception ex) {
                }
                listenerIn = null;
                listenerOut = null;
                listenerSocket = null;
            }
        }

        /**
         * Loops through three states: no socket, so connect; connected but not registered, so send
         * a ping carrying clientID and read the reply; registered, so read a server context,
         * acknowledge it and dispatch it.
         */
        private void runListener(long instanceId) {
            synchronized (listenerSync) {
                d(LOGGER_TAG, "runListener('" + instanceId + "')");
                while (listenerStarted && !canceled) {
                    try {
                        if (listenerSocket == null) {
                            connectListener(true);
                        }
                        if (listenerSocket != null) {
                            if (!listenerClientIdWriten) {
                                AsapContext context = new AsapContext();
                                context.setCommand(AsapCommandEnum.ping.getCommand());
                                context.setClientID(clientID);

                                d(LOGGER_TAG, "ServerListenerThread#" + instanceId + " :: writing clientID '" + clientID + "' ...");
                                context.writeToOOS(listenerOut);
                                d(LOGGER_TAG, "ServerListenerThread#" + instanceId + " :: writen clientID '" + clientID + "', reading result lastSuccesstime=" + lastListenerDataTime);
                                final AsapResult asapResult = new AsapResult();
                                asapResult.readFromOIS(listenerIn);

                                // A reply with no data keeps the socket and repeats the
                                // registration ping on the next turn.
                                if (asapResult.isNoData()) {
                                    d(LOGGER_TAG, "ServerListenerThread#" + instanceId + " :: still no data");
                                } else if (AsapState.success.equals(asapResult.getState())) {
                                    d(LOGGER_TAG, "ServerListenerThread#" + instanceId + " :: success for '" + clientID + "'  lastSuccesstime=" + lastListenerDataTime);
                                    listenerClientIdWriten = true;
                                    // Reports acceptance with the server's device id, or -1 when
                                    // the reply has none.
                                    listener.onConnectedToServer(asapResult, true, asapResult.getLongParam(AsapParam.DEVICE_ID, -1L));
                                    lastSuccessClientIDwrite = System.currentTimeMillis();
                                } else {
                                    d(LOGGER_TAG, "ServerListenerThread#" + instanceId + " :: error for '" + clientID + "'  lastSuccesstime=" + lastListenerDataTime);
                                    listener.onConnectedToServer(asapResult, false, null);
                                    lastFailedClientIDwrite = System.currentTimeMillis();
                                    forceClose();
                                }
                            } else {
                                d(LOGGER_TAG, "ServerListenerThread#" + instanceId + " :: reading listener context from server (if any) for '" + clientID + "'");
                                AsapContext asapContext = new AsapContext();
                                // Blocks up to the listener read timeout waiting for the server to
                                // send something.
                                asapContext.readFromOIS(listenerIn);

                                // A read that yields no data is treated as the server closing the
                                // connection, so the next turn reconnects and registers again.
                                if (asapContext.isNoData()) {
                                    d(LOGGER_TAG, "ServerListenerThread#" + instanceId + " :: have context, no data - server closed?");
                                    forceClose();
                                } else {
                                    // The acknowledgement is written before dispatch; if writing
                                    // it times out, the context is still dispatched but
                                    // lastListenerDataTime is not updated.
                                    try {
                                        AsapResult asapResult = new AsapResult();
                                        asapResult.setState(AsapState.success);
                                        asapResult.writeToOOS(listenerOut);
                                        lastListenerDataTime = System.currentTimeMillis();
                                        d(LOGGER_TAG, "ServerListenerThread#" + instanceId + " :: write 'succeed' response to server");

                                    } catch (SocketTimeoutException toe) {
                                        d(LOGGER_TAG, "ServerListenerThread#" + instanceId + " :: exception" + toe);
                                    }
                                    onServerData(asapContext);
                                    d(LOGGER_TAG, "ServerListenerThread#" + instanceId + " :: onServerData processed");
                                }
                            }
                        }
                    } catch (SocketTimeoutException ioex) {
                        w(LOGGER_TAG, "ServerListenerThread#" + instanceId + " :: socket timeout: " + ioex.getMessage());
                        w(LOGGER_TAG, "ServerListenerThread#" + instanceId + " :: lastSuccessClientIDwrite: " + lastListenerDataTime + " testTime=" + (System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(2)));
                        if (lastListenerDataTime < System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(2)) {
                            forceClose();
                        }
                    } catch (IOException ioex) {
                        w(LOGGER_TAG, "ServerListenerThread#" + instanceId + " :: IOException " + ioex.getMessage());
                        forceClose();
                    } catch (Exception ex) {
                        w(LOGGER_TAG, "ServerListenerThread#" + instanceId + " :: unknown error", ex);
                    }
                }
                d(LOGGER_TAG, "ServerListenerThread#" + instanceId + " :: finished");
            }
        }
    }

    /**
     * 0 until the listener thread has made its first connect attempt.
     */
    public long getListenerConnectingTime() {
        return listenerConnectingTime;
    }

    public long getLastSuccessClientIDwrite() {
        return lastSuccessClientIDwrite;
    }

    public long getLastFailedClientIDwrite() {
        return lastFailedClientIDwrite;
    }

    public long getLastListenerDataTime() {
        return lastListenerDataTime;
    }

    /**
     * Each helper does nothing unless enableLog is set; it calls the reflective Log method (the
     * receiver is ignored for these static methods) and silently drops failures, or prints to
     * System.out when the handle is null.
     */
    private void e(String tag, String message, Exception ex) {
        if (enableLog) {
            if (error3 != null) {
                try {
                    error3.invoke(logClass, tag, message, ex);
                } catch (Exception e) {
                    // ignore
                }
            } else {
                System.out.println("ERROR " + tag + ": " + message);
                ex.printStackTrace();
            }
        }
    }

    private void w(String tag, String message, Exception ex) {
        if (enableLog) {
            if (warn3 != null) {
                try {
                    warn3.invoke(logClass, tag, message, ex);
                } catch (Exception e) {
                    // ignore
                }
            } else {
                System.out.println("WARN " + tag + ": " + message);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Two-argument warning variant with no exception, used where only a message is logged.
     */
    private void w(String tag, String message) {
        if (enableLog) {
            if (warn2 != null) {
                try {
                    warn2.invoke(logClass, tag, message);
                } catch (Exception e) {
                    // ignore
                }
            } else {
                System.out.println("WARN " + tag + ": " + message);
            }
        }
    }

    /**
     * Debug variant that also passes the exception; the fallback prints its stack trace.
     */
    private void d(String tag, String message, Exception ex) {
        if (enableLog) {
            if (debug3 != null) {
                try {
                    debug3.invoke(logClass, tag, message, ex);
                } catch (Exception e) {
                    // ignore
                }
            } else {
                System.out.println("DEBUG " + tag + ": " + message);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Plain debug message, the variant used for most progress logging in both threads.
     */
    private void d(String tag, String message) {
        if (enableLog) {
            if (debug2 != null) {
                try {
                    debug2.invoke(logClass, tag, message);
                } catch (Exception e) {
                    // ignore
                }
            } else {
                System.out.println("DEBUG " + tag + ": " + message);
            }
        }
    }
}
