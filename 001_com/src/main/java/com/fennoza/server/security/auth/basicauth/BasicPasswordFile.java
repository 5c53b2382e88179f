package com.fennoza.server.security.auth.basicauth;

import com.fennoza.protocol.configuration.Configuration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BasicPasswordFile {
    /** The singleton instance of PasswordFile */
    private static BasicPasswordFile m_instance = null;

    /** The file of the password database. */
    private String m_filename;

    private BasicPasswordFile() {
    }

    public static BasicPasswordFile getInstance() {
        if (m_instance == null) {
            m_instance = new BasicPasswordFile();
            m_instance.init();
        }
        return m_instance;
    }

    private synchronized void init() {
        m_filename = Configuration.getProperty("password_file");

        // If the password file store is invalid
        File file = new File(m_filename);
        if (!file.exists()) {
            throw new IllegalArgumentException(
                    "Password file doesn't exist: " + m_filename);
        }

        if (!file.canRead()) {
            throw new IllegalArgumentException(
                    "Can't read password file: " + m_filename);
        }
    }

    /**
     * Gets the entry for the specified user, or null if none exists
     * 
     * @param aUser
     *            The name of the user to get
     */
    public synchronized String getPassword(String aUser) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(m_filename));

        Pattern p = Pattern.compile(Pattern.quote(aUser) + "\t(.*)");
        Matcher m = null;

        String line = null;

        while ((line = reader.readLine()) != null) {
            m = p.matcher(line);
            if (m.matches()) {
                reader.close();
                return m.group(1);
            }
        }
        reader.close();
        return null;
    }

    /**
     * Set the given password for the given user.
     * 
     * @param aUsername
     *            The user to set the password for.
     * @param aPassword
     *            The password to set.
     */
    public synchronized void setPassword(String aUsername, String aPassword) {
        // If the password file store is invalid
        File file = new File(m_filename);
        if (!file.exists()) {
            throw new IllegalArgumentException(
                    "Password file doesn't exist: " + m_filename);
        }

        if (!file.canRead()) {
            throw new IllegalArgumentException(
                    "Can't read password file: " + m_filename);
        }

        if (!file.canWrite()) {
            throw new IllegalArgumentException(
                    "Can't wrtie to password file: " + m_filename);
        }

        // Read all values from the file, setting the password for this
        // specified user as appropriate
        try {

            BufferedReader reader = new BufferedReader(new FileReader(file));
            Map<String, String> allPasswords = new HashMap<String, String>();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // limit -1 keeps an empty password; a line without a tab (blank) is skipped
                String[] data = line.split("\t", -1);
                if (data.length > 1) {
                    allPasswords.put(data[0], data[1]);
                }
            }

            reader.close();

            // Set the new password
            allPasswords.put(aUsername, aPassword);

            // Write out the passwords
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            for (String username : allPasswords.keySet()) {
                writer.write(
                        username + "\t" + allPasswords.get(username) + "\n");
            }

            writer.close();

        } catch (IOException e) {
            throw new RuntimeException("Failed to set password.", e);
        }
    }

    /**
     * Get the known logins.
     * 
     * @return A list of known users.
     */
    public synchronized List<String> getLogins() {
        try {
            List<String> allLogins = new ArrayList<String>();
            BufferedReader reader = new BufferedReader(
                    new FileReader(m_filename));

            String line = null;
            while ((line = reader.readLine()) != null) {
                String[] data = line.split("\t");
                allLogins.add(data[0].trim());
            }
            reader.close();
            return allLogins;
        } catch (Exception e) {
            throw new RuntimeException(
                    "Got an exception while reading password file.", e);
        }
    }

    /**
     * Remove user from the password database.
     * 
     * @param aUsername
     *            The username of the user to remove.
     */
    public synchronized void remove(String aUsername) {
        // If the password file store is invalid
        File file = new File(m_filename);
        if (!file.exists()) {
            throw new IllegalArgumentException(
                    "Password file doesn't exist: " + m_filename);
        }

        if (!file.canRead()) {
            throw new IllegalArgumentException(
                    "Can't read password file: " + m_filename);
        }

        if (!file.canWrite()) {
            throw new IllegalArgumentException(
                    "Can't wrtie to password file: " + m_filename);
        }

        // Read all values from the file, dropping the specified user
        try {

            BufferedReader reader = new BufferedReader(new FileReader(file));
            Map<String, String> allPasswords = new HashMap<String, String>();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // limit -1 keeps an empty password; a line without a tab (blank) is skipped
                String[] data = line.split("\t", -1);
                if (data.length > 1) {
                    allPasswords.put(data[0], data[1]);
                }
            }

            reader.close();

            // Remove the given username
            allPasswords.remove(aUsername);

            // Write out the passwords
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            for (String username : allPasswords.keySet()) {
                writer.write(
                        username + "\t" + allPasswords.get(username) + "\n");
            }

            writer.close();

        } catch (IOException e) {
            throw new RuntimeException("Failed to set password.", e);
        }
    }
}
