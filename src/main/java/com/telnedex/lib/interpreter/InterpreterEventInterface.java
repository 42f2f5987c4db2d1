/*
 * Declares the callbacks an interpreter uses for scripts, credentials, status, questions and
 * messages, plus a mutable credentials holder passed to onGetCredentials.
 */
package com.telnedex.lib.interpreter;

/**
 * Events from the Interpreter.
 */
public interface InterpreterEventInterface {
	String onResolveScript(String s);

	boolean onGetCredentials(SecurityToken securityToken);

	void onStatus(int statusType, String s);

	String onAsk(int questionType, String question, int providerId);

	int onTell(int messageType, String s, int providerId);

	public static class SecurityToken {
		public String mTokenType;
		public String mUsername;
		public String mPassword;
		public String mPrefix;
		public String mRealm;
		public String mCertificate;
		
		/**
		 * Every field except the token type starts as an empty string, never null.
		 */
		public SecurityToken(String tokenType) {
			mTokenType=tokenType;
			mUsername="";
			mPassword="";
			mPrefix="";
			mRealm="";
			mCertificate="";
		}
	}
}
