package com.fennoza.server.security.auth.basicauth;

import com.fennoza.protocol.configuration.Configuration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Lookups in the password file leave no handle on it open (read from /proc/self/fd). */
public class BasicPasswordFileTest {

    @Test
    public void lookupsCloseThePasswordFile() throws Exception {
        File file = File.createTempFile("passwords", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "alice\tsecret\nbob\thunter2\n".getBytes());
        Configuration.setProperty("password_file", file.getAbsolutePath());
        BasicPasswordFile passwords = BasicPasswordFile.getInstance();

        assertEquals("secret", passwords.getPassword("alice"));
        assertNull(passwords.getPassword("carol"));
        assertEquals(Arrays.asList("alice", "bob"), passwords.getLogins());
        assertEquals(0, openHandlesOn(file.toPath().toRealPath()));
    }

    private static long openHandlesOn(Path file) throws Exception {
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(file);
                } catch (Exception e) {
                    return false;   // closed while listing
                }
            }).count();
        }
    }
}
