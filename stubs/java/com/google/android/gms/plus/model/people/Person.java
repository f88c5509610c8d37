/*
 * Stand-in for Google Play services Plus Person: a Google+ profile (id, name, image).
 */
package com.google.android.gms.plus.model.people;

public interface Person
{
	String getId();

	Name getName();

	Image getImage();

	interface Name
	{
		String getGivenName();

		String getFamilyName();
	}

	interface Image
	{
		String getUrl();
	}
}
