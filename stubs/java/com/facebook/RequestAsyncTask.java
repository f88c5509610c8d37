/*
 * Stand-in for the Facebook SDK 3.x RequestAsyncTask: runs a stand-in "me" request off the main
 * thread and hands the GraphUser (null unless the session is open) to the callback on it.
 */
package com.facebook;

import android.os.AsyncTask;

import com.facebook.model.GraphUser;

public class RequestAsyncTask extends AsyncTask<Void, Void, GraphUser>
{
	private final Session session;
	private final Request.GraphUserCallback callback;

	RequestAsyncTask(Session session, Request.GraphUserCallback callback)
	{
		this.session = session;
		this.callback = callback;
	}

	@Override
	protected GraphUser doInBackground(Void... params)
	{
		return session.isOpened() ? Request.me(session) : null;
	}

	@Override
	protected void onPostExecute(GraphUser user)
	{
		callback.onCompleted(user, new Response());
	}
}
