package com.fennoza.server.data.archive;

import java.io.OutputStream;

/**
 * Facility to read data from the database and write it as a zip file
 */
public interface DatabaseArchiveService {

    /**
     * Writes the current contents of the database to the provided output stream.
     * If an archive operation is already in progress returns a CONFLICT_ERROR
     *
     * @param outputStream <B>Must not be null</B>
     */
    void archiveTo(OutputStream outputStream);

    /**
     * Status record of the latest archive run: its state and its start and end times.
     */
    DatabaseArchiveStatus getStatus();
}
