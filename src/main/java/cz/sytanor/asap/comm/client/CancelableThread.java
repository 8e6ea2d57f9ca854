/*
 * A daemon worker loop that calls _run over and over. _run returns the absolute time in ms when it
 * wants to run again, and the thread waits on a shared monitor until then, for no longer than
 * maxWait. If _run throws, the exception is logged and the thread pauses for errWait. cancel stops
 * the loop and go wakes it early; both notify the same monitor.
 */
package cz.sytanor.asap.comm.client;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CancelableThread extends Thread {
	private static final Logger LOG = Logger.getLogger(CancelableThread.class.getName());

	private final AtomicBoolean sleeping = new AtomicBoolean();
	private volatile boolean cancel;
	private final Object sync = new Object();
	private long maxWait;
	private long errWait;

	public CancelableThread() {
		super();
		this.setName(getClass().getSimpleName());
		this.setDaemon(true);
		// The defaults are a five-minute wait cap and a ten-second pause after an error; the
		// two-argument constructor overrides both after this runs.
		this.maxWait = TextUtils.getInterval("5 min");
		this.errWait = TextUtils.getInterval("10 sec");
	}

	public CancelableThread(long maxWait, long errWait) {
		this();
		this.maxWait = maxWait;
		this.errWait = errWait;
	}

	public void setMaxWait(long maxWait) {
		this.maxWait = maxWait;
	}

	public long getMaxWait() {
		return maxWait;
	}

	public void setErrWait(long errWait) {
		this.errWait = errWait;
	}
	
	public long getErrWait() {
		return errWait;
	}

	public void cancel() {
		// The flag is set before notifying. The cancel check inside the synchronized block in run
		// keeps a cancel that arrives just before wait from being missed.
		this.cancel = true;
		synchronized (sync) {
			sync.notifyAll();
		}
	}
	
	public long getDefaultWaitTo() {
		return System.currentTimeMillis() + maxWait;
	}
	
	@Override
	public final void run() {
		while (!cancel) {
			// beh
			try {
				long waitTo = _run();
				// For example, if _run returns now+3000, the thread waits up to 3 s. A time
				// already past skips the wait, and _run is called again at once.
				long wait = waitTo - System.currentTimeMillis();
				if (!cancel && wait > 0) {
					sleeping.set(true);
					synchronized (sync) {
						if (!cancel) {
							sync.wait(Math.min(wait, maxWait));
						}
					}
				}
			} catch (InterruptedException e) {
			}
			catch (Exception ex) {
				LOG.log(Level.WARNING, "Exception in run", ex);
				try {
					sleeping.set(true);
					synchronized (sync) {
						if (!cancel) {
							sync.wait(errWait);
						}
					}
				} catch (InterruptedException e) {
				}
			}
			sleeping.set(false);
		}
	}

	/**
	 * Wakes a waiting loop so _run runs before its requested time; it has no effect if the thread
	 * is not waiting.
	 */
	public void go() {
		synchronized (sync) {
			sync.notifyAll();
		}
	}

	public abstract long _run() throws Exception;
}
