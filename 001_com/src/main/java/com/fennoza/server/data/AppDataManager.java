/*
 * Holds the single process-wide set of data access objects and the background housekeeping for the
 * server database. initialise creates the instance once and runs Init, which builds every DAO from
 * the database connection pools and starts a drive space monitor for an embedded Derby database.
 * On the master, Init also schedules the first old-entry deletion a minute later. Callers reach
 * the DAOs through getInstance and the getters. The controller, CamsComms link, deep sleep
 * controller and cluster server are injected afterwards through setters. Old access log and
 * encoder event rows are deleted in batches by a self-rescheduling chain of DeleteOldEntriesTimer
 * tasks on one Timer.
 */
package com.fennoza.server.data;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.cams.CamsComms;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.controller.ControllerInterface;
import com.fennoza.server.controller.EncoderEventsManager;
import com.fennoza.server.data.model.dao.AccessLogDAO;
import com.fennoza.server.data.model.dao.AppSpecificPasswordDAO;
import com.fennoza.server.data.model.dao.BookmarksDAO;
import com.fennoza.server.data.model.dao.CapabilitiesStoreDAO;
import com.fennoza.server.data.model.dao.ClusterNodeDAO;
import com.fennoza.server.data.model.dao.DevicePasswordDAO;
import com.fennoza.server.data.model.dao.EncoderEventsDAO;
import com.fennoza.server.data.model.dao.EncoderSettingsDAO;
import com.fennoza.server.data.model.dao.EncryptionKeysDAO;
import com.fennoza.server.data.model.dao.FirmwareUpdateDAO;
import com.fennoza.server.data.model.dao.PTZPresetInfoDAO;
import com.fennoza.server.data.model.dao.PasswordDAO;
import com.fennoza.server.data.model.dao.PasswordHistoryDAO;
import com.fennoza.server.data.model.dao.PendingFirmwareUpdatesDAO;
import com.fennoza.server.data.model.dao.ScramPasswordDAO;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.data.model.dao.StreamDAO;
import com.fennoza.server.data.model.dao.TmsStatusDAO;
import com.fennoza.server.data.model.dao.TransactionDAO;
import com.fennoza.server.data.model.dao.UserPreferenceBlobDAO;
import com.fennoza.server.data.model.dao.UserSettingsDAO;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.security.rule_based_access_control.DatabasePrincipalManagementProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.utils.database.DatabaseConnectionPool;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import lombok.SneakyThrows;

import java.io.File;
import java.sql.SQLException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

public class AppDataManager
{
    //- Local Members ----------------------------------------------------------------------------------------------+
    private static AppDataManager m_sInstance = null;
    private EncryptionKeysDAO m_encryptionKeysDB;
    /**
     * Package-visible so DriveSpaceManager can call reapOldestLogEntries on it directly when free
     * space runs low; like the other DAO fields it stays null until Init builds it.
     */
    AccessLogDAO m_accessLogDB = null;
    private EncoderEventsDAO m_encoderEventsDAO = null;
    private BookmarksDAO m_bookmarksDB = null;
    private EncoderSettingsDAO m_encoderSettingsDAO = null;
    private TmsStatusDAO m_tmsStatusDAO = null;
    private PendingFirmwareUpdatesDAO m_pendingFirmwareUpdatesDAO = null;
    private ScramPasswordDAO m_scramPasswordDAO = null;
    private DeepSleepController m_deepSleepController = null;
    private ControllerInterface m_controller = null;
    private DriveSpaceManager m_driveSpaceManager = null;
    private DBMaintenanceTask m_maintenanceTask;

    private UserSettingsDAO m_userSettingsDB = null;
    private PasswordDAO m_passwordDao = null;
    private PasswordHistoryDAO m_passwordHistoryDao;
    private FirmwareUpdateDAO m_firmwareUpdateDB = null;

    private ServerSettingDAO m_serverSettingsDB = null;
    private PTZPresetInfoDAO m_ptzPresetInfoDAO = null;
    private CapabilitiesStoreDAO m_capabilitiesStoreDAO;

