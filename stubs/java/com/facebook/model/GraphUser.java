/*
 * Stand-in for the Facebook SDK 3.x GraphUser: the Facebook user a stand-in "me" request answers.
 */
package com.facebook.model;

import java.util.Map;

public interface GraphUser
{
	String getId();

	String getFirstName();

	String getLastName();

	String getBirthday();

	Map<String, Object> asMap();
}
