/*
 * Models one message and its metadata: bodies, subject, sender, recipient key, id, read and delete
 * times, flags and attachments. Identity rests on the id and content fields: equals, hashCode and
 * compareTo all dereference mId, so it must be set before a message is compared, hashed or sorted.
 * Attachments can be flattened into one string with attachmentsToString and rebuilt with
 * attachmentsFromString, which together define the storage format. Flags live in a set, so setting
 * one twice keeps a single entry.
 */
package com.obledor.smartphone;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;

public class Message implements Comparable<Message>, Cloneable
{
	/**
	 * Shared zero-length array handed to toArray, so getFlags gets back an array sized to the flag
	 * set.
	 */
	private static final Flag[]	EMPTY_FLAG_ARRAY	= new Flag[0];
	
	protected String 	mSubject;
	protected String mShortBody;
	protected String mFullBody;
	protected HashSet<Flag>	mFlags = new HashSet<Flag>();
	protected boolean mIsNew = false;
	protected long	mReadTime = 0;
	protected long mDeleteTime = 0;
	protected Sender mSender;
	protected long mInternalDate;
	protected String mId;
	protected String mSentTo;
	protected String mRecipientKey;
	protected String mPerform;

	public static String PERFORM_SMS = "SMS";

	/**
	 * Non-static inner class, so each Attachment needs an enclosing Message; newAttachment
	 * supplies one for code outside this class.
	 */
	public class Attachment
	{
		private String id;
		private String name;
		private int size;
		private String type;
		private String url;

		public Attachment()
		{
		}

