/*
 * Groups the checked exceptions of the HTTP layer. Every specific error extends the nested
 * HTTPException, so callers can catch that one base or a single cause. Each subclass fixes its own
 * message, which toString prefixes with "HTTPException: ".
 */
package com.telnedex.lib.http;

/**
 * HTTPExceptions class
 *
 */
public final class HTTPExceptions
{
	/**
	 * The class only holds nested types, and being final with a protected constructor it can only
	 * be created from this package.
	 */
	protected HTTPExceptions()
	{
	}
	
	private static int HTTPExceptionErrorBase = 0x1000;
    
	public static class HTTPException extends Exception
	{
		private static final long serialVersionUID = 1L;
		
		public HTTPException()
		{
		    super();
		}
		
		public HTTPException(String message)
		{
		    super(message);
		}
	
		public String toString()
		{
		    return "HTTPException: "+getMessage();
		}
	}
	
	public static final class DefaultHTTPException extends HTTPException
	{
		public DefaultHTTPException()
		{
			super("Default HTTP Exception");
		}
	}
	
	public static final class UnauthorizedHTTPException extends HTTPException
	{
		public UnauthorizedHTTPException()
		{
			super("Invalid Credentials");
		}
	}
	
	public static final class InitializeException extends HTTPException
	{
	    public InitializeException()
	    {
	    	super("Could not initialize");
	    }
	    
	    /**
	     * HTTPManager uses this form with its own message when authentication is requested without
	     * both a user name and a password.
	     */
	    public InitializeException(String msg)
	    {
	    	super(msg);
	    }
	}
	
	public static final class DNSException extends HTTPException
	{
	    public DNSException()
	    {
	    	super("Could not resolve DNS");
	    }
	}
	
	public static final class ConnectionUnavailableException extends HTTPException
	{
	    public ConnectionUnavailableException()
	    {
	    	super("Connection not available");
	    }
	}
	
	/**
	 * Thrown by GetUrl and PostUrl when the manager's state is not REQ_IDLE at entry.
	 */
	public static final class RequestInProgressException extends HTTPException
	{
	    public RequestInProgressException()
	    {
	    	super("HTTP Request In Progress");
	    }
	}
    
	public static final class TimeoutException extends HTTPException
	{
	    public TimeoutException()
	    {
	    	super("Operation timed out");
	    }
	    
	}
	
	/**
	 * Raised by a request's init; HTTPManager puts its state back to REQ_IDLE before rethrowing
	 * it.
	 */
	public static final class HTTPSSLException extends HTTPException      
	{

		public HTTPSSLException()
		{
			super("SSL registry trust schemes could not be set");
		}

	}
	
	/**
	 * Thrown when the engine allows only WiFi, the caller has not allowed cellular data and the
	 * device is not on WiFi.
	 */
	public static final class NonWiFiBearerNotSupportedException extends HTTPException      
	{
		public NonWiFiBearerNotSupportedException()
		{
			super("Does not support HTTP data over any other bearer other than WiFi");
		}
	}

}
