package com.fennoza.server.webservices.data;

import com.digitalbarriers.configdb.client.ConfigDbClient;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.data.DBBackupUtil;
import com.fennoza.server.data.ExistingPrincipalException;
import com.fennoza.server.data.PartialDomainImportException;
import com.fennoza.server.metrics.Metrics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * The purpose of this class is to provide functionality to create/restore
 * database backups to disk.
 */

public class DatabaseBackupManager
{
    /**
     * Listing entry for one backup file. The timestamp is File.lastModified() in milliseconds
     * since the epoch, and 0 if it could not be read.
     */
    public static class BackupInfo
    {
        public final long timestamp;
        public final String filename;
        
        public BackupInfo(long ts, String fn)
        {
            this.timestamp = ts;
            this.filename = fn;
        }
    }
    
    public static enum BackupType
    {
        DATABASE,
        DOMAIN
    }
    
    //
    // the location at which backups are stored (relative to the server working
    // directory)
    //
    public static final String BACKUP_DIRECTORY = "backup";
    
    //
    // the minimum amount of disk space (in Byte) required to create a new 
    // backup file
    //
    private static final long BACKUP_MIN_DISK = 5 * 1024 * 1024;       // 5 MB
    
	//
    // the file ending used for backup files
    //
    public static final String BACKUP_FILE_EXTENSION = ".dbackup";
    public static final String DOMAIN_BACKUP_FILE_EXTENSION = ".dombackup";
    
