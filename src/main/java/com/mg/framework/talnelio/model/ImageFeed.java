/*
 * Describes a set of weather images with a base address, a refresh date and a prediction count,
 * and moves it between Android components as a Parcel. Both constructors create the image list,
 * which toString and writeToParcel rely on. The image count is written ahead of the images so the
 * reader can size its list.
 */
package com.mg.framework.talnelio.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ImageFeed implements Parcelable {

	private Calendar mRefreshDate;
	private List<WeatherImage> mImages;
	private String mBaseurl;
	private int mPredictionSize;

	@SuppressWarnings("unused")
	private ImageFeed() {
		// Starts with an empty list that has room for 16 images.
		mImages = new ArrayList<>(16);
	}


	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		String newLine = System.getProperty("line.separator");

		result.append(this.getClass().getName() + " Object {" + newLine);
		result.append(" mRefreshDate: ").append( mRefreshDate != null ? mRefreshDate.getTime() : "null" );
		result.append(" mBaseurl: ").append( this.mBaseurl );
		result.append(" mPredictionSize: ").append( this.mPredictionSize );
		result.append(" images: ").append( this.mImages.size() );
		result.append("}");

		return result.toString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mBaseurl);
		dest.writeValue(mRefreshDate);
		dest.writeInt(mPredictionSize);
		// This count comes before the typed array, which also records its own length, so the
		// Parcel constructor must read this int before the images.
		dest.writeInt(mImages.size());
		dest.writeTypedArray(mImages.toArray(new WeatherImage[mImages.size()]), flags);
	}

	public ImageFeed(Parcel in)
	{
		mBaseurl = in.readString();
		mRefreshDate = (Calendar) in.readValue(Calendar.class.getClassLoader());
		mPredictionSize = in.readInt();
		final int size = in.readInt();
		// Uses the count read above to size the list before readTypedList fills it.
		mImages = new ArrayList<>(size);
		// readTypedList fills the empty list with the parceled images in their written order.
		in.readTypedList(mImages, WeatherImage.CREATOR);
	}

	public static final Parcelable.Creator<ImageFeed> CREATOR = new Parcelable.Creator<ImageFeed>() {
		@Override
		public ImageFeed createFromParcel(Parcel source) {
			return new ImageFeed(source);
		}

		@Override
		public ImageFeed[] newArray(int size) {
			return new ImageFeed[size];
		}
	};

}
