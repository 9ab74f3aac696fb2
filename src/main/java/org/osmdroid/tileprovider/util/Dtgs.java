/*
 * Holds an ordered list of Dtg records, each a date, a modification time and a file name, and
 * derives the spacing between frames from the first two dates. Entries keep insertion order.
 * getList hands out a copy so callers can iterate while this list changes.
 */
package org.osmdroid.tileprovider.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Dtgs {
	public final static class Dtg {
		private final Calendar mDate;
		private final Calendar mTime;
		private final String mFilename;

		public Dtg(final Calendar aDate,final Calendar aModificationTime,final String aFilename) {
			this.mDate=aDate;
			this.mTime=aModificationTime;
			this.mFilename=aFilename;
		}

		public Calendar getDate() {
			return this.mDate;
		}
		public Calendar getModificationTime() {
			return this.mTime;
		}

		@Override
		public String toString() {
			final StringBuilder result = new StringBuilder();
			result.append(this.getClass().getName()).append( " Object {");
			result.append(" mDate: ").append(this.mDate.getTime().toString());
			result.append(" mTime: ").append(this.mTime.getTime().toString());
			result.append(" mFilename: ").append(this.mFilename);
			result.append("}");
			return result.toString();
		}
	}

	// ===========================================================
	// Fields
	// ===========================================================

	private final List<Dtg> dtgs = new ArrayList<Dtg>(32);

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder();
	    final String newLine = System.getProperty("line.separator");

	    result.append( this.getClass().getName() + " Object {" + newLine);
	    result.append(" dtgs: ").append(this.dtgs != null ? this.dtgs : "null");
	    result.append("}");

	    return result.toString();
	}

	// ===========================================================
	// Methods
	// ===========================================================

	public Dtg add(final Dtg item){
		// Returns the same item so a caller can add it and keep a reference in one step.
		this.dtgs.add(item);
		return item;
	}

	public void clear() {
		dtgs.clear();
	}

	public boolean isEmpty() {
		return this.dtgs.isEmpty();
	}

	public CopyOnWriteArrayList<Dtg> getList() {
		// The copy is taken now; later add or clear calls do not show up in it.
		return new CopyOnWriteArrayList<Dtg>(this.dtgs);
	}

	public long frameTimeInterval() {
		// Difference of the first two dates in milliseconds, e.g. 12:00 and 13:00 give 3600000;
		// fewer than two entries give 0, and a second date before the first gives a negative
		// value.
		return (dtgs != null && dtgs.size()>=2) ? dtgs.get(1).getDate().getTimeInMillis()-dtgs.get(0).getDate().getTimeInMillis() : 0;
	}
	
}
