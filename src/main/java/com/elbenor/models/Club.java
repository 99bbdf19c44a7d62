/*
 * Pairs a name with an Android Bitmap image, both set by the constructor.
 */
package com.elbenor.models;

import android.graphics.Bitmap;

public class Club
{
	public String name;
	public Bitmap img;
	
	public Club(String name, Bitmap img)
	{
		this.img = img;
		this.name = name;
	}
}
