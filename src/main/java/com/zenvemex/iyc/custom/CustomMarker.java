package com.zenvemex.iyc.custom;

import com.zenvemex.iyc.model.database.entity.Request;

/**
 * A request shown as a map marker. request_id is the request's index in the list the map was
 * drawn from; it becomes the marker title, which the maps read back on a marker click.
 */
public class CustomMarker
{
	public Request request;
	public int request_id;

	public CustomMarker(Request request, int request_id)
	{
		this.request = request;
		this.request_id = request_id;
	}
}
