/*
 * Stand-in for Google Play services Plus: the account and profile of a stand-in GoogleApiClient.
 * The profile is made on the device from the account name: a stable numeric id from the name, the
 * given name from the part before '@' up to the first '.', the family name from the rest (each
 * dot-separated word capitalised, none if there is no rest), and no image URL.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

import java.util.Locale;

public final class Plus
{
	public static final Api API = new Api();
	public static final Scope SCOPE_PLUS_LOGIN = new Scope();
	public static final Scope SCOPE_PLUS_PROFILE = new Scope();

	public static final Account AccountApi = new Account()
	{
		@Override
		public String getAccountName(GoogleApiClient client)
		{
			return client.getAccountName();
		}

		@Override
		public void clearDefaultAccount(GoogleApiClient client)
		{
			client.clearDefaultAccount();
		}
	};

	/**
	 * Null while the client is not connected.
	 */
	public static final People PeopleApi = new People()
	{
		@Override
		public Person getCurrentPerson(GoogleApiClient client)
		{
			return client.isConnected() ? new AccountPerson(client.getAccountName()) : null;
		}
	};

	private Plus()
	{
	}

	private static final class AccountPerson implements Person, Person.Name, Person.Image
	{
		private final String id;
		private final String givenName;
		private final String familyName;

		AccountPerson(String accountName)
		{
			String name = accountName.toLowerCase(Locale.US);
			id = String.valueOf(100000000000L + (name.hashCode() & 0x7fffffffL));
			int at = name.indexOf('@');
			String[] parts = (at < 0 ? name : name.substring(0, at)).split("\\.");
			givenName = capitalize(parts[0]);
			String family = null;
			for (int i = 1; i < parts.length; i++)
			{
				family = (family == null ? "" : family + " ") + capitalize(parts[i]);
			}
			familyName = family;
		}

		private static String capitalize(String text)
		{
			return text.isEmpty() ? text : text.substring(0, 1).toUpperCase(Locale.US) + text.substring(1);
		}

		@Override
		public String getId()
		{
			return id;
		}

		@Override
		public Name getName()
		{
			return this;
		}

		@Override
		public Image getImage()
		{
			return this;
		}

		@Override
		public String getGivenName()
		{
			return givenName;
		}

		@Override
		public String getFamilyName()
		{
			return familyName;
		}

		@Override
		public String getUrl()
		{
			return null;
		}
	}
}