    private UserPreferenceBlobDAO m_userPreferencesBlobDAO;
    private ClusterNodeDAO m_clusterNodeDAO;
    private StreamDAO m_streamDAO = null;

    private PrincipalManagementProvider m_principalManagementProvider;

    /**
     * Shared by every deletion pass: Init creates it, each pass that reaches deleteOldEntries
     * schedules the next one-shot task on it, and finalize cancels it.
     */
    private Timer deleteOldEntriesTimer;
    /**
     * Set through setCamsInterface; deleteOldEntries queues a database clean request through it
     * after a pass that deletes fewer rows than the batch size.
     */
    private CamsComms camsComms;
    /**
     * Package-visible so DeleteOldEntriesTimer can ask whether this node is the oldest; while it
     * is null no deletion pass runs and none is rescheduled.
     */
    ClusterServer clusterServer;
    /**
     * Kept from Init so getTransactionDAO can hand the same Metrics to each TransactionDAO it
     * creates.
     */
    private Metrics metrics;
    private AppSpecificPasswordDAO appSpecificPasswordDAO;
    private DevicePasswordDAO devicePasswordDAO;
    //------------------------------------------------------------------------------------------------------------+

    //- Construction/Initialisation --------------------------------------------------------------------------------+

 
    private AppDataManager()
    {
        // The DAO references stay null here until Init builds them, so getters on a fresh instance
        // return null.
        m_capabilitiesStoreDAO = null;
        m_bookmarksDB = null;
        m_encryptionKeysDB = null;
        m_accessLogDB = null;
        m_tmsStatusDAO = null;
        m_deepSleepController = null;
        m_bookmarksDB = null;
        m_encoderEventsDAO = null;
        m_controller = null;
        m_driveSpaceManager = null;
        m_userSettingsDB = null;
        m_passwordDao = null;
        m_passwordHistoryDao = null;
        m_firmwareUpdateDB = null;
        m_serverSettingsDB = null;
        m_ptzPresetInfoDAO = null;
        m_streamDAO = null;
    }

   
    
