/*
 * Probing task: each run asks ANY-type questions for the host name and for each tied service and
 * adds authoritative answers with this task's ttl. The constructor starts at PROBING_1 and
 * registers it. tick picks fast or slow scheduling from how often probes occur. After each run
 * onComplete advances the state, and once it is no longer a probing state the task cancels and dns
 * starts announcing.
 */
package com.dortelix.sdk.playback;

import java.io.IOException;
import java.util.Timer;
import java.util.logging.Logger;

public class Prober
  extends DnsTask
{
  static
  {
    // The logger is fetched here but not kept.
    Logger.getLogger(Prober.class.getName());
  }
  
  public Prober(DnsService dns)
  {
    super(dns, DEFAULT_TTL);
    // The state and the ties are set before any run, so the first run finds the host and services
    // tied at PROBING_1.
    this.state = DnsState.PROBING_1;
    notifyState(DnsState.PROBING_1);
  }
  
  @Override
  public final String getName()
  {
    return "Prober(" + (dns != null ? dns.getName() : "") + ")";
  }
  
  @Override
  public String toString()
  {
    return super.toString() + " state: " + this.state;
  }
  
  /**
   * Ticks less than 5000 ms apart raise the probe count; a longer gap resets it to 1. While dns is
   * probing and the count is below 10, the task runs after a random 0 to 250 ms delay every 250
   * ms. Otherwise it runs every second, unless dns is canceling or canceled, when it is not
   * scheduled at all.
   */
  public final void tick(Timer timer)
  {
    long now = System.currentTimeMillis();
    if (now - dns.getLastProbeTime() < 5000L) {
      dns.setProbeCount(dns.getProbeCount() + 1);
    } else {
      dns.setProbeCount(1);
    }
    dns.setLastProbeTime(now);
    if (dns.isProbing() && dns.getProbeCount() < 10) {
      timer.schedule(this, DnsService.getRandom().nextInt(251), 250L);
    } else if (!dns.isCanceling() && !dns.isCanceled()) {
      timer.schedule(this, 1000L, 1000L);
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
    return "probing";
  }
  
  @Override
  protected final boolean isActive()
  {
    return (!dns.isCanceling()) && (!dns.isCanceled());
  }
  
  @Override
  protected final DnsMessage createRecord()
  {
    return new DnsMessage(0);
  }
  
  @Override
  protected final DnsMessage addRecords(DnsMessage message)
    throws IOException
  {
    message.addQuestion(DnsQuestion.create(dns.getLocalHost().getName(), DnsRecordType.TYPE_ANY, DnsRecordClass.CLASS_IN, false));
    for (DnsRecord answer : dns.getLocalHost().getAnswers(false, this.ttl)) {
      message = addAuthoritativeAnswer(message, answer);
    }
    return message;
  }
  
  @Override
  protected final DnsMessage buildResponse(Secure service, DnsMessage message)
    throws IOException
  {
    message = addQuestion(message, DnsQuestion.create(service.getQualifiedName(), DnsRecordType.TYPE_ANY, DnsRecordClass.CLASS_IN, false));
    return addAuthoritativeAnswer(message, new DnsRecord.Service(service.getQualifiedName(), DnsRecordClass.CLASS_IN, false, this.ttl, service.getPriority(), service.getWeight(), service.getPort(), dns.getLocalHost().getName()));
  }
  
  @Override
  protected final void onFailure()
  {
    dns.recover();
  }
  
  @Override
  protected final void onComplete()
  {
    // When the advanced state is no longer probing, the task stops and announcing begins.
    this.state = this.state.advance();
    if (!this.state.isProbing())
    {
      cancel();
      dns.startAnnouncing();
    }
  }
}
