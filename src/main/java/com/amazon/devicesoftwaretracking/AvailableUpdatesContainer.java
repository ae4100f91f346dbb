/*
 * Plain data holder for one offered update, read and written through bean getters and setters and
 * described to serialization by annotations. No method checks anything: the required marks on the
 * component, the target version code and the URL are annotations only. equals compares all nine
 * fields, using == for the primitive force flag and Objects.equals for the others. hashCode feeds
 * the same nine fields into Objects.hash, so an instance can key a set or map only while it is not
 * mutated.
 */
package com.amazon.devicesoftwaretracking;

import com.amazon.coral.annotation.Documentation;
import com.amazon.coral.annotation.Required;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

import java.util.Map;
import java.util.Objects;

/**
 * One update the service offers: the component, the version it brings, where to download it and
 * how it may be delivered and installed.
 */
@Shape
@Wrapper
@XmlName("AvailableUpdatesContainer")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.devicesoftwaretracking/")
public class AvailableUpdatesContainer {

	@Required
	public SoftwareComponent getSoftwareComponent() {
		return softwareComponent;
	}

	public void setSoftwareComponent(SoftwareComponent softwareComponent) {
		this.softwareComponent = softwareComponent;
	}

	/**
	 * Boxed Long, so an unset version code stays null rather than 0; equals treats two nulls as
	 * equal.
	 */
	@Required
	public Long getTargetSoftwareComponentVersionCode() {
		return targetSoftwareComponentVersionCode;
	}

	public void setTargetSoftwareComponentVersionCode(Long targetSoftwareComponentVersionCode) {
		this.targetSoftwareComponentVersionCode = targetSoftwareComponentVersionCode;
	}

	public String getTargetSoftwareComponentVersionName() {
		return targetSoftwareComponentVersionName;
	}

	public void setTargetSoftwareComponentVersionName(String targetSoftwareComponentVersionName) {
		this.targetSoftwareComponentVersionName = targetSoftwareComponentVersionName;
	}

	@Documentation("Download location of the update binary.")
	@Required
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public DeliveryRestrictions getDeliveryRestrictions() {
		return deliveryRestrictions;
	}

	public void setDeliveryRestrictions(DeliveryRestrictions deliveryRestrictions) {
		this.deliveryRestrictions = deliveryRestrictions;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The flag is a primitive, so a new container reports false until setForce is called; unlike
	 * the boxed fields, it has no unset state.
	 */
	@Documentation("Whether the update is installed without asking the user.")
	public boolean isForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	/**
	 * Null when no order is given; nothing here sorts by it or checks its sign.
	 */
	public Integer getInstallOrder() {
		return installOrder;
	}

	public void setInstallOrder(Integer installOrder) {
		this.installOrder = installOrder;
	}

	/**
	 * Returns the stored map itself, so a caller's changes to it also change this container's
	 * equals and hashCode.
	 */
	public Map<String, String> getBinaryMetadata() {
		return binaryMetadata;
	}

	public void setBinaryMetadata(Map<String, String> binaryMetadata) {
		this.binaryMetadata = binaryMetadata;
	}

	@Override
	public int hashCode() {
		// Must list the same fields as equals. A field added to only one of the two methods would
		// let equal containers hash differently and break set and map lookups.
		return Objects.hash(softwareComponent, targetSoftwareComponentVersionCode, targetSoftwareComponentVersionName,
				url, deliveryRestrictions, description, force, installOrder, binaryMetadata);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AvailableUpdatesContainer)) {
			return false;
		}
		AvailableUpdatesContainer that = (AvailableUpdatesContainer) obj;
		return Objects.equals(softwareComponent, that.softwareComponent)
				&& Objects.equals(targetSoftwareComponentVersionCode, that.targetSoftwareComponentVersionCode)
				&& Objects.equals(targetSoftwareComponentVersionName, that.targetSoftwareComponentVersionName)
				&& Objects.equals(url, that.url)
				&& Objects.equals(deliveryRestrictions, that.deliveryRestrictions)
				&& Objects.equals(description, that.description)
				&& force == that.force
				&& Objects.equals(installOrder, that.installOrder)
				&& Objects.equals(binaryMetadata, that.binaryMetadata);
	}

	private SoftwareComponent softwareComponent;
	private Long targetSoftwareComponentVersionCode;
	private String targetSoftwareComponentVersionName;
	private String url;
	private DeliveryRestrictions deliveryRestrictions;
	private String description;
	private boolean force;
	private Integer installOrder;
	private Map<String, String> binaryMetadata;
}
