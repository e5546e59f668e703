/*
 * Renewal task that starts at ANNOUNCED and, on each run, sends the host's answers and every tied
 * service's answers with this task's ttl. tick schedules it every 1800000 ms (30 minutes) unless
 * dns is canceling or canceled. After each run the state advances, and the task cancels once that
 * state is no longer an announced one. On failure dns.recover is called.
 */
package com.dortelix.sdk.playback;

import java.io.IOException;
import java.util.Timer;
import java.util.logging.Logger;

public class Renewer
  extends DnsTask
{
  static
  {
    // The logger is fetched here but not kept.
    Logger.getLogger(Renewer.class.getName());
  }
  
  public Renewer(DnsService dns)
  {
    super(dns, DEFAULT_TTL);
    // Set before any run so the first run finds the host and services tied at ANNOUNCED.
    this.state = DnsState.ANNOUNCED;
    notifyState(DnsState.ANNOUNCED);
  }
  
  @Override
  public final String getName()
  {
    return "Renewer(" + (dns != null ? dns.getName() : "") + ")";
  }
  
  @Override
  public String toString()
  {
    return super.toString() + " state: " + this.state;
  }
  
  public final void tick(Timer timer)
  {
    if ((!dns.isCanceling()) && (!dns.isCanceled())) {
      timer.schedule(this, 1800000L, 1800000L);
    }
  }
  
  @Override
  public boolean cancel()
  {
    deregister();
    return super.cancel();
  }
  
  @Override
  public final String describe()
  {
    return "renewing";
  }
  
  @Override
  protected final boolean isActive()
  {
    return (!dns.isCanceling()) && (!dns.isCanceled());
  }
  
  @Override
  protected final DnsMessage createRecord()
  {
    return new DnsMessage(33792);
  }
  
  @Override
  protected final DnsMessage addRecords(DnsMessage message)
    throws IOException
  {
    // Unlike Prober, it asks for the host answers with true and adds them as plain answers.
    for (DnsRecord answer : dns.getLocalHost().getAnswers(true, this.ttl)) {
      message = addAnswer(message, null, answer);
    }
    return message;
  }
  
  @Override
  protected final DnsMessage buildResponse(Secure service, DnsMessage message)
    throws IOException
  {
    for (DnsRecord answer : service.getAnswers(this.ttl, dns.getLocalHost())) {
      message = addAnswer(message, null, answer);
    }
    return message;
  }
  
  @Override
  protected final void onFailure()
  {
    dns.recover();
  }
  
  @Override
  protected final void onComplete()
  {
    // The task keeps running only while the advanced state still counts as announced.
    this.state = this.state.advance();
    if (!this.state.isAnnounced()) {
      cancel();
    }
  }
}
