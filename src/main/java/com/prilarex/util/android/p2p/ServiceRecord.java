/*
 * Describes one discovered network service: instance name, service type, MAC address, TXT records
 * and a connection status that starts at READY. Fully qualified names of the form
 * instance.type.local. are parsed into instance and type, and rebuilt from them. Equality and
 * hashing use only macAddress, so two records with null addresses are equal, and macAddress should
 * stay fixed while a record is in a hash-based collection.
 */
package com.prilarex.util.android.p2p;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;

import java.util.Map;

public class ServiceRecord {
	public String instanceName;
	public String serviceType;
	public String macAddress;
	public final Map<String, String> txtRecords = Maps.newHashMap();
	public ExtraStatus extraStatus = ExtraStatus.READY;

	public ServiceRecord(String instanceName, String serviceType) {
		setInstanceNameAndServiceType(instanceName, serviceType);
	}

	final void setInstanceNameAndServiceType(String instanceName, String serviceType) {
		// Cuts the type at the first ".local.", so "_ipp._tcp.local." becomes "_ipp._tcp"; any
		// other type is kept as given.
		this.serviceType = serviceType.endsWith(".local.") ? serviceType.substring(0, serviceType.indexOf(".local.")) : serviceType;
		this.instanceName = instanceName;
	}

	public static ServiceRecord createFromFQServiceName(String fullDomainName) {
		ServiceRecord result = null;
		// Splits at the first dot before ".local.": "Lab._ipp._tcp.local." gives instance "Lab"
		// and type "_ipp._tcp". Returns null when there is no ".local." or no dot.
		int i = fullDomainName.indexOf(".local.");
		if (i != -1) {
			String instanceAndServiceType = fullDomainName.substring(0, i);
			i = instanceAndServiceType.indexOf(".");
			if (i != -1 && i < instanceAndServiceType.length()) {
				String instanceName = instanceAndServiceType.substring(0, i);
				String serviceType = instanceAndServiceType.substring(i+1);
				result = new ServiceRecord(instanceName, serviceType);
			}
		}
		return result;
	}

	/**
	 * Parses the same way as createFromFQServiceName, but an unparsable name leaves the record
	 * unchanged.
	 */
	public void setFQServiceName(String fqServiceName) {
		int i = fqServiceName.indexOf(".local.");
		if (i != -1) {
			String instanceAndServiceType = fqServiceName.substring(0, i);
			i = instanceAndServiceType.indexOf(".");
			if (i != -1 && i < instanceAndServiceType.length()) {
				String instanceName = instanceAndServiceType.substring(0, i);
				String serviceType = instanceAndServiceType.substring(i+1);
				setInstanceNameAndServiceType(instanceName, serviceType);
			}
		}
	}

	public static String fullDomainName(String instanceName, String serviceType) {
		// Reverses the parsing: "Lab" and "_ipp._tcp" give "Lab._ipp._tcp.local.".
		return new StringBuilder().append(instanceName).append('.').append(serviceType).append(".local.").toString();
	}

	public String getFQServiceName() {
		return fullDomainName(instanceName, serviceType);
	}
	
	public int hashCode() {
		return 371 + Objects.hashCode(macAddress);
	}
	
	public boolean equals(Object obj) {
		boolean result = false;

		if (null != obj && getClass().equals(obj.getClass())) {
			ServiceRecord otherRecord = (ServiceRecord) obj;
			result = Objects.equal(macAddress, otherRecord.macAddress);
		}
		return result;
	}
	
	public String toString() {
		return String.format("ServiceRecord %s, %s", macAddress, extraStatus);
	}

	public static enum ExtraStatus {
		FAILED,
		READY,
		PRECONNECT,
		CONNECTING,
		HANDSHAKE,
		QUERYING,
		CONNECTED
	}
}
