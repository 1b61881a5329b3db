/*
 * Gathers one event's context at a given start time: a network snapshot, a location built from
 * that snapshot's country code, device/package info and the stored device identity. It serialises
 * them as named JSON fields. toFormFields gives the bare key/value list so callers can splice it
 * into a larger object, and toString wraps it in braces.
 */
package app.session.model;

import android.content.Context;

import java.util.Locale;

import nu.bi.binuproxy.Util;

public class EventPayload {
    public final long startTime;
    public NetworkState network;
    public LocationInfo location;

    public final DeviceInfo device;
    public final DeviceIdentity store;

    public final String advertisingId;

    public EventPayload(Context context, long time) {
        startTime = time;

        // The network must come first because the location below is tagged with its countryIso.
        // NetworkState.snapshot also pushes the new state to SessionManager as a side effect.
        network = NetworkState.snapshot(context);

        location = LocationInfo.create(context, network.countryIso);

        device = new DeviceInfo(context);
        store = new DeviceIdentity(context);

        advertisingId = "";
    }

    public String toFormFields() {
        // "aid" is always empty because advertisingId is fixed to "" in the constructor. "ux" and
        // "mid" are always empty strings. The nested objects supply their own array text through
        // their toString.
        return String.format(Locale.US, "\"did\":%s,\"aid\":%s,\"ux\":%s,\"c\":%s,\"a\":%s,\"d\":%s,\"l\":%s,\"mid\":%s",
                Util.jsonEncode(store.deviceId),
                Util.jsonEncode(advertisingId),
                Util.jsonEncode(""),
                network,
                device,
                store,
                location,
                Util.jsonEncode(""));
    }

    @Override
    public String toString() {
        return String.format("{%s}", toFormFields());
    }
}
