/*
 * Holds the alerts known for one location together with their update time, and moves them between
 * Android components as a Parcel. validContent judges freshness against a time the caller
 * supplies. The alert array is parceled through Alert.CREATOR. The user data object stays in
 * memory only.
 */
package com.mg.framework.talnelio.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mg.framework.talnelio.plattform.Log;

import java.util.Calendar;

public class CityAlert implements Parcelable
{
	/**
	 * Set to the current time at construction, so a new instance counts as fresh until setUpdated
	 * replaces it.
	 */
	private Calendar mUpdated;
	private Location mLocation;
	private int mLocationId;
	private Alert[] mAlerts;

	private Object mUserData;

	public CityAlert() {
		mUpdated = Calendar.getInstance();
	}

	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		String nweLine = System.getProperty("line.separator");

		result.append(this.getClass().getName() + " Object {" + nweLine);
		result.append(" mUpdated: ").append( mUpdated != null ? mUpdated.getTime() : "null" );
		result.append(" mAlerts: ").append( mAlerts != null ? mAlerts.toString() : "null" );
		result.append(" mLocation: ").append( this.mLocation );
		result.append(" mLocationId: ").append( this.mLocationId );
		result.append(" mUserData: ").append( this.mUserData );
		result.append("}");

		return result.toString();
	}

	public Location getLocation() { return this.mLocation; }
	public void setAlerts(Alert[] alerts) { this.mAlerts = alerts; }
    public CityAlert setLocation(Location location) { this.mLocation = location; return this; }
	public void setId(int id) { this.mLocationId = id; }
	public void setUpdated(Calendar value) { this.mUpdated = value; }
	/**
	 * Builds a new Calendar from epoch milliseconds instead of changing one that may be shared.
	 */
	public void setUpdated(long time) { this.mUpdated = Calendar.getInstance(); this.mUpdated.setTimeInMillis(time); }
	public CityAlert setData(Object data) { mUserData = data; return this; }

	/**
	 * Moves testDate back by 60 minutes in place, so the caller's Calendar changes. With testDate
	 * at 12:00 the limit is 11:00: an update at 10:59 is out of date, and one at 11:00 or later
	 * stays valid. A null update time counts as valid.
	 */
	public boolean validContent(Calendar testDate) {
		boolean valid = true;
		testDate.add(Calendar.MINUTE, -60);
		if ((mUpdated != null) && (mUpdated.before(testDate))) {
			Log.v("CityAlert", "validContext out-of-date update date " + mUpdated.getTime());
			valid = false;
		}
		return valid;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The order must match the Parcel constructor: location, update time, id, alerts.
		// mUserData is not written, so it is null after unparceling.
		dest.writeParcelable( mLocation, flags);
		dest.writeValue( mUpdated );
		dest.writeInt(mLocationId);
		// A null alert array is written as a marker and comes back as null from createTypedArray.
		dest.writeTypedArray( mAlerts, flags );
	}

	public CityAlert(Parcel in)
	{
		this.mLocation = in.readParcelable(Location.class.getClassLoader());
		mUpdated = (Calendar) in.readValue( Calendar.class.getClassLoader() );
		mLocationId = in.readInt();
		mAlerts = in.createTypedArray(Alert.CREATOR);
	}

	public static final Parcelable.Creator<CityAlert> CREATOR = new Parcelable.Creator<CityAlert>() {
		@Override
		public CityAlert createFromParcel(Parcel source) {
			return new CityAlert( source );
		}
		@Override
		public CityAlert[] newArray(int size) {
			return new CityAlert[size];
		}
	};
}
