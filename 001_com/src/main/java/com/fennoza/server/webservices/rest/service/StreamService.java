/*
 * Declares stream operations tied to an encoder principal: adding, updating and deleting EVStream
 * records, listing and counting an encoder's streams, looking streams up by UUID, network name or
 * UUID with index, and checking names and ownership. Most methods throw the checked
 * StreamException; setPrincipalChangeNotifier, maxStreamForEncoder and createDefaultForEncoder do
 * not. Lookups that may find nothing return Optional.
 */
package com.fennoza.server.webservices.rest.service;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.controller.PrincipalChangeNotifier;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.streams.EVStream;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface StreamService {

    public String getStreamName(StreamID streamID) throws StreamException;

    public void setPrincipalChangeNotifier(PrincipalChangeNotifier notifier);

    public void add(EVStream stream, RBACPrincipal principal) throws StreamException;

    public void update(EVStream stream, RBACPrincipal principal) throws StreamException;

    public void delete(EVStream stream, RBACPrincipal principal) throws StreamException;

    public void deleteAllForEncoder(RBACPrincipal principal) throws StreamException;

    public List<EVStream> getForEncoder(RBACPrincipal principal) throws StreamException;

    /**
     * Takes a raw encoder UUID, unlike the other encoder methods, which take an RBACPrincipal.
     */
    public int getCountForEncoder(UUID encoderID) throws StreamException;

    public Optional<EVStream> get(UUID uuid) throws StreamException;

    public Optional<EVStream> get(String networkName) throws StreamException;

    public Optional<EVStream> get(UUID uuid, int streamIndex) throws StreamException;

    public boolean nameCheck(String networkName) throws StreamException;

    public int getIndex(String networkName) throws StreamException;

    public Optional<String> encoderNameForStream(String networkName) throws StreamException;

    /**
     * Returns an RBACPrincipal, where encoderNameForStream returns a String for the same network
     * name.
     */
    public Optional<RBACPrincipal> encoderForStream(String networkName) throws StreamException;

    public int maxStreamForEncoder(RBACPrincipal encoder);

    public void createDefaultForEncoder(RBACPrincipal encoder);

    public boolean belongsToEncoder(String networkName, RBACPrincipal encoder) throws StreamException;

}
