package com.zenvemex.iyc.util;

/**
 * Asked by the list and grid fragments to fetch the requests again (pull to refresh). The host
 * answers through the fragments' update methods.
 */
public interface RequestReloadDelegate
{
	void reloadRequests();
}
