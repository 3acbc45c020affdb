/*
 * Checked exception for messaging operations that carries a message, an optional cause and a
 * permanent-failure flag. The flag defaults to false, can be set through a constructor or the
 * setter, and is read through isPermanentFailure.
 */
package com.obledor.smartphone;

public class MessagingException extends Exception 
{

	public static final long serialVersionUID = -1;
	
	boolean permanentFailure = false;
	
	public MessagingException(String s)
	{
		super(s);
	}
	public MessagingException(String message, Throwable throwable) 
	{
		super(message, throwable);
	}

	
	public MessagingException(String s, boolean permanentSendFailure)
	{
		super(s);
		permanentFailure = permanentSendFailure;
	}
	
	public MessagingException(String message, boolean permanentFailure, Throwable throwable) 
	{
		super(message, throwable);
		this.permanentFailure = permanentFailure;
	}

	
	public boolean isPermanentFailure() 
	{
		return permanentFailure;
	}

	
	public void setPermanentFailure(boolean permanentSendFailure)
	{
		this.permanentFailure = permanentSendFailure;
	}	
}