    //
    // A file with this name in the backup directory indicates that a new backup
    // should be performed. 
    //
    private static final String PERFORM_BACKUP = "perform_backup";
    
    
    /**
     * Get the backup directory path which is relative to the current server
     * working directory.
     * 
     * @return The backup directory or <code>null</code> if no such directory
     *         exists nor can be created.
     */
    private String getBackupDirectory()
    {
        // Stays null when the canonical path fails or the directory is missing and cannot be
        // created. Every caller has to handle null.
        String result = null;
        
        try
        {
            // The path is resolved against the canonical working directory, so the result is
            // absolute.
            result = (new File(".")).getCanonicalPath() + File.separator + 
                      BACKUP_DIRECTORY;
            File f = new File(result);
            if (!f.exists() && !f.mkdirs())
                result = null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        return result;
    }
    
    
    /**
     * Check whether a certain backup file exists.
     * 
     * @param filename
     *            The name of the backup file to look for.
     * 
     * @return <code>true</code> if the file given by <b>filename</b> exists
     *         within the backup directory, <code>false</code> otherwise.
     */
    public boolean backupExists(String filename)
    {
        boolean result = false;
        
        if ((null != filename) && !filename.isEmpty())
        {
            String dir = getBackupDirectory();
            if (null != dir)
            {
                File f = resolveBackupFile(dir, filename);
                result = (null != f) && f.exists();
            }
        }
        
        return result;
    }
    
    
    /**
     * Resolve a file name against the backup directory.
     * 
     * @return The file, or <code>null</code> if the name does not denote a
     *         location within the backup directory.
     */
    private File resolveBackupFile(String dir, String filename)
    {
        // Null or empty names never resolve, so every caller gets the same rejection for them.
        if ((null == dir) || (null == filename) || filename.isEmpty())
            return null;
        
        try
        {
            // Both paths are canonicalised before comparing, so ".." segments and symbolic links
            // are followed first. "../other" resolves outside the base and yields null.
            File base = new File(dir).getCanonicalFile();
            File f = new File(base, filename).getCanonicalFile();
            // The file must lie strictly inside the base. The base itself, e.g. ".", is rejected.
            if (!f.equals(base) && f.toPath().startsWith(base.toPath()))
                return f;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        return null;
    }
    
    
    /**
     * Check whether the system hosting the server has enough disk space
     * available.
     * 
     * @return <code>true</code> if the working directory has more than
     *         {@value #BACKUP_MIN_DISK} Byte available, <code>false</code>
     *         otherwise.
     */
    private boolean spaceAvailable()
    {
        // Set to true when there is enough space, despite its name; the method's result is this
        // value.
        boolean lowDisk = false;
        try
        {
            File wd = new File(".");
            long diskSpace = wd.getUsableSpace();
            
            // The limit is strict: exactly 5 MB (5,242,880 bytes) is not enough.
            if (diskSpace > BACKUP_MIN_DISK)
                lowDisk = true;
        }
        catch (SecurityException e)
        {
            // A SecurityException counts as not enough space.
            e.printStackTrace();
        }
        
        return lowDisk;
    }
    
    
    /**
     * Get a list of all available backup files along with their
     * creation-/modification timestamps.
     * 
     * @return a list of {@link BackupInfo} objects,
     *         one object for each existing backup file. This function returns 
     *         an empty list (rather than <code>null</code>) if the backup
     *         directory is not available.
     */
    public List<BackupInfo> getAvailableBackups()
    {
        List<BackupInfo> result = null;
        
        String dir = getBackupDirectory();
        if (null != dir)
        {
            // Only regular files are listed and subdirectories are skipped. The perform_backup
            // flag file is a regular file, so it appears here too.
            result = Arrays.stream(new File(dir).listFiles())
                    .filter(file -> file.isFile())
                    .map(file -> new BackupInfo(file.lastModified(), 
                                                file.getName()))
                    .collect(Collectors.toList());
        }
        else
            result = Collections.emptyList();
        
        return result;
    }
    

    /**
     * Delete the backup file with a given name.
     * 
     * @param filename
     *            The name of the backup file to delete.
     * 
     * @throws com.fennoza.server.webservices.data.DatabaseBackupException If
     *             deleting the backup file failed. Use the 
     *             {@linkplain com.fennoza.server.webservices.data.DatabaseBackupException#m_error}
     *             member to get the error message.
     */
    public synchronized void deleteBackup(String filename)
            throws DatabaseBackupException
    {
        // backupExists also rejects null, empty and out-of-directory names, so those all fail with
        // the same key.
        if (!backupExists(filename)) 
            throw new DatabaseBackupException("invalid_backup_file"); 
        
        File file = resolveBackupFile(getBackupDirectory(), filename);
        if (null == file)
            throw new DatabaseBackupException("invalid_backup_file");
        
        //
        // the file is known to exist at this point, so a failing delete is
        // reported as an error
        //
        if (!file.delete())
            throw new DatabaseBackupException("invalid_backup_file");

    }
    
    
    /**
     * Creates a new database backup and store it in the server backup folder.
     * 
     * @param filename
     *            The desired name of the new backup (without file extension).
     * @param description 
     *            A user-describable name of the backup.
     * @param bt
     *            The backup type.
     * @param domain
     *            The domain to be backed up.
     * @param configClient
     * 			  ConfigDbClient to create backup
     * 
     * @throws com.fennoza.server.webservices.data.DatabaseBackupException If
     *             exporting the database failed or a backup file with the same
     *             name exists.
     */
    public synchronized void createBackup(String filename, String description, BackupType bt,
    		UUID domain, ConfigDbClient<JSONObject> configClient) throws DatabaseBackupException
    {
        // The export runs before any name or disk checks. A name clash or low disk is reported
        // only after the full export has been produced.
        StringBuffer exportedData = new StringBuffer();
        DBBackupUtil util = new DBBackupUtil(0, new Metrics());
        
        //
        // export the whole database for a database backup, otherwise only
        // the given domain
        //
        Optional<String> error = 
        		bt.equals(BackupType.DATABASE) ? util.Backup(exportedData, description, 
        				configClient) : util.BackupDomain(exportedData, domain, description,
        						configClient);
        
        if (error.isPresent())
            throw new DatabaseBackupException(error.orElse("export_failed"));
        
        String backupDir = getBackupDirectory();
        //
        // only if the requested test passes, the user input is transformed to a 
        // file path that we will later actually create 
        //
		if (bt == BackupType.DATABASE) {
			// The extension is appended only when missing: "nightly" becomes "nightly.dbackup",
			// and "nightly.dbackup" stays unchanged. The existence check below sees the final
			// name.
			if (!filename.endsWith(BACKUP_FILE_EXTENSION))
				filename += BACKUP_FILE_EXTENSION;

			//
			// if a file with the specified name already exists on disk, do not
			// attempt to overwrite it and return with an error
			//
			if (backupExists(filename))
				throw new DatabaseBackupException("backup_exists_on_server");
		}
		else if (bt == BackupType.DOMAIN) {
			if (!filename.endsWith(DOMAIN_BACKUP_FILE_EXTENSION))
				filename += DOMAIN_BACKUP_FILE_EXTENSION;

			//
			// if a file with the specified name already exists on disk, do not
			// attempt to overwrite it and return with an error
			//
			if (backupExists(filename))
				throw new DatabaseBackupException("backup_exists_on_server");
		}
        
        // Containment is checked after the extension is appended, so the name actually written is
        // the one validated.
        if ((null != backupDir) && (null == resolveBackupFile(backupDir, filename)))
            throw new DatabaseBackupException("invalid_backup_file");
        
        //
        // make sure enough disk space is available on the server
        //
        if (!spaceAvailable())
            throw new DatabaseBackupException("backup_storage_error");
        
        //
        // and finally create and write content to disk
        //
        try
        {
            // FileWriter creates the file, or truncates it if present. The existence check above
            // plus synchronized on this instance keeps two creators from writing the same name at
            // once.
            PrintWriter pw = new PrintWriter(
            		new BufferedWriter(new FileWriter(
            				backupDir + File.separator + filename)));
            pw.write(exportedData.toString());                       
            // Closing flushes the buffered content to disk.
            pw.close();
            if (pw.checkError())
                throw new DatabaseBackupException("backup_storage_error");
        }
        catch (Exception e)
        {
            // Any failure, including opening the file, maps to the single storage error key.
            throw new DatabaseBackupException("backup_storage_error");
        }
    }
    
    
    /**
     * Place an indicator file into the backup directory requesting the service
     * to backup the database at next startup.
     * 
     * @param name
     *            The name of the backup file.
     * 
     * @return <code>true</code> if the request file has successfully been
     *          created, <code>false</code> otherwise.
     */
    public synchronized boolean addBackupFlag(String name)
        throws DatabaseBackupException
    {
        // The name is checked as given; unlike create and restore, no extension is appended here.
        if (!backupExists(name)) 
            throw new DatabaseBackupException("invalid_backup_file"); 

        boolean result = false;
        
        try
        {
            String backupDir = getBackupDirectory();
            // FileWriter truncates, so a new request replaces any earlier one and at most one
            // backup name is pending.
            PrintWriter pw = new PrintWriter(
                    new BufferedWriter(new FileWriter(
                            backupDir + File.separator + PERFORM_BACKUP)));
            pw.write(name); 
            pw.close();
            
            // Only reached when the write and close did not throw; any exception leaves false.
            result = true;
        }
        catch (Exception e)
        {
        }
        
        return result;
    }
    
    
    /**
     * Remove the indicator file from the backup directory.
     * 
     * @return <code>true</code> if the indicator file has been deleted,
     *         <code>false</code> otherwise.
     */
    public synchronized boolean removeBackUpFlag()
    {
        try
        {
            String backupDir = getBackupDirectory();
            File df = new File(backupDir + File.separator + PERFORM_BACKUP);
            // delete() returns false when no flag file exists, so false does not mean an error
            // happened.
            return df.delete();
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    
    /**
     * Read the backup name stored in the indicator file.
     * 
     * @return the first line of the indicator file, or an empty string if the
     *         file does not exist or cannot be read.
     */
    public synchronized String checkBackupFlag()
    {            
        try
        {
            String backupDir = getBackupDirectory(); 
            File folder = new File(backupDir);

            File[] listOfFiles = folder.listFiles();
            // Only the first line of the flag file is returned. Any exception, including an
            // unavailable backup directory, falls through to the empty string.
            for (int i = 0; i < listOfFiles.length; i++)
            {
                if (PERFORM_BACKUP.equals(listOfFiles[i].getName()))
                {
                    try
                    {
                        StringBuffer fileData = new StringBuffer();
                        BufferedReader reader =  new BufferedReader(
                                new FileReader(listOfFiles[i]));
                        try
                        {
                            fileData.append(reader.readLine());                
                            return fileData.toString();
                        }
                        finally
                        {    
                            reader.close();
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        
        return "";
    }
    
    //
    // END OF METHOD checkBackupFlag
    //


    /**
     * Restore (import) a database backup previously stored within the server
     * backup folder.
     * 
     * @param filename
     *            The name of the backup file.
     * @param bt 
     *            The backup type.
     * 
     * @throws com.fennoza.server.webservices.data.DatabaseBackupException If
     *             importing the database failed. Use the 
     *             {@linkplain com.fennoza.server.webservices.data.DatabaseBackupException#m_error}
     *             member to get the error message.
     */
    public synchronized void restoreBackup(String filename, BackupType bt, 
            String principal, String databaseId, RBACPrincipal domainRBACPrincipal)
                throws DatabaseBackupException
    {
        StringBuffer message = new StringBuffer();
        String backupDir = getBackupDirectory();

        //
        // only if the requested test passes, the user input is transformed to a
        // file path that we will later actually open
        //
        if (bt == BackupType.DATABASE)
        {
            // The same extension rule as createBackup applies, so "nightly" and "nightly.dbackup"
            // name the same file.
            if (!filename.endsWith(BACKUP_FILE_EXTENSION))
                filename += BACKUP_FILE_EXTENSION;
        }
        else if (bt == BackupType.DOMAIN)
        {
            if (!filename.endsWith(DOMAIN_BACKUP_FILE_EXTENSION))
                filename += DOMAIN_BACKUP_FILE_EXTENSION;
        }        
        
        // Runs after the extension is added, so the check sees the file that will be opened.
        if (!backupExists(filename)) 
            throw new DatabaseBackupException("invalid_backup_file"); 
        
        File file = resolveBackupFile(backupDir, filename);
        if (null == file)
            throw new DatabaseBackupException("invalid_backup_file");

        //
        // open the file and read content
        //
        try
        {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try
            {
                String n_line;
                // Content is rebuilt line by line. Every line, including the last, ends with the
                // platform line separator, whatever the file used.
                while ((n_line = reader.readLine()) != null)
                {
                    message.append(n_line);
                    message.append(System.getProperty("line.separator"));
                }
            }
            finally
            {    
                // The reader is closed even when reading fails, and that failure then maps to the
                // storage error key.
                reader.close();
            }
        }
        catch (IOException e)
        {
            throw new DatabaseBackupException("backup_storage_error");
        }

        
        // The two import routines report plain failure as false. Partial imports and duplicate
        // principals arrive as exceptions instead.
        DBBackupUtil util = new DBBackupUtil(0, new Metrics());
        try
        {
            if (bt == BackupType.DATABASE)
            {
                if (!util.Restore(message.toString()))
                    throw new DatabaseBackupException("backup_storage_error");
            }
            else if (bt == BackupType.DOMAIN)
            {
                if (!util.RestoreDomain(message.toString(), databaseId, domainRBACPrincipal))
                    throw new DatabaseBackupException("backup_storage_error");                    
            }
        }
        catch (PartialDomainImportException npde)
        {
            // The domain import stopped part way; the key reports partial success rather than
            // failure.
            throw new DatabaseBackupException("backup_success_partial");
        }
        catch (ExistingPrincipalException epe)
        {
            throw new DatabaseBackupException("backup_duplicate_principal");
        }
    }
    
}

//
// END OF CLASS DatabaseBackupManager
//
