/*
 * Decides whether an encoder session may run under the licence assigned to its name, by
 * classifying the encoder from its cached component info. The session is marked as checked before
 * the decision, and the licence class the encoder needs is stored against the principal's UUID.
 * For specialist and mobile encoders that hold no licence, one device licence is requested from
 * the LicenceManager. Both collaborators are injected through setters and must be set before
 * checkLicence is called.
 */
package com.fennoza.server.licensing;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.server.controller.ControlSession;
import com.fennoza.server.webservices.data.EncoderCapabilities;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.sql.SQLException;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;

import unnamed.EncoderSettingsStore;

/**
 * Checks the licence assigned to an encoder session against the capabilities reported by the encoder.
 */
public final class LicenceChecker
{
	private final Logger logger = Slf4jLoggerManager.getSystemLogger();


   	private LicenceManager licenceManager;

	private EncoderSettingsStore recorder;

	/**
	 * Determines if an encoder fits the licence profile
	 */
	public final boolean checkLicence(ControlSession session)
	{
		boolean authorised = false;

		Licence current = licenceManager.getAssignmentByName(session.getID().getName());

		Optional<ComponentInfo> cachedComponentInfo = session.getCachedComponentInfo();
		// Without cached component info the encoder cannot be classified, so the check fails and
		// the session is not marked as checked.
		if (!cachedComponentInfo.isPresent())
			return false;

		ComponentInfo info = cachedComponentInfo.get();

		EncoderCapabilities encoderCapabilities = new EncoderCapabilities(session.getID().getName(), info);

		LicenceClass encoderClass = current.getEdition().getLicenceClass();

		// Marked before the principal test, so a missing principal still counts as a completed,
		// failed check.
		session.setLicenceChecked(true);

		RBACPrincipal principal = session.getPrincipal();
		//Treat a missing principal as a failed authorisation
		if (principal == null)
			return false;

		// Encoders matching no branch record nothing and stay unauthorised.
		if (encoderCapabilities.isWindowsEncoder() || encoderCapabilities.isIPSeries() ||
			encoderCapabilities.isMinicam() || encoderCapabilities.isSDMinicam())
		{
			recordLicenceClass(principal.getUuid(), LicenceClass.EDGEVIS);
			authorised = (encoderClass == LicenceClass.EDGEVIS);
		}
		else if (encoderCapabilities.isSpecialist())
		{
			recordLicenceClass(principal.getUuid(), LicenceClass.EDGEVIS_SPECIALIST);
			authorised = (encoderClass == LicenceClass.EDGEVIS_SPECIALIST);
			// Only an unlicensed session triggers an automatic request; one holding another class
			// just fails.
			if (!authorised && encoderClass == LicenceClass.UNLICENSED)
			{
				// Request a matching device licence automatically
				authorised = requestLicence(principal, LicenceEdition.EDGEVIS_SPECIALIST, 1);
			}
		} else if (encoderCapabilities.isMobileEncoder()) {
			recordLicenceClass(principal.getUuid(), LicenceClass.EDGEVIS_MOBILE);
			authorised = (encoderClass == LicenceClass.EDGEVIS_MOBILE);
			if (!authorised && encoderClass == LicenceClass.UNLICENSED) {
				// Request a matching device licence automatically
				authorised = requestLicence(principal, LicenceEdition.EDGEVIS_MOBILE, 1);
			}
		}

		// Licence check has completed
		logger.info("Licence check for encoder session: {} Configured to use licence: {} Licence check: {}",
				session.getID().getName(), current.getEdition(), authorised ? "PASSED" : "FAILED");

		return authorised;
	}

	/**
	 * Record the last licence class used by that UUID
	 */
	private void recordLicenceClass(UUID uuid, LicenceClass licenceClass) {
		try {
			// A failed database write is logged and swallowed, so it never changes the licence
			// decision.
			recorder.applyLicenceClass(uuid, licenceClass);
		}
		catch (SQLException sqex) {
			Slf4jLoggerManager.getSystemLogger().warn("Failed to record license class ({}) for {}", licenceClass, uuid, sqex);
		}
	}

	private boolean requestLicence(RBACPrincipal principal, LicenceEdition edition, int count) {
		// The manager's result becomes the authorisation outcome directly.
		return licenceManager.assignLicence(principal, edition, 1);
	}

	public final void setLicenceManager(LicenceManager licenceManager)
	{
		this.licenceManager = licenceManager;
	}

	public final void setRecorder(EncoderSettingsStore recorder)
	{
		this.recorder = recorder;
	}
}
