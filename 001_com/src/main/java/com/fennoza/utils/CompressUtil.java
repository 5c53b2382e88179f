/*
 * Extracts one top-level folder of a gzip-compressed tar stream onto disk, streaming entry by
 * entry with no temporary copy.
 */
package com.fennoza.utils;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Unpacks archives.
 */
public class CompressUtil
{
    /**
     * Unpacks the entries of a .tar.gz stream that lie under the folder root (for example "pgsql")
     * into destination, without the root folder itself: pgsql/bin/initdb becomes
     * destination/bin/initdb. Entries outside root are skipped. File modes and symbolic links are
     * kept. The stream is closed.
     */
    public static void unTarGz(InputStream in, String root, File destination) throws IOException
    {
        // The destination is made absolute, normalised, created if missing and resolved through
        // any symbolic links once. Later checks can then compare against its real location.
        Path dest = destination.toPath().toAbsolutePath().normalize();
        Files.createDirectories(dest);
        Path realDest = dest.toRealPath();
        // "pgsql" and "pgsql/" both give the prefix "pgsql/", so an entry under "pgsql-old/" does
        // not match.
        String prefix = root.endsWith("/") ? root : root + "/";

        try (TarArchiveInputStream tar = new TarArchiveInputStream(
            new GzipCompressorInputStream(new BufferedInputStream(in))))
        {
            TarArchiveEntry entry;
            while ((entry = tar.getNextTarEntry()) != null)
            {
                String name = entry.getName();
                if (name.startsWith("./"))
                    name = name.substring(2);
                // The root folder's own entry would map to the destination itself, so it is
                // skipped.
                if (!name.startsWith(prefix) || name.length() == prefix.length())
                    continue;

                // After normalising, each entry path must stay under the destination. A name such
                // as pgsql/../../x is refused, and the whole extraction stops with an IOException.
                Path target = dest.resolve(name.substring(prefix.length())).normalize();
                if (!target.startsWith(dest))
                    throw new IOException("Archive entry outside destination: " + entry.getName());
                // The nearest existing ancestor is also resolved to its real path. This stops a
                // directory link created by an earlier entry from carrying later files out of the
                // destination.
                Path existing = target.equals(dest) ? dest : target.getParent();
                while (!Files.exists(existing))
                    existing = existing.getParent();
                if (!existing.toRealPath().startsWith(realDest))
                    throw new IOException("Archive entry outside destination: " + entry.getName());

                if (entry.isDirectory())
                {
                    Files.createDirectories(target);
                }
                else if (entry.isSymbolicLink())
                {
                    Files.createDirectories(target.getParent());
                    // An existing file at the link's place is removed first, because
                    // createSymbolicLink fails when the path already exists.
                    Files.deleteIfExists(target);
                    Files.createSymbolicLink(target, Paths.get(entry.getLinkName()));
                }
                else
                {
                    Files.createDirectories(target.getParent());
                    Files.copy(tar, target, StandardCopyOption.REPLACE_EXISTING);
                    // 0100 is the owner execute bit of the tar mode. When it is set, the file
                    // becomes executable for everyone; no other mode bits are applied.
                    if ((entry.getMode() & 0100) != 0)
                        target.toFile().setExecutable(true, false);
                }
            }
        }
    }
}
