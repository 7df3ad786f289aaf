package com.milara.equator.core.devices;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends a command to the network controller, and waits until the response to the
 * command is received before returning the result of the command.
 * 
 * 
 */
public class SynchronizedMessageSender {

    /** Logging for this class. */
    private static final Log LOG = LogFactory.getLog(SynchronizedMessageSender.class);


    /** The Constant MAX_TIMEOUT is a failsafe timeout that is used as a sanity check
     * if the timeout specified by the caller is unreasonably huge.
     */
    private static final long MAX_TIMEOUT = 20 * 1000;

    /** The Constant RESPONSE_CHECK_INTERVAL_MILLIS is the check interval used by the
     * waitUntilResponseReceived() method.  This method works by waiting on a semaphore
     * for a duration of RESPONSE_CHECK_INTERVAL_MILLIS (or upon the semaphore being notified
     * whichever comes first), and then checking whether the response has been received.
     * This guards against the case where postIncomingMessage() notifies the semaphore
     * before the waiting thread has actually started waiting, so we keep checking
     * until we see that the response has actually been received or the timeout expires.
     */
    private static final int RESPONSE_CHECK_INTERVAL_MILLIS = 100;

    /** The timeout in nano seconds.  This is the maximum duration for which we will wait
     * before concluding that the controller received the command but took too long to
     * respond.
     */
    private long timeoutNanos;


    /** This is the semaphore that ensures only one thread is writing to the output stream
     * at a time.
     */
    private final byte[] writeSemaphore = new byte[0];

    /** The semaphore on which we wait until the response to our command is ready.*/
    private final byte[] syncMessageSenderSemaphore = new byte[0];

    /** The OutputStream to the network controller over which all messages are sent. */
    private OutputStream outputStream;

    /** The command to send to the network controller. */
    private MessageWithResponse command;


    /** The response to the command.  This will be set by the postIncomingMessage() method if the
     * controller sends us a response to this command.
     */
    private Message responseData;

    /**
     * A description of the network controller that owns this SynchronizedMessageSender.
     * This is used in the logging statements so the reader can easily see exactly which
     * network controller is having an error.
     */
    private String networkControllerDescr;

    /** Suppress log messages. */
    private boolean suppressLogMsgs;

    /**
     * Instantiates a new synchronized message sender.
     *
     * @param command the command
     * @param outputStream the output stream
     * @param timeoutMillis the timeout millis
     * @param networkControllerDescr the network controller descr
     */
    public SynchronizedMessageSender(MessageWithResponse command,
            OutputStream outputStream, long timeoutMillis, String networkControllerDescr) {
        this(command, outputStream, timeoutMillis, networkControllerDescr, false);
    }

    /**
     * Instantiates a new synchronized message sender.
     *
     * @param command the command
     * @param outputStream the output stream
     * @param timeoutMillis the timeout millis
     * @param networkControllerDescr the network controller descr
     * @param suppressLogMsgs whether to suppress the error and warning log messages
     */
    public SynchronizedMessageSender(MessageWithResponse command,
        OutputStream outputStream, long timeoutMillis, String networkControllerDescr,
        boolean suppressLogMsgs) {
        this.command = command;
        this.outputStream = outputStream;
        this.networkControllerDescr = networkControllerDescr;
        // Caps the wait at 20 s. For example, 60000 ms becomes 20000 ms, which is 20,000,000,000
        // ns. A zero or negative timeout skips the wait loop entirely.
        long newTimeoutMillis = Math.min(timeoutMillis, MAX_TIMEOUT);
        timeoutNanos = TimeUnit.NANOSECONDS.convert(newTimeoutMillis, TimeUnit.MILLISECONDS);
        this.suppressLogMsgs = suppressLogMsgs;
    }


