package com.milara.equator.core.messagehandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A thread that reads a stream and hands each chunk read to an IncomingDataListener. It ends
 * when kill() is called or when the stream ends or fails, as it does when its socket is closed.
 */
public class IncomingDataHandler extends Thread {

	private static final Log LOG = LogFactory.getLog(IncomingDataHandler.class);

	/**
	 * The most bytes read at once.
	 */
	private static final int BUFFER_SIZE = 4096;

	private IncomingDataListener listener;
	private InputStream inputStream;
	private volatile boolean killed;

	/**
	 * Constructor.
	 * @param listener is handed each chunk read.
	 * @param inputStream the stream to read.
	 * @param threadName the name of this thread.
	 */
	public IncomingDataHandler(IncomingDataListener listener, InputStream inputStream, String threadName) {
		super(threadName);
		setDaemon(true);
		this.listener = listener;
		this.inputStream = inputStream;
	}

	/**
	 * Stops handing on data; the thread ends at its next read.
	 */
	public void kill() {
		killed = true;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[BUFFER_SIZE];
		try {
			int count = inputStream.read(buffer);
			while (!killed && count >= 0) {
				listener.processData(Arrays.copyOf(buffer, count));
				count = inputStream.read(buffer);
			}
		} catch (IOException ioe) {
			LOG.debug("Stopped reading. " + ioe.getMessage());
		}
	}
}
