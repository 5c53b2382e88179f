/*
 * Collects a snapshot of the host's OS, memory and processor details through OSHI, plus JVM system
 * properties, into an AnonymousHardwareInfo. A fresh SystemInfo is built on every call, so each
 * result reflects the host at request time.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.fennoza.server.webservices.rest.model.hardware.AnonymousHardwareInfo;
import com.fennoza.server.webservices.rest.service.HardwareInfoService;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OperatingSystem;

public class HardwareInfoServiceImpl implements HardwareInfoService {

	@Override
	public AnonymousHardwareInfo getAnonymousInfo() {
		AnonymousHardwareInfo anonymousHardwareInfo = new AnonymousHardwareInfo();
		
		SystemInfo info = new SystemInfo();
		OperatingSystem os = info.getOperatingSystem();
		HardwareAbstractionLayer hal = info.getHardware();
		CentralProcessor cpu = hal.getProcessor();
		anonymousHardwareInfo.setOsVendor(os.getManufacturer());
		anonymousHardwareInfo.setOsFamily(os.getFamily());
		anonymousHardwareInfo.setOsVersion(os.getVersion().getVersion());
		anonymousHardwareInfo.setJreVendor(System.getProperty("java.vendor"));
		// The os.arch property is the architecture the running JVM reports, which is why it fills
		// the JRE architecture field.
		anonymousHardwareInfo.setJreArchitecture(System.getProperty("os.arch"));
		anonymousHardwareInfo.setJreVersion(System.getProperty("java.version"));
		// OSHI reports total physical memory in bytes.
		anonymousHardwareInfo.setMemory(hal.getMemory().getTotal());
		// The processor name comes from the processor object's toString rather than from a
		// dedicated getter.
		anonymousHardwareInfo.setProcessorName(cpu.toString());
		anonymousHardwareInfo.setProcessorIdentifier(cpu.getIdentifier());
		anonymousHardwareInfo.setProcessorPhysicalCount(cpu.getPhysicalProcessorCount());
		anonymousHardwareInfo.setProcessorLogicalCount(cpu.getLogicalProcessorCount());
		
		return anonymousHardwareInfo;
	}

}