    /**
     * Send the command provided in the constructor to the network controller.
     *
     * @return the controller's response to the command, or null if no response received.
     */
    public final Message send() {

        LOG.debug("Sending --> " + command);

        Message response = null;
        // With no stream nothing is written and there is no wait. Any response already posted is
        // still processed below.
        if (outputStream != null) {

            try {
                //  We won't let more than one thread try to write
                //  their data to our stream at a time.
                synchronized (writeSemaphore) {
                    outputStream.write(command.getData());
                    outputStream.flush();
                }

                // Waiting happens only after a successful write. An IOException skips straight to
                // the response check.
                waitUntilResponseReceived();
            } catch (IOException ioe) {
                if (!suppressLogMsgs) {
                    LOG.error("Error sending data. Error - " + ioe.getClass().getName()
                        + " - " + ioe.getMessage() + ". " + networkControllerDescr);
                }
            }
        } else if (!suppressLogMsgs) {
            LOG.error("Output stream has not been set yet.  Cannot send command until it is set. "
                + networkControllerDescr);
        }

        // Checked even after a timeout, so a response posted between the end of the wait and this
        // line is still used.
        if (responseData != null) {
            LOG.debug("Received <-- " + new String(responseData.getData())
                + " - " + Arrays.toString(responseData.getData()));
            // The command turns the raw response into its result, and that result is what the
            // caller receives.
            response = command.processResponse(responseData.getData());
        } else if (!suppressLogMsgs) {
            LOG.warn("No responseData was received before timeout for command " + command  + ". "
                + networkControllerDescr);
        }

        return response;
    }


    /**
     * Wait until the response to our command is received.
     */
    private void waitUntilResponseReceived() {

        synchronized (syncMessageSenderSemaphore) {

            long waitTimeNanos = 0;
            // nanoTime() measures elapsed time independently of wall-clock changes.
            long startTime = System.nanoTime();

            try {
                // Exits on a response or on timeout. Because each wait lasts up to 100 ms, the
                // total can exceed the timeout by about one interval. For example, a 2000 ms
                // timeout ends after roughly 20 to 21 waits.
                while ((responseData == null) && (waitTimeNanos < timeoutNanos)) {

                    //  Wait at most RESPONSE_CHECK_INTERVAL_MILLIS (or until someone
                    //  notifies the semaphore), because responseData may have been set
                    //  and the semaphore notified before we actually started waiting.
                    //  In that case no further notification will come, so we keep
                    //  checking responseData periodically.
                    syncMessageSenderSemaphore.wait(RESPONSE_CHECK_INTERVAL_MILLIS);
                    waitTimeNanos = System.nanoTime() - startTime;
                }

                if (responseData == null) {
                    LOG.debug("Didn't receive a response before timeout. Timeout = "
                            + TimeUnit.MILLISECONDS.convert(timeoutNanos, TimeUnit.NANOSECONDS)
                            + ", elapsed time = "
                            + TimeUnit.MILLISECONDS.convert(waitTimeNanos, TimeUnit.NANOSECONDS));
                }
            } catch (InterruptedException ine) {
                // An interrupt ends the wait early. send() then proceeds with whatever
                // responseData currently holds, and the caller still sees the interrupt.
                LOG.debug("Wait for response got interrupted.");
                Thread.currentThread().interrupt();
            }
        }
    }


    /**
     * Post the message provided by the network controller to this
     * SynchronizedMessageSender.  It is expected that the network controller
     * listens for incoming messages, and posts each message one-by-one to
     * the pending SynchronizedMessageSender.
     *
     * @param receivedMessage the message received from the network controller
     * @return true if and only if this message is a response to our pending command
     * which this SynchronizedMessageSender sent to the network controller.
     */
    public boolean postIncomingMessage(Message receivedMessage) {

        boolean result = false;

        // Called on the handler thread. Returning true claims the message, so the controller does
        // not pass it to the asynchronous handler.
        if (command.validateResponse(receivedMessage.getData())) {
            // Assigned before taking the monitor, so a waiter woken by notifyAll() sees the value
            // when it reacquires the monitor.
            responseData = receivedMessage;
            result = true;

            //  If the original send() method is waiting for the response
            //  before returning, then tell it that the response has been received.

           synchronized (syncMessageSenderSemaphore) {
                syncMessageSenderSemaphore.notifyAll();
           }
        }

        return result;
    }


    /**
     * Checks if response has been found for the command which was sent.
     *
     * @return true, if we have found a response
     */
    public boolean isResponseFound() {
        // The controller uses this to stop offering messages once one has matched.
        return responseData != null;
    }


}
