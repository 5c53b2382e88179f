/*
 * Adds the file-to-database direction to RlmLicenceManager, whose writeLicenceFiles goes the other
 * way, from database to files. loadLicenceFiles merges the .lic files over the licences already
 * stored and writes the whole map back in one replace call.
 */
package unnamed;

import com.fennoza.server.data.model.dao.ClusterNodeLicenceDAO;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Moves licence files into the database, and gives the licence host id of this machine. Not the
 * same job as com.fennoza.server.licensing.LicenceManager, which shares licences among encoders.
 */
public class LicenceManager extends RlmLicenceManager {

	public LicenceManager(ClusterNodeLicenceDAO licenceDao) {
		super(licenceDao);
	}

	/**
	 * Stores every .lic file of the licence location in the database, keyed by file name, keeping
	 * the licences already there that no file replaces.
	 */
	public void loadLicenceFiles() throws IOException {
		// listFiles returns null when the directory is missing or unreadable; in that case, as
		// with an empty directory, the database is left unchanged.
		File[] files = getLicenceDir().listFiles((dir, name) -> name.endsWith(".lic"));
		if (files == null || files.length == 0) {
			return;
		}
		// Copied into a HashMap so each file overwrites the stored entry with the same name, while
		// keys that no file matches survive.
		Map<String, String> licences = new HashMap<>(licenceDao.getAll());
		for (File file : files) {
			if (file.isFile()) {
				licences.put(file.getName(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			}
		}
		licenceDao.replace(licences);
		logger.info("Loaded {} licence file(s) into the database", files.length);
	}
}
