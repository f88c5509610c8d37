package com.zenvemex.iyc.service;

/**
 * E-mail login itself runs through ConfigurationService.loginUser; this holds what the login
 * screen offers when that login needs the user's choice.
 */
public class LoginService {

	/**
	 * Implemented by the screen that runs the e-mail login (LoginActivity).
	 */
	public static interface LoginDelegate {

		/** The server does not know the e-mail (code "901"): offer to register with these credentials. */
		public void showRegisterDialog(String email, String pass);

		/** The credentials were refused (invalid_grant): offer to recover the password. */
		public void showRecoverPasswordDialog();
	}
}
