/*
 * Request parameters with no fields; writing one to a Parcel writes nothing.
 */
package com.priravia.io;

import android.os.Parcel;

public class TTSAudioRequestParams extends RequestParams {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}

}
