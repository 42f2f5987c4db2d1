package com.telnedex.boingolib;

/**
 * Interface definition for a callback to be invoked when a Telnedex network event occurs
 */ 

public interface OnTelnedexEventListener
{
    /**
     * Implementations receive only booleans and counts; no network type, status code or network
     * name is passed through these callbacks.
     */
    public void onNetworkAvailable(boolean useTelnedex);
	
	/*  
	 *  authResult  true - on successful authentication, false - on auth failure
	 */
	public void onConnectComplete(boolean authResult);
	
	/*
	   indexAttempt = index of an auth attempt (starts with 1 up to indexAttemptCount)
	   countAttempt = total number of auth attempts that is possible for the select SID or Login name
	*/
	public void onConnectProgress(boolean useTelnedex, int indexAttempt, int countAttempt);
	
	/*
	   Tells the Telnedex lib dialog user interface there is auto-connect has started
	 */
	public void onAutoConnectStart();
}
