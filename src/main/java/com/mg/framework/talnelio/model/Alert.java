/*
 * Models one alert with its text, image source, time window, severity and type, so alerts can be
 * sorted, compared and passed between Android components as a Parcel. Ordering and equality both
 * use severity first and start time second, so compareTo, compare and equals agree. writeToParcel
 * and the Parcel constructor must handle the fields in the same order.
 */
package com.mg.framework.talnelio.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Comparator;

/**
 * Implements Comparable and Comparator with the same ordering, so any instance can also serve as
 * the comparator that sorts other alerts.
 */
public class Alert implements Parcelable, Comparable<Alert>, Comparator<Alert>
{
	private String id;
	private String description;
	private String imgSrc;
	private String title;
	private Calendar start;
	private Calendar end;
	private int severity;
	private int type;

	/**
	 * Leaves id null and severity and type at zero; callers set the last two through the chained
	 * setters, e.g. new Alert(...).setSeverity(2).setType(1).
	 */
	public Alert(String description, String imgSrc, String title, Calendar start, Calendar end)
	{
		this.description = description;
		this.imgSrc = imgSrc;
		this.title = title;
		this.start = start;
		this.end = end;
	}

	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		String newLine = System.getProperty("line.separator");

		result.append(this.getClass().getName() + " Object {" + newLine);
		result.append(" id: ").append( this.id );
		result.append(" severity: ").append( this.severity );
		result.append(" type: ").append( this.type );
		result.append(" title: ").append( this.title );
		result.append(" description: ").append( this.description );
		result.append(" imgSrc: ").append( this.imgSrc );
		// start and end are dereferenced here, so toString needs both calendars set.
		result.append(" start: ").append( this.start.getTime() );
		result.append(" end: ").append( this.end.getTime() );
		result.append("}");

		return result.toString();
	}

	public Calendar getEnd()
	{
		return this.end;
	}

	public Alert setSeverity(int severity)
	{
		this.severity = severity;
		return this;
	}

	public Alert setType(int value)
	{
		this.type = value;
		return this;
	}

	/**
	 * Sorts ascending by severity, then by start: severity 1 comes before severity 3, and two
	 * severity-2 alerts come in order of their start times.
	 */
	@Override
	public int compareTo(Alert arg0)
	{
		if( this.severity > arg0.severity )
			return 1;
		if( this.severity < arg0.severity )
			return -1;
		else
			return this.start.compareTo(arg0.start);
	}

	@Override
	public boolean equals(Object obj)
	{
		if( obj instanceof Alert )
		{
			Alert other = (Alert)obj;
			// The two inequalities together mean equal severity; id, title, description and end
			// are ignored, so alerts with the same severity and start are equal.
			return ( this.severity <= other.severity ) && ( this.severity >= other.severity ) && this.start.equals(other.start);
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// Built from the fields equals compares, so equal alerts hash alike; id may be null.
		return 31 * this.severity + this.start.hashCode();
	}

	@Override
	public int compare(Alert lhs, Alert rhs)
	{
		if( lhs.severity > rhs.severity )
			return 1;
		else if( lhs.severity < rhs.severity )
			return -1;
		else
			return lhs.start.compareTo(rhs.start);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// This field order is the wire format, and the Parcel constructor reads it back in exactly
		// this sequence, so a field must be added or moved in both places. Calendars go through
		// writeValue, which stores them as Serializable objects.
		dest.writeString( id );
		dest.writeString( description );
		dest.writeString( imgSrc );
		dest.writeString( title );
		dest.writeValue(start);
		dest.writeValue(end);
		dest.writeInt( severity );
		dest.writeInt( type );
	}

	public Alert(Parcel in)
	{
		id = in.readString();
		description = in.readString();
		imgSrc = in.readString();
		title = in.readString();
		// readValue needs a class loader to restore the serialized Calendar written by
		// writeToParcel.
		start = (Calendar) in.readValue(Calendar.class.getClassLoader());
		end = (Calendar) in.readValue(Calendar.class.getClassLoader());
		severity = in.readInt();
		type = in.readInt();
	}

	public static final Parcelable.Creator<Alert> CREATOR = new Parcelable.Creator<Alert>() {
		@Override
		public Alert createFromParcel(Parcel source) {
			return new Alert( source ); }
		@Override
		public Alert[] newArray(int size) {
			return new Alert[size]; }
	};

}
