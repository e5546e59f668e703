package com.dortelix.sdk.playback;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the service's renderer commands one after another on one thread, each until it is done, and,
 * while a device is selected and a client wants updates, polls the renderer's status about once a
 * second.
 */
public final class Vol {
	private static final long POLL_PERIOD_MS = 1000;
	/** A command or status round with no answer by then is given up. */
	private static final long POLL_TIMEOUT_MS = 15000;

	private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	private final Thread worker;
	private final Timer timer = new Timer("Playback Controller - status", true);
	private volatile boolean idle = true;
	private volatile boolean polling = false;
	private Data poll = null;
	private long pollStarted;

	public Vol() {
		worker = new Thread("Playback Controller") {
			@Override
			public void run() {
				try {
					while (true) {
						Runnable command = queue.take();
						try {
							command.run();
						} catch (RuntimeException e) {
							Logger2.getLogger(Vol.class).warn("Command failed", e);
						}
					}
				} catch (InterruptedException e) {
					// shut down
				}
			}
		};
		worker.setDaemon(true);
		worker.start();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				pollStatus();
			}
		}, POLL_PERIOD_MS, POLL_PERIOD_MS);
	}

	public void execute(final AbstractTask task, final String threadName) {
		queue.add(new Runnable() {
			@Override
			public void run() {
				worker.setName(threadName);
				if (!task.aborted) {
					task.run();
					awaitDone(task);
				}
			}
		});
	}

	/**
	 * The renderer's answers come back on other threads; the next command (or status round) waits
	 * until this one is done, so that none sees the renderer halfway through another.
	 */
	private void awaitDone(AbstractTask task) {
		long end = System.currentTimeMillis() + POLL_TIMEOUT_MS;
		while (!task.isDone() && !idle && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** While idle (no device selected) pending commands are dropped and the status isn't polled. */
	public void setIdle(boolean idle) {
		this.idle = idle;
		if (idle) {
			queue.clear();
		}
	}

	public void setPolling(boolean polling) {
		this.polling = polling;
	}

	private synchronized void pollStatus() {
		long now = System.currentTimeMillis();
		if (!idle && polling && Boolean.FALSE.equals(PlaybackManager.getDeviceSelected())
				&& (poll == null || poll.isDone() || now - pollStarted > POLL_TIMEOUT_MS)) {
			poll = new Data();
			pollStarted = now;
			execute(poll, "Playback Controller - status");
		}
	}

	public void shutdown() {
		timer.cancel();
		worker.interrupt();
	}
}
