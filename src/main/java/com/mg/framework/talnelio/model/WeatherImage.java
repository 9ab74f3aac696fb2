/*
 * Describes a weather image by file name, date text and area, and carries it between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor handle the four fields in
 * the same order (filename, dateStr, area, date), and the two must stay in step. CREATOR is the
 * factory Android uses to rebuild instances.
 */
package com.mg.framework.talnelio.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class WeatherImage  implements  Parcelable  {


	private String filename;
	private Calendar date;
	private final String area;
	private final String dateStr;
    
    
    /**
     * aName and aArea are cast, so they must be Strings or null. aDateStr goes through toString
     * and must be non-null.
     */
    public WeatherImage(CharSequence aName, CharSequence aDateStr, 
    		CharSequence aArea) {
		filename = (String) aName;
		dateStr = aDateStr.toString();
		area = (String) aArea;
    	
	}

	public String getFilename() {
		return filename;
	}

	@Override
	public String toString() {
			  final StringBuilder result = new StringBuilder();
			  final String newLine =  System.getProperty("line.separator");
			  
			  result.append( this.getClass().getName() );
			  result.append( " Object {" + newLine);
			  result.append( " filename: ").append(filename);
			  result.append( " dateStr: ").append(dateStr);
			  result.append( " area: ").append(area);
			  result.append( " date: ").append(date != null ? date.getTime() : "null");
			  result.append("}");
			  
			  return result.toString();
		}		
		// parcelling part
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(filename);
            dest.writeString(dateStr);
            dest.writeString(area);
            dest.writeValue(date);
        }

		public static final Parcelable.Creator<WeatherImage> CREATOR
				= new Parcelable.Creator<WeatherImage>() {
			@Override
			public WeatherImage createFromParcel(Parcel source) {
				return new WeatherImage(source);
			}

			@Override
			public WeatherImage[] newArray(int size) {
				return new WeatherImage[size];
			}
		};

        // De-parcel object
        public WeatherImage(Parcel in) {
			filename = in.readString();
			dateStr = in.readString();
			area = in.readString();
			// Read with Calendar's class loader to match writeValue; in this class date is
			// assigned only here.
			date = (Calendar) in.readValue(Calendar.class.getClassLoader());
        }



}