    /**
     * Replaces the singleton outright; once it holds a non-null value, initialise returns that
     * object without calling Init, and getInstance hands it out, including to the settings lookup
     * in deleteOldEntries.
     */
    public static void setInstance(AppDataManager instance){
    	m_sInstance = instance;
    }
    /**
     * Overridden finalize method to perform cleanup.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void finalize( )
    {
        // Stops the drive space monitor and maintenance task when present, then cancels the
        // deletion timer, which discards any pass still waiting on it.
        if (m_driveSpaceManager != null)
            m_driveSpaceManager.stop();
        if (m_maintenanceTask != null)
            m_maintenanceTask.stop();

        deleteOldEntriesTimer.cancel();
    }

   
    /**
     * Lombok rethrows checked exceptions from the body without declaring them; SQLException is
     * caught below and wrapped, while AppDataException from DriveSpaceManager passes straight out.
     */
    @SneakyThrows
    private void Init(PrincipalManagementProvider pPrincipalManagementProvider, EncoderEventsManager encoderEventsManager, boolean isMaster, Metrics metrics)
 throws AppDataException {
        this.metrics = metrics;
        try {
            // Setup/initialise encryption keys database
            DatabaseConnectionPool app_connectionPool = DatabaseConnectionPool.getPool(0);
            // The pool objects from getPool(0) and getPool(2) go to some DAOs directly, with the
            // first pool's dialect; other DAOs below receive bare integer indices instead.
            DatabaseConnectionPool localConnectionPool = DatabaseConnectionPool.getPool(2);
            m_encryptionKeysDB = new EncryptionKeysDAO(app_connectionPool, localConnectionPool, app_connectionPool.getDBDialect(), metrics);

            // Setup/initialise access log and encoder events database
            m_accessLogDB = new AccessLogDAO(app_connectionPool, app_connectionPool.getDBDialect(), metrics);
            m_encoderEventsDAO = new EncoderEventsDAO(pPrincipalManagementProvider, app_connectionPool, app_connectionPool.getDBDialect(), metrics);
            m_encoderSettingsDAO = new EncoderSettingsDAO(0, 2, metrics);
            m_tmsStatusDAO = new TmsStatusDAO(0, metrics);
            m_pendingFirmwareUpdatesDAO = new PendingFirmwareUpdatesDAO(0, 2, metrics);
            // The password-related DAOs get indices 1 and 3, from which no pool object is taken
            // above.
            m_scramPasswordDAO = new ScramPasswordDAO (1, 3, metrics);
            appSpecificPasswordDAO = new AppSpecificPasswordDAO(1, 3, metrics);
            devicePasswordDAO = new DevicePasswordDAO(1, 3, metrics);
            m_userSettingsDB = new UserSettingsDAO(pPrincipalManagementProvider, app_connectionPool,localConnectionPool, app_connectionPool.getDBDialect(), metrics);
            m_serverSettingsDB = new ServerSettingDAO(0, 2,metrics);
            m_bookmarksDB = new BookmarksDAO(0, metrics);
            m_passwordDao = new PasswordDAO(1, 3, metrics);
            // Takes the ServerSettingDAO built on the line before, so it must stay after that
            // line.
            m_passwordHistoryDao = new PasswordHistoryDAO(m_serverSettingsDB, 1, metrics);
            m_firmwareUpdateDB = new FirmwareUpdateDAO(app_connectionPool,app_connectionPool.getDBDialect(), metrics);
            m_ptzPresetInfoDAO = new PTZPresetInfoDAO(app_connectionPool, localConnectionPool, app_connectionPool.getDBDialect(), metrics);
            m_capabilitiesStoreDAO = new CapabilitiesStoreDAO(app_connectionPool, app_connectionPool.getDBDialect(), metrics);
            m_userPreferencesBlobDAO = new UserPreferenceBlobDAO(app_connectionPool, localConnectionPool, app_connectionPool.getDBDialect(), metrics);
            m_clusterNodeDAO = new ClusterNodeDAO(0, 2, metrics);
            m_streamDAO = new StreamDAO(0,  RBACPrincipal.SYSTEM, metrics);

            // The provider exposed by getPrincipalManagementProvider is a new database-backed one
            // acting as the SYSTEM principal, not the pPrincipalManagementProvider argument given
            // to the DAOs above.
            m_principalManagementProvider =  new DatabasePrincipalManagementProvider(RBACPrincipal.SYSTEM, metrics);

            //Schedule a Drive Space Manager.
            //Only schedule it for embedded database.
            String dbDriver = Configuration.getProperty("app_db_driver");
            // Only the embedded Derby driver gets a drive space monitor. It runs one check at
            // once, which needs m_accessLogDB built above. start then repeats the check hourly
            // from an hour later, when both thresholds are positive.
            if (dbDriver.equals("org.apache.derby.jdbc.EmbeddedDriver")){
                m_driveSpaceManager = new DriveSpaceManager(this);
                m_driveSpaceManager.checkAndFreeSpace();  // Free space immediately.
                m_driveSpaceManager.start();
            }

            // The timer is created on every node, so deleteOldEntries and finalize have one, but
            // only the master schedules the first pass, 60,000 ms after Init.
            deleteOldEntriesTimer = new Timer();
            if(isMaster)
                deleteOldEntriesTimer.schedule(new DeleteOldEntriesTimer(this), TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES));
        } catch (SQLException e) {
            // Any SQLException from pool lookup or DAO construction aborts Init here; DAOs built
            // before the failure keep their values and later ones stay null.
            throw new AppDataException("Failed to initialise the AppDataManager 2.", e);
        }
    }
    
    /**
     * Method used to setup the App Data Manager. Since this manager should never be recreated during operation, the creation is left abstracted in this static method.
     */
    public static AppDataManager initialise(PrincipalManagementProvider pPrincipalManagementProvider, EncoderEventsManager encoderEventsManager, boolean isMaster, Metrics metrics) throws AppDataException
    {
        // Only the first call constructs and initialises; later calls ignore all their arguments
        // and return the existing instance.
        if (m_sInstance == null)
        {
         
            // The instance is assigned before Init runs, so getInstance already returns it while
            // Init is still building DAOs.
            m_sInstance = new AppDataManager();
            m_sInstance.Init(pPrincipalManagementProvider, encoderEventsManager, isMaster, metrics);
        }

        return m_sInstance;
    }

    /**
     * Returns the singleton instance of the App Data Manager
     */
    public static AppDataManager getInstance()
    {
        return m_sInstance;
    }
    //------------------------------------------------------------------------------------------------------------+

    //- Monitor/Accessor Methods -----------------------------------------------------------------------------------+
    public AccessLogDAO getAccessLogDB() { return m_accessLogDB; }
    public EncoderEventsDAO getEncoderEventsDB() { return m_encoderEventsDAO; }
    public EncryptionKeysDAO getEncryptionKeysDB() { return m_encryptionKeysDB; }
    public BookmarksDAO getBookmarksDB() { return m_bookmarksDB; }
    public EncoderSettingsDAO getEncoderSettingsDAO() { return m_encoderSettingsDAO; }
    public TmsStatusDAO getTmsStatusDAO() { return m_tmsStatusDAO; }
    public PendingFirmwareUpdatesDAO getPendingFirmwareUpdatesDAO() { return m_pendingFirmwareUpdatesDAO; }
    public ScramPasswordDAO getScramPasswordDAO() { return m_scramPasswordDAO; }
    public AppSpecificPasswordDAO getAppSpecificPasswordDAO() {
		return appSpecificPasswordDAO;
	}

	public DevicePasswordDAO getDevicePasswordDAO() {
		return devicePasswordDAO;
	}

	public UserSettingsDAO getUserSettingsDB() { return m_userSettingsDB; }

    public ServerSettingDAO getServerSettingsDB() { return m_serverSettingsDB; }

    public PasswordHistoryDAO getPasswordHistoryDB() { return m_passwordHistoryDao; }

    public PasswordDAO getPasswordDB() { return m_passwordDao; }

    /**
     * Null until setDeepSleepController is called; the same holds for getController until
     * setController.
     */
    public DeepSleepController getDeepSleepController() { return m_deepSleepController; }

    public FirmwareUpdateDAO getFirmwareUpdateDB() { return m_firmwareUpdateDB; }

    public CapabilitiesStoreDAO getCapabilitiesStoreDAO ()
    {
    	return m_capabilitiesStoreDAO;
    }
    public UserPreferenceBlobDAO getUserPreferencesBlobDAO()
    {
    	return m_userPreferencesBlobDAO;
    }

    public StreamDAO getStreamDAO()
    {
        return m_streamDAO;
    }

    public PTZPresetInfoDAO getPTZPresetInfoDAO() { return m_ptzPresetInfoDAO; }

    public ControllerInterface getController() { return m_controller; }

    public void setController(ControllerInterface i_controller ) { m_controller = i_controller; }

    /**
     * Returns the database path used by this instance of the
     * application.  This can be used, e.g. to determine the
     * drive on which the database currently resides.
     * @return The absolute path of the database.
     */
    final String getAppDatabasePath( )
    {
        String url = Configuration.getProperty("app_db_url");  
        // For jdbc:derby:C:/data/appdb;create=true the last ':' is at index 12, so startIndex is
        // 13. Index 10 holds ':' and index 11 the letter C, so startIndex moves back to 11,
        // endIndex lands on ';', and the path is C:/data/appdb.
        int startIndex = url.lastIndexOf(':') + 1; // find the position of the last ':' in database url
        // A Windows drive letter such as "C:" belongs to the path, so step back over it
        if (startIndex >= 3 && url.charAt(startIndex - 3) == ':' && Character.isLetter(url.charAt(startIndex - 2)))
            startIndex -= 2;
        // The path ends at the first ';' after it, or at the end of the url if there are no attributes
        int endIndex = url.indexOf(';', startIndex);
        if (endIndex < 0)
            endIndex = url.length();
        String dbPath = url.substring(startIndex, endIndex);
        File path = new File(dbPath);
        // A relative path such as appdb from jdbc:derby:appdb is resolved against the process
        // working directory, giving DriveSpaceManager a location whose free space it can read.
        if (!path.isAbsolute( ))
        {
            return path.getAbsolutePath( );
        } else
        {
            return dbPath;
        }
    }



    public ClusterNodeDAO getClusterNodeDAO() {
        return m_clusterNodeDAO;
    }

    public PrincipalManagementProvider getPrincipalManagementProvider() {
        return m_principalManagementProvider;
    }

    /**
     * Builds a new TransactionDAO on every call for the given database type; nothing is cached
     * between callers.
     */
    public TransactionDAO getTransactionDAO(int dbType) {
        return new TransactionDAO(dbType, metrics);
    }

    public void deleteOldEntries() {
        try {
            // Settings are read through getInstance rather than this, so they come from whatever
            // instance the singleton holds.
            ServerSettingDAO serverSettingsDB = AppDataManager.getInstance().getServerSettingsDB();
            int daysToRecord = serverSettingsDB.getEventsDaysToRecord();
            int daysToRecordBatch = serverSettingsDB.getEventsDaysToRecordBatch();
            // Both tables use the same cutoff and batch size. For example, with 30 days and a
            // batch of 1000, deleting 600 access log rows and 500 encoder events gives 1100, which
            // reaches the batch size and brings the next pass forward to five minutes.
            long totalAffectedRows = m_accessLogDB.deleteOlderThan(Instant.now().minus(daysToRecord, ChronoUnit.DAYS), daysToRecordBatch);
            totalAffectedRows += m_encoderEventsDAO.deleteOlderThan(Instant.now().minus(daysToRecord, ChronoUnit.DAYS), daysToRecordBatch);

            // if the deleted rows reach the batch size, there may still be old rows in the database,
            // so schedule an earlier run to remove the rest
            if (totalAffectedRows >= daysToRecordBatch) {
                Slf4jLoggerManager.getSystemLogger().info("The system successfully deleted " + totalAffectedRows + " encoder events and access logs entries. An earlier maintenance " +
                        "action will take place to delete the rest.");
                deleteOldEntriesTimer.schedule(new DeleteOldEntriesTimer(this), TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
            } else {
                // A pass under the batch size queues a GET /maintenance/cleandatabase request as
                // the SYSTEM principal and waits two hours. camsComms must be set by then;
                // otherwise the exception falls to the catch block.
                camsComms.queueRequest("GET", "/maintenance/cleandatabase", null, null, RBACPrincipal.SYSTEM.getName(), null);
                deleteOldEntriesTimer.schedule(new DeleteOldEntriesTimer(this), TimeUnit.MILLISECONDS.convert(2, TimeUnit.HOURS));
            }


        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().warn("There was an error deleting old encoder events and access log entries from the database. " +
                    "A new maintenance action has been scheduled. Please report this if the problem continues.");
            // Any failure, from reading settings to queueing the request, still schedules a pass
            // two hours later so the chain of passes continues.
            deleteOldEntriesTimer.schedule(new DeleteOldEntriesTimer(this), TimeUnit.MILLISECONDS.convert(2, TimeUnit.HOURS));
        }
    }


    public void setCamsInterface(CamsComms camsComms) {
        this.camsComms = camsComms;
    }

    public void setDeepSleepController(DeepSleepController deepSleepController) {
        m_deepSleepController = deepSleepController;
    }

    public void setClusterServer(ClusterServer clusterServer) {
        this.clusterServer = clusterServer;
    }
}
