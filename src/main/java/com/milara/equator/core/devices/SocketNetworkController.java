package com.milara.equator.core.devices;

import com.milara.equator.core.messagehandler.IncomingDataHandler;
import com.milara.equator.core.messagehandler.IncomingDataListener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The SocketNetworkController is the superclass for classes that implement
 * an abstract network controller communication class which operates over a socket. 
 * 
 */
public abstract class SocketNetworkController extends AbstractNetworkController
                                              implements IncomingDataListener {

    /** The constant DEFAULT_SYN_MESSAGE_RESPONSE_TIMEOUT_MILLIS is the max amount
     * of millis we will wait for a response to a synchronous message after it is sent.*/
    private static final long DEFAULT_SYN_MESSAGE_RESPONSE_TIMEOUT_MILLIS = 2000;

    /** The constant SOCKET_CONNECTION_TIMEOUT_MILLIS is the max amount of milliseconds we wait
     * for an attempted connection to the socket to succeed; otherwise, we timeout and
     * return false from the connect method.  */
    private static final int SOCKET_CONNECTION_TIMEOUT_MILLIS = 15 * 1000;

    /** Logging for this class. */
    private static final Log LOG = LogFactory.getLog(SocketNetworkController.class);

    /** The ipAdress our controller is configured to talk to. */
    private String ipAddress;

    /** The port our controller is configured to talk to. */
    private int port;

    /** The socket we use to talk to the controller. */
    private Socket socket;

    /** The handler which runs in a independent thread and handles the messages
     * that we receive from the socket. */
    private IncomingDataHandler incomingDataHandler;

    /** The MessageParser which is used by this class's IncomingDataHandler.  Each
     * subclass is responsible for providing a class which can parse the message
     * type for that subclass. */
    private MessageParser messageParser;

    /** The fair lock used to serialize connecting and sending data to the controller.
     */
    private final ReentrantLock lock = new ReentrantLock(true);


    /** The byte[] we use as our semaphore to synchronize access to the pending
     * synchronous message which is currently waiting for its response.
     */
    private final byte[] messageSynchronizationSemaphore = new byte[0];

    /**
     * Has a connection error already been logged since the last successful connection
     * to this controller?
     */
    private boolean connectionErrorLogged;

    /** The SynchronizedMessageSender which has been sent to the controller, but for
     * which no response has been received yet.
     */
    private SynchronizedMessageSender pendingSynchonizedMessage;


    /**
     * Instantiates a new basic socket network controller.
     *
     * @param controllerId The id for uniquely identifying this network controller. 
     * @param controllerInterfaceName The hardware interface name.
     *     @see AbstractNetworkController#getInterfaceName()
     * @param ipAddress The ipAdress of the remote host.
     * @param port The port to connect to on remote host.
     */
    public SocketNetworkController(String controllerId, String controllerInterfaceName, String ipAddress, int port) {
        super(controllerId, controllerInterfaceName);
        this.ipAddress = ipAddress;
        this.port = port;
        // This runs while the superclass constructor chain is still in progress, so a subclass's
        // createMessageParser() must not rely on that subclass's own fields, which are not yet
        // assigned.
        this.messageParser = createMessageParser();
    }


    /**
     * Attempt to establish connection to our controller.  This methods creates the
     * socket, and starts the handler thread.
     *
     * @return true if connection succeeded.
     */
    @Override
    public final boolean connect() {

        //  Lock out any other simultaneous connection attempts or message sends,
        //  so we will not step on any other thread.

        lock.lock();
        // The fair, reentrant lock lets one thread connect or send at a time, in arrival order. A
        // send made from inside connect() on the same thread does not deadlock.
        try {
            boolean result = false;
    
            // When offline, connect() returns false without touching the socket or the handler
            // thread.
            if (isOnline()) {
                // Subclass cleanup runs first, so state left by an earlier connection is undone
                // before preConnectInit() prepares a new one.
                cleanupConnectInit();
                preConnectInit();
                result = doConnect();
                if (result) {
                    // postConnectInit() runs only after the socket is open, the handler thread is
                    // running and ping() succeeded.
                    postConnectInit();
                }
            }
            return result;
        } finally {
            lock.unlock();
        }
    }


    /**
     * Do the connect processing. This should never be called by concrete sub-classes,
     * instead they should call the connect() method.
     *
     * @return true, if successful
     */
    private boolean doConnect() {
        boolean result = false;
        LOG.debug("Connecting to controller. " + getControllerInfo());
        // The old socket is closed and the handler thread stopped here. The socket field is
        // replaced just below.
        closeSocket();
        doDisconnect();  // just to be sure any old instances of the handler thread are
                         //  cleaned up properly.

        try {
            socket = new Socket();
            // Blocks for at most 15 s. A refused or timed-out connect throws IOException and ends
            // in the catch with result false.
            socket.connect(new InetSocketAddress(ipAddress, port), SOCKET_CONNECTION_TIMEOUT_MILLIS);

            //  All messages received by the socket are handled by a dedicated thread,
            //  so we create that here, and start it.
            incomingDataHandler = new IncomingDataHandler(
                    this, socket.getInputStream(),
                    "SocketNetworkController - " + getControllerInfo());
            // The handler must be reading before ping() runs, because the ping response only
            // arrives through processData().
            incomingDataHandler.start();

            if (ping()) {
                LOG.debug("Successfully connected to controller. " + getControllerInfo());
                // Resetting the flag means the next failure after this success is logged at error
                // level again.
                connectionErrorLogged = false;
                result = true;
            } else {
                // After a failed ping the socket is closed, so later sends fail with IOException
                // until a new connect().
                closeSocket();
                if (!connectionErrorLogged) {
                    LOG.error("Error, initial ping() failed. "
                        + "Connected to the socket network controller @ address:port " + ipAddress
                        + ":" + port + ", but the initial ping failed, so the connect() failed.");
                    connectionErrorLogged = true;
                } 
            }
        } catch (IOException ioe) {
            // Only the first failure in a run of consecutive failures is logged as an error. Later
            // ones go to debug until a connect succeeds.
            if (!connectionErrorLogged) {
                connectionErrorLogged = true;
                LOG.error("Error connecting to the socket network controller @ address:port "
                    + ipAddress + ":" + port + ". " + getErrorLogMsg(ioe));
            } else {
                LOG.debug("Received consecutive error connecting, so the error log is being "
                    + "suppressed. Socket network controller address:port = " + ipAddress
                    + ":" + port + ". " + getErrorLogMsg(ioe));
            }
        }
        return result;
    }

    /**
     * Closes the socket to our network controller, and stops the handler
     * thread.
     */
    @Override
    public final void disconnect() {

        // Closing the socket first makes any read blocked on its input stream fail, instead of
        // hanging.
        closeSocket();
        cleanupConnectInit();
        doDisconnect();
    }


    /**
     * Do disconnect.  This should never be called by concrete sub-classes,
     * instead they should call the disconnect() method.  Unlike the disconnect()
     * method, this will not attempt to cleanup the sub-class by calling the
     * cleanupConnectInit() method.
     */
    private void doDisconnect() {
        // The null check makes repeated disconnects harmless.
        if (incomingDataHandler != null) {
            incomingDataHandler.kill();
            incomingDataHandler = null;
        }
    }

    /**
     * Close the socket.
     */
    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
                LOG.debug("Disconnecting controller. " + getControllerInfo());
            } catch (IOException ioe) {
                LOG.debug("Error disconnecting controller. " + getControllerInfo() 
                        + ". " + getErrorLogMsg(ioe));
            } finally {
                // The field is cleared even when close() fails, so later sends get the IOException
                // from getOutputStream() rather than a closed socket.
                socket = null;
            }
        }
    }


    /**
     * Process data. This is the method which is called when the handler thread receives
     * data from the network controller.  Since a message could be either a response to
     * a synchronous message or an asynchronous message, this method is responsible
     * for deciding what type it is, and then calling the correct processing method.
     *
     * @param data The raw byte[] of data received.
     */
    @Override
    public final void processData(byte[] data) {

        // First use the message parser to create complete messages from the data.
        Message[] messages = messageParser.processData(data);

        // Then each message can be processed independently, and see whether it is
        // a synchronous message response or not.
        if (messages != null) {
            // Called on the handler thread. Each message is first offered to the pending
            // synchronous sender. Only messages it does not claim reach the subclass.
            for (Message message : messages) {
                boolean messageProcessed = proccessMessageIfResponse(message);

                if (!messageProcessed) {
                    // If we get here, it means that this message was not a response to a
                    // synchronous message that was sent. Therefore, it must be asynchronous.
                    // So we call the handleIncomingAsynchronousMessage method to let the
                    // sub-class know about it.
                    handleIncomingAsynchronousMessage(message);
                }
            }
        }
    }

    /**
     * Process the message if it is a response to a synchronized message.  If the message
     * is not a response, then do nothing.
     *
     * @param message the message to be processed
     * @return true, if is a response message.
     */
    private boolean proccessMessageIfResponse(Message message) {
        boolean messageProcessed = false;

        // Guarded by the same monitor used to register and clear the sender, so the handler thread
        // sees either null or a fully built sender.
        synchronized (messageSynchronizationSemaphore) {
            // Once a response has matched, further messages are treated as asynchronous, even if
            // they would also validate.
            if ((pendingSynchonizedMessage != null) &&
                    (!pendingSynchonizedMessage.isResponseFound())) {
                messageProcessed = pendingSynchonizedMessage.postIncomingMessage(message);
            }
        }
        return messageProcessed;
    }



    /**
     * Handle an asynchronous message, specifically an asynchronous state change.
     * The implementation of handling the message is specific to the network controller,
     * so we let the subclass handle the message.
     *
     * @param message the message containing the potentially multiple state changes
     */
    protected abstract void handleIncomingAsynchronousMessage(Message message);


    /**
     * Do any initialization required before an attempt is done by this class to connect
     * to the network controller.  Default implementation does nothing.
     */
    protected void preConnectInit() {
        //  Default does nothing, subclasses have to override if they need to do something.
    }

    /**
     * Do any initialization required after a connection is established with the
     * remote host and the initial ping succeeded.
     */
    protected abstract void postConnectInit();

    /**
     * Do any cleanup compared to the connect processing. This is similar
     * to the disconnect() in terms of being a counterpart, except
     * that disconnect() will already close the socket, and stop the
     * handler thread.  If there was any additional cleanup to be done
     * that is specific to each subclass, that will be done here. 
     */
    protected abstract void cleanupConnectInit();


    /**
     * Returns the output stream which is used to send data to the
     * controller.
     *
     * @return the OutputStream
     * @throws IOException if the socket has not been created / connected
     */
    private OutputStream getOutputStream() throws IOException {
        // A null socket means never connected, disconnected, or a failed ping. Callers turn this
        // exception into false or null.
        // Read once, as disconnect() may clear the field on another thread.
        Socket currentSocket = socket;
        if (currentSocket == null) {
            throw new IOException(
                "This network controller's socket has not been connected (established)."
                + "  Cannot get OutputStream.");
        }
        return currentSocket.getOutputStream();
    }


    @Override
    public final boolean sendAsynchronousMessage(Message message) {
        // Holding the lock means this write cannot interleave with a synchronous exchange. It may
        // wait until that exchange finishes or times out.
        boolean result = true;

        lock.lock();
        try {
            getOutputStream().write(message.getData());
            getOutputStream().flush();
        } catch (IOException ioe) {
            LOG.error("Error sending aysnchronous data. " + getErrorLogMsg(ioe));
            result = false;
        } finally {
            lock.unlock();
        }
        return result;
    }


    @Override
    public final Message sendSynchronousMessage(MessageWithResponse command) {
        // Default wait is 2000 ms.
        return sendSynchronousMessage(command, DEFAULT_SYN_MESSAGE_RESPONSE_TIMEOUT_MILLIS);
    }

    @Override
    public final Message sendSynchronousMessage(MessageWithResponse command, long timeoutMillis) {
        return sendSynchronousMessage(command, timeoutMillis, false);
    }

    @Override
    public final Message sendPingMessage(MessageWithResponse command) {
        return sendPingMessage(command, DEFAULT_SYN_MESSAGE_RESPONSE_TIMEOUT_MILLIS);
    }


    @Override
    public final Message sendPingMessage(MessageWithResponse command, long timeoutMillis) {
        // Pings use the same path but suppress error and warning logs, since a failing ping is
        // reported by connect().
        return sendSynchronousMessage(command, timeoutMillis, true);
    }


    /**
     * Send synchronous message.
     *
     * @param command the command
     * @param timeoutMillis the timeout millis
     * @param suppressLogMsgs the suppress log msgs
     * @return the message
     */
    private Message sendSynchronousMessage(MessageWithResponse command,
                                           long timeoutMillis, boolean suppressLogMsgs) {

        //  Lock out other messages from being sent out until we have received
        //  our response, so that we are sure we correctly process our response.
        lock.lock();
        
        // The lock is held across both the write and the wait for the response, so only one
        // request/response exchange is in flight at a time.
        Message response = null;
        try {
            //  We only allow one pending synchronous command at a time.  The pending
            //  SynchronizedMessageSender is registered before sending, so that even if the
            //  response is processed by the proccessMessageIfResponse() method on the
            //  handler thread before the send() method starts waiting, the response will
            //  already be available on the sender once send() starts waiting.
    
            try {
                synchronized (messageSynchronizationSemaphore) {
                    // getOutputStream() is evaluated before the assignment. If it throws, the
                    // field keeps its previous value, which is null after any completed send.
                    pendingSynchonizedMessage = new SynchronizedMessageSender(
                        command, getOutputStream(), timeoutMillis, toString(), suppressLogMsgs);
                }
        
                // send() is called outside the monitor so the handler thread can enter it to post
                // the response.
                response = pendingSynchonizedMessage.send();
                synchronized (messageSynchronizationSemaphore) {
                    // Clearing the sender means a response arriving after the timeout is passed to
                    // handleIncomingAsynchronousMessage().
                    pendingSynchonizedMessage = null;
                }
                if (response == null) {
                    LOG.debug("We didn't received the response before the timeout. " + this);
                }
            } catch (IOException ioe) {
                if (!suppressLogMsgs) {
                    LOG.error("Error sending synchronous data. " + getErrorLogMsg(ioe));
                }
            }
    
            // Null means a timeout, no connected socket, or an I/O error.
            return response;
        } finally {
            lock.unlock();
        }
    }


    /**
     * Gets the error log msg.
     *
     * @param exp
     * @return error message suitable for logging
     */
    private String getErrorLogMsg(Exception exp) {
        return "Error - " + exp.getClass().getName() + ": " + exp.getMessage();
    }


    /**
     * Gets the controller info.
     *
     * @return the controller info
     */
    private String getControllerInfo() {
        return "Interface name = " + getInterfaceName() + ", id = " + getId();
    }

    /**
     * Instantiate and return the MessageParser required to parse the messages
     * received from the connected Controller Network.  Subclasses will override
     * this method to return the MessageParser type parse for them.
     *
     * @return a MessageParser
     */
    protected abstract MessageParser createMessageParser();


    /**
     * Return a String representation of this network controller.
     *
     * @return the string
     */
    @Override
    public String toString() {
        // The fixed text appended below is exactly 44 characters. The buffer grows as needed for
        // the id, address, port and interface.
        final int initialSize = 44;
        StringBuffer buf = new StringBuffer(initialSize);
        buf.append("Controller: id = ");
        buf.append(getId());
        buf.append(", address = ");
        buf.append(ipAddress);
        buf.append(':');
        buf.append(port);
        buf.append(", interface = ");
        buf.append(getInterfaceName());
        return buf.toString();
    }

    /**
     * The Class will merely expose the {@link AbstractNetworkController#isOnline()}.
     * Subclasses are not allowed to have a custom implementation of the isOnline()
     * method.
     *
     * {@inheritDoc}
     */
    @Override
    public final boolean isOnline() {
        return super.isOnline();
    }

    /**
     * The Class will merely expose the {@link AbstractNetworkController#getConnectionState()}.
     * Subclasses are not allowed to override it.
     *
     * {@inheritDoc}
     */
    @Override
    public final ConnectionStateValue getConnectionState() {
        return super.getConnectionState();
    }

    /**
     * The is not allowed to be overriden since the class does not determine the
     * commfails or the connection state.
     *
     * {@inheritDoc}
     */
    @Override
    public final void setCommFailAlarm(boolean isSet) {
        super.setCommFailAlarm(isSet);
    }

    /**
     * The is not allowed to be overriden since the class does not determine the
     * commfails or the connection state.
     *
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public final void communicationActivityOccurred() {
	    // Not required
	}
}
