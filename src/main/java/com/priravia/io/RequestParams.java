/*
 * Parcelable base type that the params in a result bundle are cast to.
 */
package com.priravia.io;

import android.os.Parcelable;

public abstract class RequestParams implements Parcelable{
	
}
