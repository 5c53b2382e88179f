/*
 * Checks BasicPasswordFile against a temporary file named in the password_file setting, where each
 * line holds a login, a tab and a password. The first test checks that lookups return stored
 * passwords, null for an unknown login, and the logins in file order, and that afterwards no
 * descriptor under /proc/self/fd links to the file. That descriptor check reads a Linux proc
 * directory. The second test checks that an empty password and a blank line in the file do not
 * break setting and removing entries.
 */
package com.fennoza.server.security.auth.basicauth;

import com.fennoza.protocol.configuration.Configuration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Lookups in the password file leave no handle on it open (read from /proc/self/fd). */
public class BasicPasswordFileTest {

    private static File shared;

    @Test
    public void lookupsCloseThePasswordFile() throws Exception {
        // The file is rewritten before getInstance, so these two logins are what the singleton
        // reads.
        File file = passwordFile("alice\tsecret\nbob\thunter2\n");
        BasicPasswordFile passwords = BasicPasswordFile.getInstance();

        assertEquals("secret", passwords.getPassword("alice"));
        assertNull(passwords.getPassword("carol"));
        assertEquals(Arrays.asList("alice", "bob"), passwords.getLogins());
        // The path is resolved with toRealPath because descriptor links hold resolved paths, and a
        // temporary directory reached through a symlink would otherwise never match.
        assertEquals(0, openHandlesOn(file.toPath().toRealPath()));
    }

    @Test
    public void emptyPasswordAndBlankLineDoNotBreakUpdates() throws Exception {
        passwordFile("alice\tsecret\n\nbob\thunter2\n");
        BasicPasswordFile passwords = BasicPasswordFile.getInstance();

        // An empty password is stored and later read back as an empty string, not as null.
        passwords.setPassword("carol", "");
        passwords.setPassword("dave", "pw");
        passwords.remove("bob");

        assertEquals("", passwords.getPassword("carol"));
        assertEquals("pw", passwords.getPassword("dave"));
        assertNull(passwords.getPassword("bob"));
        List<String> logins = passwords.getLogins();
        // The order of logins is not part of the check, so the list is sorted before comparing.
        Collections.sort(logins);
        assertEquals(Arrays.asList("alice", "carol", "dave"), logins);
    }

    /** The singleton reads password_file once, so every case writes its content to the same file. */
    private static File passwordFile(String content) throws Exception {
        if (shared == null) {
            shared = File.createTempFile("passwords", ".txt");
            shared.deleteOnExit();
            Configuration.setProperty("password_file", shared.getAbsolutePath());
        }
        Files.write(shared.toPath(), content.getBytes());
        return shared;
    }

    private static long openHandlesOn(Path file) throws Exception {
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    // Each descriptor link is read and compared with the file's real path; the
                    // matches are counted.
                    return Files.readSymbolicLink(fd).equals(file);
                } catch (Exception e) {
                    return false;   // closed while listing
                }
            }).count();
        }
    }
}
