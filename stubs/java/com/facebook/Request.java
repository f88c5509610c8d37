/*
 * Stand-in for the Facebook SDK 3.x Request: answers the "me" request on the device with the
 * Facebook user the stand-in holds (by default "Local User", local.user@example.com; a test sets
 * another with setMe). The user's id is made from the e-mail, so it is the same on every run; the
 * e-mail is only given to a session that has the "email" permission, as Facebook does.
 */
package com.facebook;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Request
{
	public interface GraphUserCallback
	{
		void onCompleted(GraphUser user, Response response);
	}

	private static String firstName = "Local";
	private static String lastName = "User";
	private static String email = "local.user@example.com";

	/**
	 * Stand-in only: the Facebook user that the device is signed in as.
	 */
	public static synchronized void setMe(String firstName, String lastName, String email)
	{
		Request.firstName = firstName;
		Request.lastName = lastName;
		Request.email = email;
	}

	public static RequestAsyncTask executeMeRequestAsync(Session session, GraphUserCallback callback)
	{
		RequestAsyncTask task = new RequestAsyncTask(session, callback);
		task.execute();
		return task;
	}

	static synchronized String meId()
	{
		return String.valueOf(100000000000000L + (email.toLowerCase(Locale.US).hashCode() & 0x7fffffffL));
	}

	static synchronized GraphUser me(Session session)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", meId());
		map.put("first_name", firstName);
		map.put("last_name", lastName);
		map.put("name", firstName + " " + lastName);
		if (session.getPermissions().contains("email"))
		{
			map.put("email", email);
		}
		return new MapGraphUser(map);
	}

	private static final class MapGraphUser implements GraphUser
	{
		private final Map<String, Object> map;

		MapGraphUser(Map<String, Object> map)
		{
			this.map = map;
		}

		@Override
		public String getId()
		{
			return (String) map.get("id");
		}

		@Override
		public String getFirstName()
		{
			return (String) map.get("first_name");
		}

		@Override
		public String getLastName()
		{
			return (String) map.get("last_name");
		}

		@Override
		public String getBirthday()
		{
			return (String) map.get("birthday");
		}

		@Override
		public Map<String, Object> asMap()
		{
			return map;
		}
	}
}
