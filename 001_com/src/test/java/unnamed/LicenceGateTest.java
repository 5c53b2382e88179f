/*
 * Checks licence handling with no licence present. The class setup builds an in-memory Derby
 * database from the application's Liquibase changelog and registers it as connection pool 0, the
 * index the DAOs below are given. It also points the licence location at an empty temporary
 * folder. The tests reach NetworkServer's private manager field and start-up method by reflection,
 * feed non-licence texts to the upload helper, and read the encoder licence caches back through
 * the database.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fennoza.liquibase_utils.DatabaseChangeManager;
import com.fennoza.server.NetworkServer;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.data.LiquibaseConstants;
import com.fennoza.server.data.model.dao.ClusterNodeLicenceDAO;
import com.fennoza.server.data.model.dao.EncoderSettingsDAO;
import com.fennoza.server.licensing.SerializableLicence;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.webservices.rest.LicenceResourceHelper;
import com.fennoza.utils.database.DatabaseConnectionPool;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.ws.rs.WebApplicationException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenceGateTest {

	private static final String URL = "jdbc:derby:memory:licencegate;create=true";
	private static final String USER = "ev_data_user";
	private static final String PASSWORD = "ev_data";

	/**
	 * The folder is created before the setup runs and removed after the last test; the tests put
	 * no licence in it, so none is found.
	 */
	@ClassRule
	public static TemporaryFolder licenceDir = new TemporaryFolder();

	@BeforeClass
	public static void createDatabase() throws Exception {
		DatabaseChangeManager.update(URL, USER, PASSWORD, LiquibaseConstants.APP_MASTER_PATH);
		DatabaseConnectionPool.setPool(0, "org.apache.derby.jdbc.EmbeddedDriver", URL, USER, PASSWORD);
		Configuration.setProperty(Configuration.LICENSE_LOCATION, licenceDir.getRoot().getAbsolutePath());
	}

	@Test
	public void initialiseRLMWithoutLicenceLeavesServerUnlicensed() throws Exception {
		RlmLicenceManager rlm = new RlmLicenceManager(new ClusterNodeLicenceDAO(0, new Metrics()));
		rlm.start();
		NetworkServer server = new NetworkServer();
		Field manager = NetworkServer.class.getDeclaredField("m_rlm_manager");
		manager.setAccessible(true);
		manager.set(server, rlm);
		Method initialiseRLM = NetworkServer.class.getDeclaredMethod("initialiseRLM");
		initialiseRLM.setAccessible(true);

		// initialiseRLM returns true even without a licence, yet the server is left unlicensed and
		// the manager keeps an error message.
		assertTrue((Boolean) initialiseRLM.invoke(server));
		assertFalse(NetworkServer.isSeverLicenceValid());
		assertFalse(rlm.getLastError().isEmpty());
	}

	@Test
	public void uploadRefusesEmptyAndNonLicenceFiles() {
		// Empty input fails as licence_empty_file; other text that isn't a licence, even with a
		// HOST line and an issued date, fails as licence_file_invalid.
		assertRefused("", "licence_empty_file");
		assertRefused("This is not a licence file", "licence_file_invalid");
		assertRefused("HOST localhost ANY 2765\nissued=01-jan-2020\n", "licence_file_invalid");
	}

	@Test
	public void encoderLicenceCachesWriteThroughToDatabase() {
		EncoderSettingsDAO dao = new EncoderSettingsDAO(0, new Metrics());
		// Each step makes a new cache over the same store, so a value read back was not kept by
		// the instance that wrote it.
		EncoderSettingsStore store = new EncoderSettingsDaoStore(dao);
		UUID encoder = UUID.randomUUID();

		new LicenceCache(store).putLicence(encoder, new SerializableLicence("mobile", "not_required", 1, "archive_record:1"));
		new LicenceClassCache(store).putCachedClass(encoder, "specialist");

		// Both values are read straight from the DAO: the licence class as the
		// RequiredLicenceClass setting, and the cached class as the expected licence class.
		assertEquals("mobile", dao.getSetting(encoder, "RequiredLicenceClass"));
		assertEquals("specialist", dao.getExpectedLicenceClass(encoder));
		SerializableLicence read = new LicenceCache(store).getLicence(encoder);
		assertEquals("mobile", read.licenceClass);
		assertEquals(1, read.licenceCount);
		assertEquals("archive_record:1", read.licenceExtensions);
		assertEquals("specialist", new LicenceClassCache(store).getCachedClass(encoder));

		new LicenceCache(store).invalidate(encoder);
		assertNull(new LicenceCache(store).getLicence(encoder));
	}

	/**
	 * Passes only on a WebApplicationException with status 400 and an entity naming the reason; a
	 * normal return reaches fail, whose AssertionError this catch doesn't take.
	 */
	private static void assertRefused(String licence, String reason) {
		com.fennoza.server.licensing.LicenceManager licenceManager =
				new com.fennoza.server.licensing.LicenceManager(null, new RlmLicenceManager(null), null, null);
		try {
			new LicenceResourceHelper().uploadLicenceFile(new ByteArrayInputStream(licence.getBytes(StandardCharsets.UTF_8)),
					licenceManager, null, null, null);
			fail("accepted: " + licence);
		}
		catch (WebApplicationException e) {
			assertEquals(400, e.getResponse().getStatus());
			assertTrue(String.valueOf(e.getResponse().getEntity()).contains(reason));
		}
	}
}
