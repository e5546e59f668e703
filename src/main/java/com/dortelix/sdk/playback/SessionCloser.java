/*
 * Cancels a registration task's server session on its own thread, only when the session id is
 * positive.
 */
package com.dortelix.sdk.playback;

final class SessionCloser extends Thread {
    private RendererRegistrar.RegistrationTask task;
    
    SessionCloser(final RendererRegistrar.RegistrationTask task) { super(); this.task = task; }
    
    @Override public final void run() { if (task.sessionId > 0) Scan.cancelRegistration(task.sessionId); } 
}
