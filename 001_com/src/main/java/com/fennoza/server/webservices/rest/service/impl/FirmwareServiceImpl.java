/*
 * Answers firmware queries by filtering the stored firmware descriptions that FirmwareRepo
 * returns. The two list methods each pass three predicates to buildFirmwaresList: one on a
 * supported hardware entry, one on the version string and one on the no-crypto flag. That builder
 * keeps a description only when all three pass, and it turns each kept description into the REST
 * model, including the result of pinging its storage node. newerFirmware applies the same tests as
 * getNewerFirmwareList directly on the repository stream and returns a boolean instead of a list.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.fennoza.protocol.configuration.VersionCompare;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.firmware.FirmwareRepo;
import com.fennoza.server.firmware.StoredFirmwareDescription;
import com.fennoza.server.webservices.rest.model.FirmwareDescription;
import com.fennoza.server.webservices.rest.service.FirmwareService;
import com.fennoza.utils.firmware.SupportedHardware;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import javax.ws.rs.core.Context;

import org.apache.commons.lang3.StringUtils;

public class FirmwareServiceImpl implements FirmwareService {

	private final FirmwareRepo firmwareRepo;
	private final ClusterServer clusterServer;
	
	public FirmwareServiceImpl(@Context FirmwareRepo firmwareRepo, @Context ClusterServer clusterServer) {
		this.firmwareRepo = firmwareRepo;
		this.clusterServer = clusterServer;
	}

	/**
	 * The version and crypto predicates are checked before the hardware one, and && stops at the
	 * first failure. A description passes the hardware test if any one of its supported encoders
	 * matches. Output order follows the repository list, and an empty repository gives an empty
	 * list.
	 */
	private List<FirmwareDescription> buildFirmwaresList(Predicate<SupportedHardware> hardwareMatcher,
			Predicate<String> versionMatcher, Predicate<Boolean> cryptoMatcher) {
		List<FirmwareDescription> firmwareModelList = new LinkedList<>();
		List<StoredFirmwareDescription> list = firmwareRepo.getFirmwareDescriptions();
		list.stream().forEach( firmwareDescription -> {
			List<SupportedHardware> supportedEncoders = firmwareDescription.getSupportedEncoders();
			// the result of this check is not used
			supportedEncoders.stream().anyMatch(hardwareMatcher);
			if (versionMatcher.test(firmwareDescription.getFirmwareVersion()) && 
					cryptoMatcher.test(firmwareDescription.isNoCrypto()) &&
					firmwareDescription.getSupportedEncoders().stream().anyMatch(hardwareMatcher)) {
				// pingNode runs once for each kept description, so a request pays one node ping
				// per match. Its result becomes the last constructor argument.
				firmwareModelList.add(new FirmwareDescription(firmwareDescription.getFilename(), firmwareDescription.getSupportedEncoders(), 
						firmwareDescription.getFirmwareVersion(), firmwareDescription.isNoCrypto(),firmwareDescription.isSigned(), firmwareDescription.getBuild(), clusterServer.pingNode(firmwareDescription.getStorageNode())));
				
			}	
		} );
		
		return firmwareModelList;
	}

	@Override
	public List<FirmwareDescription> buildAvailableFirmwaresList(String model, String product, String minVersion) {
		return buildFirmwaresList(
				subj -> {
					// StringUtils.isEmpty is true for both null and "", so an empty model or
					// product switches that filter off. For example, model "" with product "X"
					// keeps hardware whose product equals "X", whatever its model.
					if ((!StringUtils.isEmpty(model) && !subj.getModel().equals(model)) ||
							(!StringUtils.isEmpty(product) && !subj.getProduct().equals(product)))
						return false;
					return true;
				}, 
				subj -> {
					// An empty minVersion accepts every version; otherwise compareVersions must be
					// zero or positive, so a firmware equal to minVersion is kept.
					if ((StringUtils.isEmpty(minVersion) || VersionCompare.compareVersions(subj, minVersion) >= 0)) {
						return true;
					}
					return false;
				},
				crypto -> true);
	}

	@Override
	public List<FirmwareDescription> getNewerFirmwareList(String model, String version, boolean noCrypto) {
		// This uses the same rules as newerFirmware: the model must match exactly, with no
		// empty-means-any case, the version compare must be strictly positive, and the no-crypto
		// flag must equal the argument.
		return buildFirmwaresList(
				subj -> subj.getModel().equals(model), 
				firmwareVersion -> {
					if (VersionCompare.compareVersions(firmwareVersion, version) > 0) {
						return true;
					}
					return false;
				}, value -> {
					if (value.booleanValue() == noCrypto) {
						return true;
					}
					return false;
				});
	}

	@Override
	public boolean newerFirmware(String model, String version, boolean noCrypto) {
		// anyMatch stops at the first qualifying description and never pings storage nodes; an
		// empty repository yields false.
		return firmwareRepo.getFirmwareDescriptions().stream().anyMatch( subj -> {
			if (subj.isNoCrypto() == noCrypto &&
					VersionCompare.compareVersions(subj.getFirmwareVersion(), version) > 0 &&
					subj.getSupportedEncoders().stream().anyMatch(hw -> hw.getModel().equals(model))) {
				return true;
			}
			return false;
		});
	}

}
