/*
 * Immutable holder pairing the UUIDs of connected nodes with an optional hint string; both are set
 * once in the constructor and only read afterwards.
 */
package com.fennoza.server.cluster;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

public class SegmentationRestartNotification {

    private final Collection<UUID> connectedNodes;
    private final String segmentationResolutionHint;

    /**
     * Notification about a cluster segmentation restart, carrying the connected nodes and an optional resolution hint.
     */
    public SegmentationRestartNotification(Collection<UUID> connectedNodes, String segmentationResolutionHint) {
        this.connectedNodes = connectedNodes;
        this.segmentationResolutionHint = segmentationResolutionHint;
    }

    public Collection<UUID> getConnectedNodes() {
        return connectedNodes;
    }

    /**
     * A null hint passed to the constructor comes back as an empty Optional, so callers need no
     * null check.
     */
    public Optional<String> getSegmentationResolutionHint() {
        return Optional.ofNullable(segmentationResolutionHint);
    }
}