		public Attachment(String id, String name, int size, String type, String url)
		{
			this.id = id;
			this.name = name;
			this.size = size;
			this.type = type;
			this.url = url;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getSize() {
			return size;
		}

		public void setSize(int size) {
			this.size = size;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}

	/**
	 * Separator between attachment entries in the serialized form; fields inside an entry are
	 * separated by ";".
	 */
	final String ATTACHMENT_SEP = "~~";
	protected ArrayList<Attachment> attachments;

	/**
	 * Strings start empty rather than null because equals calls equals on the short body and
	 * recipient key, and hashCode hashes them directly; mId is not set here.
	 */
	public Message()
	{
		attachments = new ArrayList<Attachment>();
        mShortBody = "";
        mFullBody = "";
        mRecipientKey = "";
        mSentTo="";
	}

	/**
	 * Compares short body, full body, subject, read time, delete time, recipient key and id; full
	 * body and subject may be null on both sides. Flags, sender, attachments and dates are not
	 * compared.
	 */
	public boolean equals(Object o)
	{
		boolean result = false;
		if (o != null && o instanceof Message){
			Message c = (Message)o;
			result = (getShortBody().equals(c.getShortBody())
					&& (getFullBody()==null ? c.getFullBody()==null : getFullBody().equals(c.getFullBody()))
					&& (getSubject()==null ? c.getSubject()==null : getSubject().equals(c.getSubject()))
					&& getReadTime()==c.getReadTime() &&  getDeleteTime()==c.getDeleteTime() && getRecipientKey().equals(c.getRecipientKey()) && mId.equals(c.getId()));
		}
		return result;
	}
	
	/**
	 * Hashes only the id, short body, full body and recipient key, all of which equals also
	 * compares, so equal messages get equal hashes.
	 */
	public int hashCode(){
		int result = 1;
		result = 31 * result + mId.hashCode();					
		result = 31 * result + mShortBody.hashCode();
		result = 31 * result + (mFullBody == null ? 0 : mFullBody.hashCode());
		result = 31 * result + mRecipientKey.hashCode();
		return result;
	}

	/**
	 * Orders messages by id string alone, lexicographically, so "10" sorts before "9".
	 */
	public int compareTo(Message e) {
		return mId.compareTo(e.getId());
	}
	
	public String getShortBody() {
		return mShortBody;
	}
	
	public void setShortBody(String shortBody) {
	    mShortBody = shortBody;
	}
	
	public String getFullBody() {
		return mFullBody;
	}
	
	/**
	 * Strips every newline, so "a\nb" is stored as "ab"; null is stored as null.
	 */
	public void setFullBody(String fullBody) {
		if(fullBody!=null)
			mFullBody = fullBody.replace("\n","");
		else
			mFullBody = fullBody;
	}

	public String getSubject() {
	    return mSubject;
	}
	
	public void setSubject(String subject) {
	    mSubject = subject;
	}

	public String getSentTo() {
		return mSentTo;
	}

	public void setSentTo(String sentTo) {
		mSentTo = sentTo;
	}

	public ArrayList<Attachment> getAttachments()
	{
		return attachments;
	}

	public void setAttachments(ArrayList<Attachment> attachments)
	{
		this.attachments = attachments;
	}

	public Message.Attachment newAttachment()
	{
		return new Attachment();
	}

	public void addAttachment(String id, String name, int size, String type, String url)
	{
		attachments.add(new Attachment(id, name, size, type, url));
	}

	public void addAttachment(Attachment urlAttachment)
	{
		attachments.add(urlAttachment);
	}
	

	public String getRecipientKey() {
		return mRecipientKey;
	}
	
	public void setRecipientKey(String recipientKey) {
	    mRecipientKey = recipientKey;
	}

	public String getPerform()
	{
		return mPerform;
	}

	public void setPerform(String perform)
	{
		this.mPerform = perform;
	}

	/**
	 * Case-insensitive, so "sms" also counts; a null perform value gives false.
	 */
	public boolean isSMS(){
		return PERFORM_SMS.equalsIgnoreCase(mPerform);
	}

	public Sender getSender() 
	{
		return mSender;
	}

	public void setSender(Sender sender) 
	{
		this.mSender = sender;
	}


	public String getId()
	{
		return mId;
	}

	public void setId(String id)
	{
		mId = id;
	}

	public long getInternalDate()
	{
		return mInternalDate;
	}

	public void setInternalDate(long internalDate)
	{
		mInternalDate = internalDate;
	}

	/**
	 * Returns a new array whose order follows the HashSet and is not defined.
	 */
	public Flag[] getFlags()
	{
		return mFlags.toArray(EMPTY_FLAG_ARRAY);
	}

	public void setFlag(Flag flag, boolean set)
		throws MessagingException
	{
		if (set)
		{
			mFlags.add(flag);
		}
		else
		{
			mFlags.remove(flag);
		}
	}


	public void setFlags(Flag[] flags, boolean set)
		throws MessagingException
	{
		for (Flag flag : flags)
		{
			setFlag(flag, set);
		}
	}

	public boolean isSet(Flag flag)
	{
		return mFlags.contains(flag);
	}

	public boolean getIsNew()
	{
		return mIsNew;
	}
	
	public void setIsNew(boolean isNew)
	{
	    mIsNew = isNew;
	}
	
	public long getReadTime()
	{
		return mReadTime;
	}
	
	public void setReadTime(long time)
	{
	    mReadTime = time;
	}

	public long getDeleteTime()
	{
		return mDeleteTime;
	}

	public void setDeleteTime(long deleteTime)
	{
		mDeleteTime = deleteTime;
	}
	
	/**
	 * A read time of 0 means unread; setReadTime(0) marks a message unread again.
	 */
	public boolean getWasRead()
	{
		return (mReadTime!=0);
	}
	
	public void setWasRead()
	{
	    Timestamp readTime = new Timestamp(System.currentTimeMillis());
	    mReadTime = readTime.getTime();
	}

	
    @Override
    public Message clone() 
       {
        Message result = null;
        
        try 
        {
            result = (Message) super.clone();
        } 
        
        catch(CloneNotSupportedException e)
        {
            System.out.println("Cloning not allowed.");
            result = this;
        }
        return result;
    }

	/**
	 * Writes each attachment as id;size;type;url;name and joins entries with "~~", e.g.
	 * "a1;10;image/png;u1;pic~~a2;5;text/plain;u2;doc".
	 */
	public String attachmentsToString()
	{
		StringBuilder result = new StringBuilder();
		for (Attachment attachment : attachments)
		{
			if(result.length()>0)
				result.append(ATTACHMENT_SEP);
			result.append(attachment.getId());
			result.append(";");
			result.append(attachment.getSize());
			result.append(";");
			result.append(attachment.getType());
			result.append(";");
			result.append(attachment.getUrl());
			result.append(";");
			result.append(attachment.getName());
		}
		return result.toString();
	}

	/**
	 * Replaces the current list. Entries with fewer than five ";"-separated fields are skipped, so
	 * an empty string leaves no attachments, and only the first five fields are read. A
	 * non-numeric size field makes parseInt throw NumberFormatException.
	 */
	public void attachmentsFromString(String attachmentsStr)
	{
		attachments.clear();
		String[] entries = attachmentsStr.split(ATTACHMENT_SEP);
		for (String entry : entries)
		{
			String[] fields = entry.split(";");
			if (fields.length >= 5)
			{
				int size = Integer.parseInt(fields[1]);
				// Field order differs from the constructor's: fields are id, size, type, url,
				// name, while the constructor takes id, name, size, type, url.
				addAttachment(fields[0], fields[4], size, fields[2], fields[3]);
			}
		}
	}
}
