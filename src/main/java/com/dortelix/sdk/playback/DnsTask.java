/*
 * Base for timer-driven tasks that build one outgoing message per run from the local host and from
 * each service tied to this task in its current state. run() takes a fresh message from
 * createRecord, lets subclasses add records while holding the lock of dns or of each service,
 * sends the message if anything was added, then advances the state of every object that
 * contributed. notifyState and deregister keep those ties on dns and on all services in step with
 * the task. A Throwable is logged and passed to onFailure, and onComplete follows a send or a
 * failure but not an early return.
 */
package com.dortelix.sdk.playback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DnsTask
  extends DnsBaseTask
{
  /**
   * Shared default time-to-live that both shown subclasses pass to the constructor; it is not
   * final, so a change affects tasks built afterwards.
   */
  static int DEFAULT_TTL = 3600;
  private static Logger LOGGER = Logger.getLogger(DnsTask.class.getName());
  /**
   * Current step of the task, set by subclasses; run only uses objects whose tie to this task
   * matches this value.
   */
  DnsState state = null;
  final int ttl;
  
  public DnsTask(DnsService dns, int ttl)
  {
    super(dns);
    this.ttl = ttl;
  }
  
  /**
   * Each object advances under its own monitor, one at a time; a null list is ignored.
   */
  private void advanceObjectsState(List<DnsStatefulObject> stateObjects)
  {
    if (stateObjects != null) {
      for (DnsStatefulObject stateObject : stateObjects) {
        synchronized (stateObject)
        {
          stateObject.advanceState(this);
        }
      }
    }
  }
  
  protected abstract DnsMessage buildResponse(Secure service, DnsMessage message)
    throws IOException;
  
  protected abstract DnsMessage addRecords(DnsMessage message)
    throws IOException;
  
  public abstract String describe();
  
  /**
   * Unties this task from dns, under its lock, and from every service; each service is cast to
   * Secure, so a service of another type throws ClassCastException.
   */
  protected final void deregister()
  {
    synchronized (dns)
    {
      dns.removeAssociationWithTask(this);
    }
    for (Billing service : dns.getServices().values()) {
      ((Secure)service).removeAssociationWithTask(this);
    }
  }
  
  protected abstract boolean isActive();
  
  /**
   * Ties dns and every service to this task at newState in the same order as deregister, so both
   * must be kept in step when changed.
   */
  protected final void notifyState(DnsState newState)
  {
    synchronized (dns)
    {
      dns.associateWithTask(this, newState);
    }
    for (Billing service : dns.getServices().values()) {
      ((Secure)service).associateWithTask(this, newState);
    }
  }
  
  protected abstract void onFailure();
  
  protected abstract void onComplete();
  
  protected abstract DnsMessage createRecord();
  
  @Override
  public void run()
  {
    DnsMessage message = createRecord();
    try
    {
      // An inactive task cancels and returns at once, so neither onFailure nor onComplete runs.
      if (!isActive())
      {
        cancel();
        return;
      }
      List<DnsStatefulObject> stateObjects = new ArrayList<>();
      synchronized (dns)
      {
        if (dns.isAssociatedWithTask(this, this.state))
        {
          LOGGER.finer(getName() + ".run() JmDNS " + describe() + " " + dns.getName());
          stateObjects.add(dns);
          message = addRecords(message);
        }
      }
      for (Billing service : dns.getServices().values())
      {
        Secure info = (Secure)service;
        synchronized (info)
        {
          if (info.isAssociatedWithTask(this, this.state))
          {
            LOGGER.fine(getName() + ".run() JmDNS " + describe() + " " + info.getQualifiedName());
            stateObjects.add(info);
            message = buildResponse(info, message);
          }
        }
      }
      // When nothing was added, nothing is sent, but the contributors still advance and the task
      // cancels without reaching onComplete.
      if (message.isEmpty())
      {
        advanceObjectsState(stateObjects);
        cancel();
        return;
      }
      LOGGER.finer(getName() + ".run() JmDNS " + describe() + " #" + this.state);
      dns.send(message);
      // States advance only after send returns, so a failing send leaves every state unchanged and
      // goes to onFailure.
      advanceObjectsState(stateObjects);
    }
    catch (Throwable e)
    {
      LOGGER.log(Level.WARNING, getName() + ".run() exception ", e);
      onFailure();
    }
    onComplete();
  }
}
