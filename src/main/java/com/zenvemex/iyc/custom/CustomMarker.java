package com.zenvemex.iyc.custom;

import com.zenvemex.iyc.model.database.entity.Request;

/**
 * A request shown as a map marker. index is the request's index in the list the map was
 * drawn from; it becomes the marker title, which the maps read back on a marker click.
 */
public class CustomMarker
{
	public Request request;
	public int index;

	public CustomMarker(Request request, int index)
	{
		this.request = request;
		this.index = index;
	}
}
