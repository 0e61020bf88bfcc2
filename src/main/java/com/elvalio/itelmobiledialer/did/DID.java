/*
 * Holds one global number. Depending on the constructor, it is either a subscribed number with
 * owner, forwarding target and expiry, or an offered number with its rate. Identity rests on didID
 * alone, so two instances with the same ID are equal and hash alike. Being Serializable lets a DID
 * travel in fragment arguments.
 */
package com.elvalio.itelmobiledialer.did;

import java.io.Serializable;

public class DID implements Serializable
{
	private String didID;
	private String didOwner;
	private String didNumber;
	private String forwardedNumber;
	private String expireDate;
	private String rate;

	public DID(String didID, String didOwner, String didNumber, String forwardedNumber, String expireDate)
	{
		this.didID = didID;
		this.didOwner = didOwner;
		this.didNumber = didNumber;
		this.forwardedNumber = forwardedNumber;
		this.expireDate = expireDate;
	}

	/**
	 * Used for numbers offered for purchase; owner, forwarded number and expire date stay null.
	 */
	public DID(String didID, String didNumber, String rate)
	{
		this.didID = didID;
		this.didNumber = didNumber;
		this.rate = rate;
	}

	public String getDidID()
	{
		return didID;
	}

	public String getDidOwner()
	{
		return didOwner;
	}

	public String getDidNumber()
	{
		return didNumber;
	}

	public String getForwardedNumber()
	{
		return forwardedNumber;
	}

	/**
	 * This is the only mutable field, and equals and hashCode ignore it, so changing it does not
	 * move the object within a hash-based collection.
	 */
	public void setForwardedNumber(String forwardedNumber)
	{
		this.forwardedNumber = forwardedNumber;
	}

	public String getExpireDate()
	{
		return expireDate;
	}

	public String getRate()
	{
		return rate;
	}

	@Override
	public boolean equals(Object o)
	{
		if( this == o )
		{
			return true;
		}
		if( !(o instanceof DID) )
		{
			return false;
		}
		String otherID = ((DID) o).didID;
		// Compares IDs in a way that handles null; two DIDs that both have a null ID count as
		// equal.
		return didID == null ? otherID == null : didID.equals(otherID);
	}

	@Override
	public int hashCode()
	{
		return didID == null ? 0 : didID.hashCode();
	}
}
