/*
 * Declares a store of which clients want which named events from each encoder. Interest is
 * registered per encoder for clients and event names, removed per encoder, purged per client, and
 * queried per event or per encoder.
 */
package com.fennoza.server.controller;

import java.util.List;
import java.util.Set;

public interface EncoderEventsCache {

    public void purgeClient(String name);

    public void registerInterest(List<String> paramClients, String paramEncoderName, List<String> paramEventNameList);

    public void removeInterest(List<String> paramClients, String paramEncoderName);

    public List<String> getInterestedClients(String paramEncoderName,String paramName);

    public Set<String> getInterestedClients(String paramEncoderName);

}
