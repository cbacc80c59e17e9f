/*
 * Manages tag reader connections keyed by address and relays their messages to one LlrpListener.
 * openReader creates or reuses a ReaderConnection in sessions and starts a ConnectTask on the
 * thread pool. That task connects, then idles until closeReader cancels it, and its result or
 * cancellation is reported as a state change. Readers post messages with what 157 to
 * sharedHandler, whose arg1 picks the listener callback; tag batches are first filtered by each
 * antenna's enabled flag and RSSI threshold. An address containing "test" skips all of this and
 * drives a Timer that plays a scripted configuration sequence, then fake tag batches.
 */
package app.weldalia;

import app.bluetooth.DeviceList;
import app.device.config.AppLog;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LlrpManager {

    /**
     * Both lists are looked up by reader address: sessions holds ReaderConnection objects and
     * connectTasks the running ConnectTask per reader. A task being present is what openReader
     * treats as already connected.
     */
    DeviceList sessions, connectTasks;

    /**
     * Every sharedHandler case checks this for null, but the test-mode timer and stopTimer call it
     * directly, so test mode needs a listener set.
     */
    public LlrpListener listener;

    /**
     * Used only by the test-mode timer and sendConnectedMessage; openReader sets it for "test"
     * addresses. ConnectTask keeps its own field of the same name.
     */
    String readerAddress = "";


    // timer vars
    boolean testMode = false, active = false;
    /**
     * Timer ticks run on the Timer's own thread, so they post their work here to run on the thread
     * whose Looper this handler bound to at construction.
     */
    final Handler mainHandler = new Handler();
    /**
     * Replaced on every startTimer and set to null by stopTimer.
     */
    Timer timer;
    TimerTask timerTask;


    /**
     * Must be constructed on a thread with a Looper, because the no-argument Handler constructor
     * used for mainHandler and sharedHandler binds to the current thread's Looper.
     */
    public LlrpManager(LlrpListener listener) {
        try {
            this.listener = listener;
        } catch (ClassCastException e) {
            throw new ClassCastException(listener.toString() + " must implement MessageLLRP");
        }

        sessions = new DeviceList<ReaderConnection>();
        connectTasks = new DeviceList<ConnectTask>();

        // shared handler for messages from readers
        if (sharedHandler == null) {
            // Messages whose what is not 157 are ignored; arg1 picks the callback, and each
            // callback is reposted to the main Looper so listeners run on the UI thread even if
            // this handler lives elsewhere.
            sharedHandler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    if (message.what == 157)
                        switch (message.arg1) {
                            case 15:
                                if (LlrpManager.this.listener != null) {
                                    DeviceEvent ev = (DeviceEvent) message.obj;
                                    Handler h = new Handler(Looper.getMainLooper());
                                    h.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            LlrpManager.this.listener.onRoSpecEvent(ev);
                                        }
                                    });
                                }
                                break;

                            // Filtering runs on this handler's thread before the hop to the main
                            // thread, and it removes entries from the message's own list.
                            case 11: {
                                // filter reports
                                ArrayList arr = filterReports((ArrayList)message.obj);
                                if (LlrpManager.this.listener != null) {
                                    // notify on main thread
                                    ArrayList finalArr = arr;
                                    Handler h = new Handler(Looper.getMainLooper());
                                    h.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            LlrpManager.this.listener.onTagReports(finalArr);
                                        }
                                    });
                                }
                                break;
                            }

                            case 14:
                                if (LlrpManager.this.listener != null) {
                                    ReaderFault ev = (ReaderFault) message.obj;
                                    Handler h = new Handler(Looper.getMainLooper());
                                    h.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            LlrpManager.this.listener.onAccessReport(ev);
                                        }
                                    });
                                }
                                break;

                            case 12:
                                if (LlrpManager.this.listener != null) {
                                    BleManager ev = (BleManager) message.obj;
                                    int aid = message.arg1;
                                    Handler h = new Handler(Looper.getMainLooper());
                                    h.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            LlrpManager.this.listener.onReaderEvent(ev.address, aid, ev.message);
                                        }
                                    });
                                }
                                break;

                            // Any other arg1 is passed to onStateChanged as the state; for
                            // example, 3 from sendConnectedMessage becomes onStateChanged(address,
                            // 3, "Connected").
                            default:
                                if (LlrpManager.this.listener != null) {
                                    BleManager ev = (BleManager) message.obj;
                                    int aid = message.arg1;
                                    Handler h = new Handler(Looper.getMainLooper());
                                    h.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            LlrpManager.this.listener.onStateChanged(ev.address, aid, ev.message);
                                        }
                                    });
                                }
                                break;
                        }
                }
            };
        }
    }
    /**
     * Although declared after the constructor, this initializer runs before the constructor body,
     * so the null check there always sees null and creates the handler.
     */
    public Handler sharedHandler = null;

    /**
     * Removes reports in place, walking backwards so removals do not shift entries still to be
     * visited. Reports from unknown readers or antenna 0 or above 32 pass unchanged. Example: with the
     * default threshold -100, rssi -101 is dropped and -100 kept. Returns a shallow copy.
     */
    private ArrayList filterReports(ArrayList arr) {
        // filter reports
        for (int i = arr.size()-1; i > -1; i--) {
            // Every element must be a TagData; its address selects the reader whose per-antenna
            // settings apply.
            TagData td = (TagData) arr.get(i);
            ReaderConnection conn = (ReaderConnection) sessions.get(td.address);
            if (conn != null &&
                    td.antenna > 0 && td.antenna <= 32) { // antenna ID (1-based)
                ReaderInfo dev = conn.info;
                // Antenna numbers are 1-based, so antenna 3 reads slot 2 of antennaEnabled and
                // thresholds.
                if (!dev.antennaEnabled[td.antenna - 1])
                    arr.remove(td);
                else if (dev.thresholds [td.antenna - 1]  > td.rssi)
                    arr.remove(td);
            }
        }
        return (ArrayList) arr.clone();
    }

    /**
     * Runs on the ConnectTask worker thread; returns -1 when no session exists for the address,
     * otherwise the code from ReaderConnection.connect.
     */
    private int runLlrp (String carAddress) {
        int rc = -1;
        AppLog.LOG.printf ( "LLRPhelper:run_llrp [%s]\n", carAddress );
        ReaderConnection conn = (ReaderConnection) sessions.get(carAddress);
        if (conn != null)
            rc = conn.connect();
        AppLog.LOG.printf ( "LLRPhelper:run_llrp. Result: %d\n", rc );

        return rc;
    }

    /**
     * arg1 3 falls into the default case of sharedHandler, so the listener receives
     * onStateChanged(readerAddress, 3, "Connected").
     */
    private void sendConnectedMessage () {
        Message msgSearch = Message.obtain(sharedHandler, 157);
        BleManager bme = new BleManager(readerAddress, "Connected");
        msgSearch.arg1 = 3;
        msgSearch.arg2 = 0;
        msgSearch.obj = bme;
        sharedHandler.sendMessage(msgSearch);
    }

    /**
     * One per open reader, stored in connectTasks. The task's lifetime is the connection:
     * doInBackground connects and then waits until cancelled, so the way the task ends is how a
     * close or a failure gets reported.
     */
    private class ConnectTask extends AsyncTask<Object, Void, Integer> {

        public String readerAddress;

        ConnectTask(String address) {
            super();
            this.readerAddress = address;
        }
        @Override
        protected void onPreExecute() { super.onPreExecute(); }

        @Override
        protected Integer doInBackground(Object[] objects) {
            // openReader passes a String[] holding the address, so element 0 is the reader
            // address.
            String [] addresses = (String[])objects;
            return connectInBackground(addresses);
        }

        @Override
        protected void onProgressUpdate(Void... params) {
            onProgress(params);
        }

        @Override
        protected void onPostExecute(Integer res) {
            handleResult(res);
        }

        /**
         * Once cancel has been requested, AsyncTask calls this instead of onPostExecute, so a
         * normal close is reported here as state 0 and the background return value is discarded.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            AppLog.LOG.printf ( "LLRPhelper:onCancelled: %s\n", readerAddress);
            if (listener != null)
                listener.onStateChanged(readerAddress, 0, "Connection Closed");

        }

        protected Integer connectInBackground(String ... params) {
            int result = -1;
            try {
                result = runLlrp(params[0]);
                // A nonzero code means connect failed; the connection is torn down and, unless the
                // task was cancelled, the code reaches handleResult.
                if (result != 0) {
                    ReaderConnection conn = (ReaderConnection) sessions.get(params[0]);
                    if (conn != null)
                        conn.disconnect();
                    return result;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // keep the connection until the task is cancelled
            do {
                try {
                    Thread.sleep(10);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            while (!isCancelled());

            // Disconnects on this worker thread after cancellation; closeReader removes the
            // session entry itself.
            ReaderConnection conn = (ReaderConnection) sessions.get(params[0]);
            if (conn != null)
                conn.disconnect();

            return 0;
        }

        protected void onProgress(Void... values) {

        }
        /**
         * res 0 reports state 0 "Connection Closed"; res 1 removes the task without a callback.
         * Any other code, e.g. -1 for an address with no session, reports state 1 "Connection
         * failed". Removing the task lets openReader be called again for that address.
         */
        protected void handleResult(Integer res) {
            super.onPostExecute(res);
            if (listener != null) {
                if (res == 0)
                    listener.onStateChanged(readerAddress, 0, "Connection Closed");
                else {
                    if (res != 1)
                        listener.onStateChanged(readerAddress, 1, "Connection failed");
                    connectTasks.removeByAddress(readerAddress);
                }
            }
        }

        @Override
        public String toString() {
            return readerAddress;
        }
    }

    /**
     * Returns 0 when a running task was cancelled and both its task and session entries were
     * removed. Otherwise it returns 1, for an unknown reader or one without a task. In test mode
     * it returns 0 and stops the timer only if the address matches.
     */
    public int closeReader(String carAddress) {
        AppLog.LOG.printf("LLRPhelper:disconnect:%s\n", carAddress);
        int rc = 1;

        if (testMode) {
            if (readerAddress.equals(carAddress)) stopTimer();
            return 0;
        }

        ReaderConnection conn = (ReaderConnection) sessions.get(carAddress);
        if (conn != null) {
            ConnectTask task = (ConnectTask) connectTasks.get(carAddress);
            AppLog.LOG.printf ( "LLRPhelper:CloseLLRP:%s\n", carAddress);

            if (task != null) {
                task.cancel(false);
                // Blocks the caller 100 ms, enough for the worker loop, which checks every 10 ms,
                // to see the flag and disconnect before the entries are dropped.
                try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
                connectTasks.remove(task);
                sessions.remove(conn);
                rc = 0;
            }
        }
        return rc;
    }

    /**
     * Returns 0 once a connection task or test mode has started, and 2 if a task already exists
     * for the address. An existing ReaderConnection is reused and the passed info is then ignored,
     * so antenna and threshold settings survive a reopen.
     */
    public int openReader(ReaderInfo info) {
        AppLog.LOG.printf("LLRPhelper:OpenLLRP:%s\n", info.address);
        // Any address containing "test" starts the simulated reader; with delay 3 the first tick
        // comes after 300 ms.
        if (info.address.contains("test")) {
            readerAddress = info.address;
            testMode = true;
            startTimer(3);
            return 0;
        }

        ConnectTask task = (ConnectTask) connectTasks.get(info.address);
        if (task != null) {
            AppLog.LOG.printf("LLRPhelper:OpenLLRP:%s ERROR_READER_ALREADY_CONNECTED\n", info.address);
            return 2;
        }
        ReaderConnection conn = (ReaderConnection) sessions.get(info.address);
        if (conn == null) {
            conn = new ReaderConnection(sharedHandler, info);
            sessions.add (conn);
        }
        task = new ConnectTask(info.address);
        connectTasks.add (task);
        AppLog.LOG.printf("LLRPhelper:OpenLLRP:%s. executeOnExecutor()\n", info.address);
        // The shared thread pool lets several readers hold their long-lived tasks at the same time
        // instead of queueing behind one another on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{info.address});
        return 0;
    }

    /**
     * Returns 1 for an unknown reader, otherwise the connection's code (3 for an antenna outside 1
     * to 32).
     */
    public int enableAntenna(String carAddress, int numAnt, boolean state) {
        AppLog.LOG.printf ( "LLRPhelper:enableAntenna: Address:%s numAnt:%d enable:%B\n", carAddress, numAnt, state );
        int rc = 1;

        ReaderConnection conn = (ReaderConnection) sessions.get(carAddress);
        if (conn != null)
            rc = conn.enableAntenna(numAnt, state);

        return rc;
    }

    /**
     * Reports false on every call and only logs.
     */
    public boolean isSearching() {
        boolean state = false;

        AppLog.LOG.printf ( "LLRPhelper:isSearchingReader: %B\n", state );

        return state;
    }

    /**
     * Returns 3 for an unknown reader, otherwise the code from setParams; the connection stores
     * its own copy of params.
     */
    public int setReaderParams(String carAddress, ReaderParams params) {
        int rc = 3;

        AppLog.LOG.printf ( "LLRPhelper:setLLRPReaderParams: Address:%s\n", carAddress );

        ReaderConnection conn = (ReaderConnection) sessions.get(carAddress);
        if (conn != null)
            rc = conn.setParams(params);

        return rc;
    }

    public void stopSearch() {
        AppLog.LOG.print ( "LLRPhelper:stopSearchReader\n");
    }

    /**
     * Walks backwards because closeReader removes entries from sessions; a ReaderConnection's
     * toString is its address.
     */
    public void closeAll() {
        AppLog.LOG.print("LLRPhelper:deinit\n");
        for (int i=sessions.size()-1; i>=0; i--) {
            ReaderConnection conn = (ReaderConnection) sessions.get(i);
            closeReader(conn.toString());
        }
        stopSearch();
    }

    /**
     * Returns 1 for an unknown reader, 3 for an antenna outside 1 to 32, and 0 once stored;
     * filterReports applies the value from the next batch on.
     */
    public int setThresholdRssi(String carAddress, int numAnt, int valueRSSI) {
        int rc = 1;
        AppLog.LOG.printf ( "LLRPhelper:ThresholdRSSI: Address:%s numAnt:%d ValueRSSI:%d\n", carAddress, numAnt, valueRSSI );


        ReaderConnection conn = (ReaderConnection) sessions.get(carAddress);
        if (conn != null)
            rc = conn.setThresholdRssi(numAnt, valueRSSI);

        return rc;
    }

    /**
     * delay is in tenths of a second before the first tick (delay*100 ms), after which ticks
     * repeat every 3000 ms. Any previous timer is cancelled, and configuring is set so the first
     * tick replays the setup sequence.
     */
    public void startTimer (int delay) {
        AppLog.LOG.printf("LLRPhelper:doTimerTask_check.delay: %d\n", delay);

        configuring = true;
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        //initialize the TimerTask's job
        timerTask = new TimerTask() {
            public void run() {
                mainHandler.post(new Runnable() {
                    public void run() {
                        // First tick: state 3 goes out twice, once directly and once as
                        // "Connected" through sharedHandler. State 5 steps follow at 100, 700,
                        // 1200 and 1900 ms, then state 6 at 2500 ms, which clears configuring.
                        if (configuring) {
                            listener.onStateChanged(readerAddress, 3, "");
                            sendConnectedMessage();
                            // Created on mainHandler's thread, so these delayed posts run on that
                            // same Looper.
                            new Handler().postDelayed( new Runnable() {
                                @Override
                                public void run() {
                                    listener.onStateChanged(readerAddress, 5, "BUILDING ROSPEC");
                                }
                            }, 100 );

                            new Handler().postDelayed( new Runnable() {
                                @Override
                                public void run() {
                                    listener.onStateChanged(readerAddress, 5, "ADD_ROSPEC");
                                }
                            }, 700 );
                            new Handler().postDelayed( new Runnable() {
                                @Override
                                public void run() {
                                    listener.onStateChanged(readerAddress, 5, "ENABLE_ROSPEC");
                                }
                            }, 1200 );
                            new Handler().postDelayed( new Runnable() {
                                @Override
                                public void run() {
                                    listener.onStateChanged(readerAddress, 5, "START_ROSPEC");
                                }
                            }, 1900 );

                            new Handler().postDelayed( new Runnable() {
                                @Override
                                public void run() {
                                    AppLog.LOG.print("LLRPhelper:doTimerTask_check.STATE_CONFIGURED\n");
                                    listener.onStateChanged(readerAddress, 6, "");
                                    configuring = false;
                                }
                            }, 2500 );
                        }
                        // configuring is still true right after the block above, since it clears
                        // only 2500 ms later, so the first tick sends no tags; with delay 3 the
                        // first batch arrives at 3300 ms.
                        if (!configuring) {
                            // Four fake tags on antennas 1 to 4 with RSSI -1 to -4, sent straight
                            // to the listener without passing through filterReports.
                            ArrayList arr = new ArrayList();
                            TagData td = new TagData(readerAddress, "111", "", 1, -1);
                            arr.add(td);
                            td = new TagData(readerAddress, "222", "", 2, -2);
                            arr.add(td);
                            td = new TagData(readerAddress, "333", "", 3, -3);
                            arr.add(td);
                            td = new TagData(readerAddress, "444", "", 4, -4);
                            arr.add(td);
                            listener.onTagReports(arr);
                        }

                    }
                });
            }
        };

        try {
            // A negative delay makes schedule throw; the exception is swallowed and no ticks run.
            timer.schedule(timerTask, delay*100, 3000);
        } catch(Exception e) {}
    }

    /**
     * True while the simulated setup sequence is running; read and cleared on mainHandler's
     * thread.
     */
    boolean configuring = true;
    /**
     * Reports state 0 and resets configuring so a later startTimer replays setup; delayed state
     * posts already queued on a Handler are not removed here.
     */
    public void stopTimer () {
        listener.onStateChanged(readerAddress, 0, "");
        configuring = true;
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

}
