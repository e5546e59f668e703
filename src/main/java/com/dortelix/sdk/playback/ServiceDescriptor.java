/*
 * Mutable record of a parsed service description. toService turns it into a Service through the
 * DeviceInfo factory, converting actions and state variables into info arrays in list order.
 */
package com.dortelix.sdk.playback;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public final class ServiceDescriptor {
    public List<Action> actions = new ArrayList<Action>();
    public URI controlUrl;
    public URI eventSubUrl;
    public URI scpdUrl;
    public ServiceId serviceId;
    public List<StateVariable> stateVariables = new ArrayList<StateVariable>();
    public ServiceType serviceType;

    public final Service toService(DeviceInfo di) throws DescriptionException {
        ServiceType serviceType = this.serviceType;
        ServiceId serviceId = this.serviceId;
        URI scpdUrl = this.scpdUrl;
        URI controlUrl = this.controlUrl;
        URI eventSubUrl = this.eventSubUrl;
        ActionInfo[] actions = new ActionInfo[this.actions.size()];
        int a_Count = 0;
        // Each action's arguments are converted by Action.toArgumentArray.
        for (Action action : this.actions) {
            actions[a_Count] = new ActionInfo(action.name, action.toArgumentArray());
            a_Count++;
        }
        StateVariableInfo[] stateVariables = new StateVariableInfo[this.stateVariables.size()];
        int v_Count = 0;
        for (StateVariable variable : this.stateVariables) {
            // A null or empty allowed-value list becomes null rather than an empty array, and a
            // missing range becomes null. Otherwise the range's three Long bounds are unboxed, so
            // with ValueRange defaults the range runs from 0 to Long.MAX_VALUE in steps of 1.
            StateVariableInfo stateVariableInfo = new StateVariableInfo(variable.name, new StateVariableType(
                    variable.dataType, variable.defaultValue, (variable.allowedValues == null || variable.allowedValues.size() == 0) ? null : variable.allowedValues.toArray(new String[variable.allowedValues.size()]), variable.allowedValueRange == null ? null : new ValueRangeInfo(
                    variable.allowedValueRange.minimum.longValue(), variable.allowedValueRange.maximum.longValue(),
                    variable.allowedValueRange.step.longValue())), variable.eventInfo);
            stateVariables[v_Count] = stateVariableInfo;
            v_Count++;
        }
        return di.createService(serviceType, serviceId, scpdUrl, controlUrl, eventSubUrl, actions, stateVariables);
    }
}
