/*
 * Runs a background thread that sends one request at a time to a server and keeps the decoded
 * reply for other threads to read. A caller queues a profile or emergency request with a send
 * method, which moves mStatus from READY to DATA_SET. The run loop picks it up, marks it BUSY and
 * calls processMessage. That method encodes the request into shared buffers, sends it through
 * Utils.SendDataTo, checks and decodes the reply in the same buffers, and stores the result under
 * mDataLock. The caller polls processRequest, which returns a finished status once and then resets
 * the requester to READY.
 */
package evvadex.huntress;

import evvadex.engine.Utils;
import evvadex.huntress.DataHolder.SaveDataProfile;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class OnlineRequester extends Thread {
	
	/**
	 * STATUS_DATA_SET stays private because processRequest never returns it and reports it as
	 * STATUS_BUSY; the success codes 10 to 15 share the same mStatus value.
	 */
	public static final int STATUS_READY  = 0;
	public static final int STATUS_BUSY   = 1; 
	public static final int STATUS_FAILED = 2;
	private static final int STATUS_DATA_SET = 3;

	public static final int STATUS_SUCCESS_USER_PROFILE   = 10;
	public static final int STATUS_SUCCESS_EMERGENCY      = 12;
	public static final int STATUS_SUCCESS_NEWNAME   	  = 13;
	public static final int STATUS_SUCCESS_NO_RECORD      = 15;

	/**
	 * A request type is written as a 4-byte int at the start of each request, and the first byte
	 * of a decoded reply is compared against these same values.
	 */
	public static final int REQTYPE_NONE                  = 0;
	public static final int REQTYPE_USERPROFILE           = 2;
	public static final int REQTYPE_EMERGENCY_ALL_PROFILES= 3;
	public static final int REQTYPE_USERPROFILE_NAME      = 5;
	public static final int REQTYPE_NO_RECORD 	      	  = 6;
	
	/**
	 * Handshake between threads: a caller moves it from READY to DATA_SET, run moves DATA_SET to
	 * BUSY, processMessage sets FAILED or a success code, and processRequest returns that code
	 * once and resets it to READY.
	 */
	private AtomicInteger mStatus = new AtomicInteger( STATUS_READY );

	/**
	 * Holds the last value handed out by processRequest, or BUSY straight after a send, so
	 * getStatus can answer without reading mStatus.
	 */
	private int mGotStatus = STATUS_READY;
	
	
	/**
	 * Returns false unless the requester is READY, so only one request is ever queued. The message
	 * gets a new SaveDataProfile filled from p by Hub.Data.copyProfile rather than the caller's
	 * object, and an empty imei.
	 */
	public boolean sendRequestProfile( SaveDataProfile p )
		{
		int status = STATUS_DATA_SET;
		
		if ( mStatus.get() != STATUS_READY )
			return false;
		
		SaveDataProfile sd = new SaveDataProfile();
		Hub.Data.copyProfile( sd, p );
		
		mMsgLock.lock();
		try
			{
			mMsg.imei = "";
			mMsg.type = REQTYPE_USERPROFILE;
			mMsg.profile = sd;
			}
		finally
			{
			mMsgLock.unlock();
			}

		// This is set only after the message is written and unlocked, because run starts reading
		// mMsg as soon as it sees DATA_SET.
		mStatus.set( status );
		mGotStatus = STATUS_BUSY;
		
		return true;
		}

	/**
	 * Uses the same handshake as sendRequestProfile, but the message carries Hub.Imei and no
	 * profile.
	 */
	public boolean emergencyProfilesRequest()
		{
		int status = STATUS_DATA_SET;
		
		if ( mStatus.get() != STATUS_READY )
			return false;
		
		mMsgLock.lock();
		try
			{
			mMsg.imei = Hub.Imei;
			mMsg.type = REQTYPE_EMERGENCY_ALL_PROFILES;
			mMsg.profile = null;
			}
		finally
			{
			mMsgLock.unlock();
			}

		mStatus.set( status );
		mGotStatus = STATUS_BUSY;
		
		return true;
		}
	
	private Lock mMsgLock = new ReentrantLock();
		
	/**
	 * A DATA_SET request that the worker has not picked up yet is reported as BUSY. A FAILED or
	 * success code is returned once, and the next poll then returns READY.
	 */
	public int processRequest()
		{
		int stat = mStatus.get();

		if ( stat == STATUS_DATA_SET )
			{
			mGotStatus = STATUS_BUSY;
			return STATUS_BUSY;
			}
		
		if ( stat == STATUS_READY )
			{
			mGotStatus = STATUS_READY;
			return STATUS_READY;
			}
		
		// mStatus is read again here because the worker may have set a result since the checks
		// above.
		stat = mStatus.get();	
		
		// a finished request is reported once, then the requester is ready again
		if ( ( stat!=STATUS_BUSY ) && (stat!=STATUS_DATA_SET) )
			mStatus.set( STATUS_READY);

		mGotStatus = stat;
		
		return stat;
		}

	public int getStatus()
		{
		return mGotStatus;
		}
	
	/**
	 * Passes a request from the caller thread to the worker, guarded by mMsgLock.
	 */
	public static class MsgStruct
		{
		public SaveDataProfile profile = null;
		public String imei = "";
		public int type = REQTYPE_USERPROFILE;
		}
	
	private MsgStruct mMsg = new MsgStruct();
	
	
	/**
	 * Request building and reply decoding share these buffers, so a reply overwrites the request
	 * just sent; char_buf holds two chars per byte.
	 */
	private byte[] byte_buf = new byte[2700];
	private byte[] key_buf = new byte[4];
	private char[] char_buf = new char[5300];
	
	private boolean mError = false;
	
	/**
	 * Builds the request as a 4-byte type and a body. Those bytes are encoded with a fresh 4-byte
	 * key, the key is appended as it is, and a CRC16 over everything before it is appended as a
	 * 4-byte int. The char form goes into char_buf, and the method returns the char count, or 0
	 * for an unhandled type.
	 */
	public int getRequestString( int type, SaveDataProfile sd, String imei )
		{	
		int i,j,k,m;
		
		switch( type )
			{
			case REQTYPE_USERPROFILE :
				{
				m = 0;
				m+=Utils.intIntoByteArr(type,byte_buf,m);
				Hub.Data.serializeProfileInplace( sd, byte_buf, m );
				byte[] ff = new byte[byte_buf[4]*2];
				for ( k=0; k<byte_buf[4]*2; k++ )
					ff[k] = byte_buf[k+5];

				// For a 100-byte profile, m is 104 here, then 108 with the key and 112 with the
				// CRC, so 224 chars are returned.
				m = Hub.Data.getProfileDataLen( sd ) + 4; // request type plus profile data
				
				Utils.genNewKey( key_buf );
				Utils.encodeByteArray( byte_buf, key_buf, m );
				for ( i=0; i<4; i++ )
					byte_buf[m+i] = key_buf[i];
				m+=4; // reserve for encrypt key
				
				int crc = Utils.crc16( byte_buf, m );
				m+=Utils.intIntoByteArr( crc, byte_buf, m );

			    Utils.bytesToChars( byte_buf, char_buf, m );
			    
			    return m*2;				
				}
			case REQTYPE_EMERGENCY_ALL_PROFILES:
				{
				m = 0;
				m+=Utils.intIntoByteArr( type,byte_buf,m );	
				// The imei is packed into a fixed 16-byte field, one byte per char, padded with
				// zeros; chars past 16 are dropped. The total is 4+16+4+4 = 28 bytes, returned as
				// 56 chars.
				for ( j=0; j<16; j++ )
					{
					byte_buf[m+j] = j<imei.length() ? Utils.charToFourBites( imei.charAt(j) ) : 0;
					}
				m+=16;
				Utils.genNewKey( key_buf );
				Utils.encodeByteArray( byte_buf, key_buf, m );
				
				for ( i=0; i<4; i++ )
					byte_buf[m+i] = key_buf[i];
				m+=4; // reserve for encrypt key

				int crc = Utils.crc16( byte_buf, m );
			    m+=Utils.intIntoByteArr( crc, byte_buf, m );

			    Utils.bytesToChars( byte_buf, char_buf, m );
			    
			    return m*2;
				}				
			}
		
		return 0;
		}
	
	/**
	 * In the char reply, the last 8 chars hold the 4-byte CRC and the 8 chars before them hold the
	 * key. The method returns -1 if the CRC over all preceding bytes differs. Otherwise it decodes
	 * the payload in place and returns its byte length. For a 40-char reply of 20 bytes, the CRC
	 * covers bytes 0 to 15, the key is bytes 12 to 15, and 12 is returned.
	 */
	private int translateRespond( char[] resp, int resp_len, byte[] m_byte_buf, byte[] m_key_buf )
		{
		
		Utils.charsToBytes( resp, resp_len-8, m_byte_buf, 4 );
		
		int crc_stored = Utils.intFromByteArr(m_byte_buf, 0);

	    // This overwrites the CRC bytes at the start of the buffer; crc_stored already holds their
	    // value.
	    Utils.charsToBytes( resp, m_byte_buf, (resp_len-8)/2 );
	    
	    int crc_calc = Utils.crc16( m_byte_buf, (resp_len-8)/2 );
	    
	    if ( crc_stored != crc_calc)
	    	return -1;
	    
		Utils.charsToBytes( resp, resp_len-16, m_key_buf, 4 );		 

		Utils.decodeByteArray( m_byte_buf, m_key_buf, (resp_len-16)/2 );		 
		
		return (resp_len-16)/2;
		}
	
	private Lock mDataLock = new ReentrantLock();	
	
	/**
	 * The worker writes this reply data and the getters read it, both under mDataLock.
	 */
	private String mUniqNameAtomicHolder = "";
	private String mNamesAtomicHolder[] = new String[100];
	private SaveDataProfile[] mEmergencyProfilesAtomicHolder = null;
	private int mIntArrayAtomicHolder[] = new int[101];
	
	public String getUniqName() 
		{
		mDataLock.lock();
		
		try
			{
				return mUniqNameAtomicHolder;
			}
		finally
			{
			mDataLock.unlock();	
			}
		}
	
	/**
	 * Zeroes scores, then copies entries from index 1 of mIntArrayAtomicHolder, using entry 0 as
	 * the count and clipping it to each array's length. Returns the number of names copied.
	 */
	public int getScores( int[] scores, String[] nms )
		{
		int ln;
		int i;
		mDataLock.lock();
		try
			{
			for ( i=0; i<scores.length; i++)
				scores[i]=0;
			
			ln = Math.min(mIntArrayAtomicHolder[0],scores.length);
			
			for ( i=0; i<ln; i++)
				scores[i] = mIntArrayAtomicHolder[i+1];
			
			ln = Math.min(mIntArrayAtomicHolder[0],nms.length);
			
			for ( i=0; i<ln; i++)
				nms[i] = mNamesAtomicHolder[i];
			
			return ln;
			}
		finally
			{
			mDataLock.unlock();	
			}
		}
	
	/**
	 * Copies entries 0 to 16, which hold the 4-byte value and the 16 bytes of a profile reply,
	 * clipped to the caller's array length.
	 */
	public int getImeiAndTimestamp( int[] imei_timestamp )
		{
		int i;
		mDataLock.lock();
		try
			{
			int ln = Math.min(17,imei_timestamp.length);
			
			for ( i=0; i<ln; i++)
				imei_timestamp[i] = mIntArrayAtomicHolder[i];
			
			return ln;
			}
		finally
			{
			mDataLock.unlock();	
			}
		}

	
	/**
	 * Fills the caller's existing profile objects, so every used slot of arr must already hold
	 * one. Returns 0 while no emergency reply is held.
	 */
	public int getProfiles( SaveDataProfile[] arr )
		{
		int ln = 0;
		
		mDataLock.lock();
		try
			{
			if ( mEmergencyProfilesAtomicHolder!=null )
				{
				ln = Math.min(mEmergencyProfilesAtomicHolder.length,arr.length);
				for (int i=0; i<ln; i++)
					{
					Hub.Data.copyProfile( arr[i], mEmergencyProfilesAtomicHolder[i] );
					}
				}
			}
		finally
			{
			mDataLock.unlock();	
			}

		return ln;
		}
	
	/**
	 * Polls every 200 ms and exits when Hub.NetThreadRun is false or the sleep is interrupted.
	 */
	@Override
	public void run()
		{	
		while (true)
			{
			if ( Hub.NetThreadRun==false ) break;
			
			try {Thread.sleep( 200 );} catch (InterruptedException e) {break;}
			
			if (mStatus.get()==STATUS_DATA_SET) 
				{
				// Setting BUSY before the network call keeps new sends refused and makes
				// processRequest report busy until processMessage publishes a result.
				mStatus.set(STATUS_BUSY);
				processMessage( mMsg );
				}
			
			}
		}

	/**
	 * Sends the queued request, waiting in Utils.SendDataTo, and stores the decoded reply. A reply
	 * under 16 chars cannot hold a key and a CRC, so it counts as a failure. Each handled type
	 * ends by setting FAILED or a success code.
	 */
	public void processMessage( MsgStruct d )
		{
		int i,m;
		MsgStruct msg_data = d;
		
		mError = false;
		
		if ( msg_data.type == REQTYPE_USERPROFILE )
			{
			int len;
			mMsgLock.lock();
			try
				{
				len = getRequestString( REQTYPE_USERPROFILE, msg_data.profile, msg_data.imei );
				}
			finally
				{
				mMsgLock.unlock();	
				}

			if ( len==0 ) return;
			
			int rt = Utils.SendDataTo( char_buf, len );
					
			boolean name_ok = false;
				
			if ( rt < 16 )
				mError = true;
			else
				{
				rt = translateRespond( char_buf, rt, byte_buf, key_buf );
				
				if ( rt==-1 )
					mError = true;	
				else
					{				
					m=0;
					// A profile reply continues with 16 single bytes and then a 4-byte int; a name
					// reply continues with a length byte and that many 2-byte chars.
					byte ret_type = byte_buf[m++];
					if (ret_type== REQTYPE_USERPROFILE_NAME ||ret_type== REQTYPE_USERPROFILE )
						{
						mDataLock.lock();
						
						try
							{
				            if ( ret_type== REQTYPE_USERPROFILE )
				                {
				                for ( i=0; i<16; i++ )
				                	mIntArrayAtomicHolder[i+1] = byte_buf[m++];
				                mIntArrayAtomicHolder[0] = Utils.intFromByteArr( byte_buf, m );
				                m+=4;
				                // Only a full profile reply sets name_ok; a name reply ends as
				                // STATUS_SUCCESS_NEWNAME.
				                name_ok = true;
				                }
				            else
				            	{
				            	int nms_len = byte_buf[m++];				            	
				            	for ( i=0; i<nms_len; i++)
				            		{				            	
				            		char c = Utils.charFromByteArr( byte_buf, m );
				            		m+=2;
				            		// char_buf is reused as scratch for the name once the request
				            		// chars are sent.
				            		char_buf[i] = c;
				            		}	            	
				            	mUniqNameAtomicHolder = new String( char_buf, 0 , nms_len );
				            	}
				            
							}
						finally
							{
							mDataLock.unlock();								
							}
						}
					else
						mError = true;
					}	
				}


			if ( mError )
				{
				// The first three int entries and the unique name are cleared before FAILED is
				// published.
				for ( int k=0; k<3; k++ )
		
					mIntArrayAtomicHolder[k] = 0;
	    		mUniqNameAtomicHolder = "";
				mStatus.set( STATUS_FAILED );
				}
			else			
				{
				if ( name_ok )
					mStatus.set( STATUS_SUCCESS_USER_PROFILE );
				else
					mStatus.set( STATUS_SUCCESS_NEWNAME );
				}

			}

		
		if ( msg_data.type == REQTYPE_EMERGENCY_ALL_PROFILES )
			{
			int len;			
			mMsgLock.lock();
			try
				{
				len = getRequestString( REQTYPE_EMERGENCY_ALL_PROFILES, null, msg_data.imei );
				}
			finally
				{
				mMsgLock.unlock();	
				}
			
			if ( len==0 ) return;
			
			int rt = Utils.SendDataTo( char_buf, len );
			
			if ( rt < 16 )
				mError = true;
			else
			{
				mEmergencyProfilesAtomicHolder = null;
				mError = false;
				
	        	rt = translateRespond( char_buf, rt, byte_buf, key_buf );
	        	
				if ( rt==-1 )
					mError = true;	
				else
				{				
					m=0;
		            if ( byte_buf[m++] == REQTYPE_EMERGENCY_ALL_PROFILES )
		                {
		                // The count must be from zero up to the bytes left after it. For a
		                // 100-byte payload m is 5 here, so at most 95 profiles are accepted.
		                int profile_num = Utils.intFromByteArr( byte_buf, m);
		                m+=4;
		                
		                if ( profile_num < 0 || profile_num > rt - m )
		                	mError = true;
		                else
		                {
		                mDataLock.lock();
						
		                try
		                	{		                	
			                mEmergencyProfilesAtomicHolder = new SaveDataProfile[profile_num];
			                SaveDataProfile sd_tmp;
				                
			                for ( i=0; i<profile_num; i++ )
			                	mEmergencyProfilesAtomicHolder[i] = null;
			        		     
			                // Profiles are read back to back, each moving m on by its own data
			                // length. A failed parse stops the loop, and the holder is then set to
			                // null.
			                for ( i=0; i<profile_num; i++ )
				                {
				            	sd_tmp = new SaveDataProfile();	
				                if ( Hub.Data.deserializeProfile( sd_tmp, byte_buf, m) == false )
				                    { mError = true; break; }
				                
				                mEmergencyProfilesAtomicHolder[i] = sd_tmp;
				                m +=  Hub.Data.getProfileDataLen( sd_tmp );
				                }
		                	}
		                finally
		                	{
		                	mDataLock.unlock();								
		                	}
		                }
		                
		                }
					else
						mError = true;
				}	
			}

			if ( mError )
			{
				mEmergencyProfilesAtomicHolder = null;
				mStatus.set( STATUS_FAILED );
			}
			else			
				mStatus.set( STATUS_SUCCESS_EMERGENCY );
			}		
		} 

	/**
	 * Returns the type of the most recently queued message.
	 */
	public int getReqType()
		{
		return mMsg.type;
		}
}
