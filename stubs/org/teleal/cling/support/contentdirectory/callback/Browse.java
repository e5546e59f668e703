/*
 * Stand-in for Cling 1.x's org.teleal.cling.support.contentdirectory.callback.Browse (Cling is
 * served by no registry). The ContentDirectory Browse action: a jUPnP 3.0.4 Browse callback does
 * the call and the DIDL parsing, and reports back here with Cling-style types. The callbacks come
 * from jUPnP's threads, not the UI thread.
 */
package org.teleal.cling.support.contentdirectory.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.BrowseResult;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.SortCriterion;

public abstract class Browse extends ActionCallback {

    public enum Status {
        NO_CONTENT, LOADING, OK
    }

    private final Forwarder forwarder;

    /**
     * Browses objectId on the ContentDirectory service: maxResults objects from firstResult on,
     * with the properties named in filter ("*" for all), sorted by orderBy.
     */
    public Browse(Service service, String objectId, BrowseFlag flag, String filter, long firstResult,
            Long maxResults, SortCriterion... orderBy) {
        org.jupnp.support.model.SortCriterion[] criteria = new org.jupnp.support.model.SortCriterion[orderBy.length];
        for (int i = 0; i < orderBy.length; i++) {
            criteria[i] = orderBy[i].getJupnpSortCriterion();
        }
        forwarder = new Forwarder(service.getJupnpService(), objectId,
                org.jupnp.support.model.BrowseFlag.valueOf(flag.name()), filter, firstResult, maxResults, criteria);
    }

    @Override
    protected org.jupnp.controlpoint.ActionCallback getJupnpCallback() {
        return forwarder;
    }

    /**
     * The raw result, before its DIDL is parsed; returning false skips received().
     */
    public boolean receivedRaw(ActionInvocation actionInvocation, BrowseResult browseResult) {
        return true;
    }

    public abstract void received(ActionInvocation actionInvocation, DIDLContent didl);

    public abstract void updateStatus(Status status);

    private static ActionInvocation wrap(org.jupnp.model.action.ActionInvocation<?> invocation) {
        return invocation != null ? new ActionInvocation(invocation) : null;
    }

    private class Forwarder extends org.jupnp.support.contentdirectory.callback.Browse {

        Forwarder(org.jupnp.model.meta.Service<?, ?> service, String objectId, org.jupnp.support.model.BrowseFlag flag,
                String filter, long firstResult, Long maxResults, org.jupnp.support.model.SortCriterion... orderBy) {
            super(service, objectId, flag, filter, firstResult, maxResults, orderBy);
        }

        @Override
        public boolean receivedRaw(org.jupnp.model.action.ActionInvocation<?> actionInvocation,
                org.jupnp.support.model.BrowseResult browseResult) {
            return Browse.this.receivedRaw(wrap(actionInvocation), new BrowseResult(browseResult));
        }

        @Override
        public void received(org.jupnp.model.action.ActionInvocation<?> actionInvocation,
                org.jupnp.support.model.DIDLContent didl) {
            Browse.this.received(wrap(actionInvocation), new DIDLContent(didl));
        }

        @Override
        public void updateStatus(org.jupnp.support.contentdirectory.callback.Browse.Status status) {
            Browse.this.updateStatus(Browse.Status.valueOf(status.name()));
        }

        @Override
        public void failure(org.jupnp.model.action.ActionInvocation invocation,
                org.jupnp.model.message.UpnpResponse operation, String defaultMsg) {
            Browse.this.failure(wrap(invocation), operation != null ? new UpnpResponse(operation) : null, defaultMsg);
        }
    }
}
