package de.evveza.model;

import de.evveza.parser.WarningsForArea;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The warnings of one area or point, with the time the server last updated them.
 */
public class WarningSet {
	private final List<WarningsForArea.AreaWarningSet> warnings;
	private final Calendar lastUpdate;

	public WarningSet(List<WarningsForArea.AreaWarningSet> warnings, Calendar lastUpdate) {
		this.warnings = warnings != null ? warnings : new ArrayList<WarningsForArea.AreaWarningSet>();
		this.lastUpdate = lastUpdate;
	}

	/**
	 * Never null; empty when there are no warnings.
	 */
	public List<WarningsForArea.AreaWarningSet> getWarnings() {
		return warnings;
	}

	public Calendar getLastUpdate() {
		return lastUpdate;
	}
}
