package com.dortelix.sdk.playback;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs web service calls on a worker thread and waits for their result.
 */

public class WebServiceCaller
{

    protected static final Class<?> logClass = WebServiceCaller.class;

    /**
     * The worker writes this field. The caller reads it after join, so the write is visible.
     */
    Pair<SoapMessage, Scan.Status2> result = null;
    public int timeoutMs = 10000;


    /**
     * Executes the request in a background thread and waits for it. A timeout
     * is logged; if keepWorking is still set after a timeout, the request is
     * sent once more and its answer is returned.
     * 
     * @param message
     *            the message to send
     * @param methodName
     *            the web method to call
     * @param keepWorking
     *            checked after a timeout
     * @return the response together with its status
     */
    public Pair<SoapMessage, Scan.Status2> callWebMethod(
                                                  final SoapMessage message,
                                                  final String methodName,
                                                  final AtomicBoolean keepWorking)
    {
        // Lets the anonymous thread assign the result field of this instance.
        final WebServiceCaller caller = this;
        final Thread thread =
                new Thread("WebServiceCallUIWrapper | Thread")
                {
                    @Override
                    public void run()
                    {
                        caller.result =
                                Scan.invokeService(message,
                                                   methodName);

                        if (caller.result.second == Scan.Status2.TIMEOUT)
                        {
                            Logger2.getLogger(
                                      WebServiceCaller.logClass).log( LogLevel.INFO,
                                                                    "Timeout in callWebMethod: " +
                                                                       message.toString());

                            // keepWorking is read once, after the timeout has been logged.
                            if (keepWorking.get())
                            {
                                Logger2.getLogger(
                                          WebServiceCaller.logClass).log(
                                                                       "Sending Retry request (keepWorking.get()="
                                                                               +
                                                                               keepWorking
                                                                                       .get() +
                                                                               ")");

                                caller.result =
                                        Scan.invokeService(message,
                                                           methodName);
                            }
                        }
                    }
                };

        thread.start();
        try
        {
            // Waits with no time limit; the worker ends after at most two requests.
            thread.join();
        }
        catch (final InterruptedException e)
        {
        }

        // After an interrupt, this may be null or left over from an earlier call on this instance.
        return this.result;
    }

}
