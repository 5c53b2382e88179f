package com.fennoza.server.webservices.rest.service;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.controller.PrincipalChangeNotifier;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.streams.EVStream;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Streams are looked up by UUID or network name and grouped under an encoder principal.
 */
public interface StreamService {

    public String getStreamName(StreamID streamID);

    public void setPrincipalChangeNotifier(PrincipalChangeNotifier notifier);

    public void add(EVStream stream, RBACPrincipal principal);

    public void update(EVStream stream, RBACPrincipal principal);

    public void delete(EVStream stream, RBACPrincipal principal);

    public void deleteAllForEncoder(RBACPrincipal principal);

    public List<EVStream> getForEncoder(RBACPrincipal principal);

    /**
     * Takes the encoder's UUID, while the other encoder methods take its principal.
     */
    public int getCountForEncoder(UUID encoderID);

    public Optional<EVStream> get(UUID uuid);

    public Optional<EVStream> get(String networkName);

    /**
     * The only lookup that can throw StreamException as well as return an empty Optional.
     */
    public Optional<EVStream> get(UUID uuid, int streamIndex) throws StreamException;

    public boolean nameCheck(String networkName);

    public int getIndex(String networkName);

    public Optional<String> encoderNameForStream(String networkName);

    public Optional<RBACPrincipal> encoderForStream(String networkName);

    public int maxStreamForEncoder(RBACPrincipal encoder);

    public void createDefaultForEncoder(RBACPrincipal encoder);

    public boolean belongsToEncoder(String networkName, RBACPrincipal encoder) throws StreamException;

}
