/*
 * Top-level answer of a get-updates query, holding a list of lists of offered updates. Equality is
 * deep: List.equals compares the outer lists element by element, so each pair of inner lists is
 * compared in order, down to AvailableUpdatesContainer.equals.
 */
package com.amazon.devicesoftwaretracking;

import com.amazon.coral.annotation.Documentation;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

import java.util.List;
import java.util.Objects;

/**
 * The answer to a get-updates query: groups of updates, each group to be handled as one manifest.
 */
@Shape
@Wrapper
@XmlName("GetUpdateContainer")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.devicesoftwaretracking/")
public class GetUpdateContainer {

	@Documentation("Lists of updates; the updates of one inner list belong together.")
	public List<List<AvailableUpdatesContainer>> getAvailableUpdates() {
		return availableUpdates;
	}

	public void setAvailableUpdates(List<List<AvailableUpdatesContainer>> availableUpdates) {
		this.availableUpdates = availableUpdates;
	}

	@Override
	public int hashCode() {
		// A null list hashes to 0; the same updates in a different order give a different hash, in
		// line with the order-sensitive equals.
		return Objects.hashCode(availableUpdates);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof GetUpdateContainer
				&& Objects.equals(availableUpdates, ((GetUpdateContainer) obj).availableUpdates);
	}

	private List<List<AvailableUpdatesContainer>> availableUpdates;
}
