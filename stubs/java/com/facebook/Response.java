/*
 * Stand-in for the Facebook SDK 3.x Response: the answer to a stand-in Graph request. The stand-in
 * answers from the device, so there is nothing in it besides the GraphUser handed to the callback.
 */
package com.facebook;

public class Response
{
	Response()
	{
	}
}
