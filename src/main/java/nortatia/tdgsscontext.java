/*
 * Runs a two-party key exchange and then uses the agreed key to encrypt and decrypt messages. A
 * client drives it through initSecContext and a server through acceptSecContext. Each call takes
 * the peer's token for the current msgsequence step and returns the next token: first an info
 * block with versions, byte order, encryption mode and type, then a Diffie-Hellman public value.
 * When msgsequence reaches the role's limit, compute_key joins the peer's public value with the
 * local private exponent, and wrap and unwrap then run data through a tdgssbfecb built from bfKey.
 * The type byte of the peer's info block, read by chkmethod, picks between a legacy mode of many
 * 4-byte exchanges over small int constants and a single exchange over a modulus obtained from
 * tdgsspkey.
 */
package nortatia;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

public final class tdgsscontext 
    {
    /**
     * Counts handshake calls made so far. It selects the switch case in initSecContext and
     * acceptSecContext, and isEstablished compares it with the role's limit.
     */
    private int msgsequence 		= 0;
    private tdgssoid mymech  		= null ;
    /**
     * Starts as server, and initSecContext step 0 switches it to client. isserver and
     * byteflipneeded read it, and processinitmsg applies its length checks only when it holds
     * TDGSS_CLIENT.
     */
    private byte server_client 		= TDGSS_SERVER ; 
    private tdgss_version mylibraryversion ;
    private tdgss_method_version mymethodversion ;
    /**
     * Local byte order written into the info block. The shown code only ever sets it to
     * TDGSS_BIGENDIEN, so the client swaps bytes whenever the server reports 0.
     */
    private byte myendien 		= TDGSS_BIGENDIEN ;
    private boolean established 	= false ;
    private byte myencryptionmode 	= -1 ;
    /**
     * Peer byte order read from the peer's info block. It stays -1 until then, and byteflipneeded
     * returns false while it is -1.
     */
    private byte mytargetendien 	= -1 ; 
    /**
     * Length of the info block built by buildinitmsg, taken from the mech. When the peer's type
     * byte is not 1, a client also requires the peer's reply to be exactly this long.
     */
    private int mycbmaxtoken 		= -1 ;
    /**
     * Key holds the whole shared secret. bfKey holds its first BFKEYBYTES bytes and is the only
     * part handed to tdgssbfecb.
     */
    private byte[] Key 			= null ;
    private byte[] bfKey 		= null ;
    /**
     * Secret exponent of the newer mode. genseed stores it and compute_key reads it later.
     */
    private BigInteger PrivateKey ;
    /**
     * Set by chkmethod when the peer's type byte is 1. It switches genseed, compute_key and the
     * normalize methods from the legacy path to the single large exchange.
     */
    private boolean newDHkey		= false;
    static final String SERVERTXT       = "server" ;
    static final String CLIENTTXT       = "client" ;
    protected String readfrom_msgextension  = SERVERTXT ;
    protected String writeto_msgextension   = CLIENTTXT ;

    /**
     * Indexed by an endian byte (0 or 1), only to build log text.
     */
    static private String[] endien_txt      = {"small endien", "big endien"} ;
    /**
     * Indexed by server_client, so index 0 gives client text and index 1 gives server text.
     */
    static protected String[] msgexttxt     = {CLIENTTXT, SERVERTXT} ;


    private static final String prog    = "tdgsscontext" ;

    // system constants 
    static final int bytesinint         = 4 ;
    static final int bitinbyte          = 8 ;

    /**
     * isEstablished reports true once msgsequence reaches these values. A server reaches 2 after
     * its second call, and a client reaches 3 after its third.
     */
    private static final int MAXMSGSEQUENCESERVER        = 2 ;
    private static final int MAXMSGSEQUENCECLIENT        = 3 ;
    /**
     * Offsets inside the info block: bytes 0-3 hold the library version, 4-7 the method version, 8
     * the byte order, 9 the mode and 10 the type. chkmethod reads bytes 12-15 as a 4-byte integer,
     * and processinitmsg's 16-byte minimum keeps that read in range.
     */
    private static final int LIBRARYVERSIONINDEX_0      = 0 ;
    private static final int LIBRARYVERSIONINDEX_1      = 1 ;
    private static final int LIBRARYVERSIONINDEX_2      = 2 ;
    private static final int LIBRARYVERSIONINDEX_3      = 3 ;
    private static final int METHODVERSIONINDEX_0       = 4 ; 
    private static final int METHODVERSIONINDEX_1       = 5 ;
    private static final int METHODVERSIONINDEX_2       = 6 ; 
    private static final int METHODVERSIONINDEX_3       = 7 ;
    private static final int ENDIENINDEX                = 8 ;
    private static final int ENCRYPTIONMODEINDEX        = 9 ;
    private static final int ENCRYPTIONTYPEINDEX        = 10 ;
    private static final int DHINDEX                    = 12 ;

    private static final byte TDGSS_BIGENDIEN          = 1 ;
    private static final byte TDGSS_SMALLENDIEN        = 0 ;
    private static final byte TDGSS_CLIENT             = 0 ;
    private static final byte TDGSS_SERVER             = 1 ;
    private static final byte TDGSS_ECB                = 0 ;

    /**
     * Modulus for the newer mode, filled by chkmethod from tdgsspkey. It stays null until the
     * peer's info block selects type 1, and genseed and compute_key need it in that mode.
     */
    private byte[] TDGSS_SHARED_N_NEW = null; 

    /**
     * Generator bytes for the newer mode. genseed reads them as an unsigned big-endian number.
     */
    private byte[]TDGSS_SHARED_G_NEW = { 5, 0x00,0x00,0x00, 0x00,0x00,0x00, 0x00,0x00,0x00, 0x00,
		    0x00,0x00,0x00, 0x00,0x00,0x00,  0x00,0x00,0x00, 0x00,0x00,0x00,
		    0x00,0x00,0x00, 0x00,0x00,0x00,  0x00,0x00,0x00, 0x00,0x00,0x00,
		    0x00,0x00,0x00, 0x00,0x00,0x00,  0x00,0x00,0x00, 0x00,0x00,0x00,
		    0x00,0x00,0x00, 0x00,0x00,0x00,  0x00,0x00,0x00, 0x00,0x00,0x00,
		    0x00,0x00,0x00, 0x00,0x00,0x00,  0x00,0x00,0x00, 0x00,0x00,0x00,
		    0x00,0x00,0x00, 0x00,0x00,0x00,  0x00,0x00,0x00
	    };

    /**
     * Base and modulus of the legacy exchange. Every legacy public value and shared value is
     * reduced mod TDGSS_SHARED_N, so each one fits in two bytes.
     */
    private static final int TDGSS_SHARED_G           = 4068;
    private static final int TDGSS_SHARED_N           = 7919; 
    private static final int TDGSS_FILLZERO           = 155;

    /**
     * In legacy mode CURRENTKEYBYTES 52 gives 13 sets of 4 bytes and a 52-byte keysize. chkmethod
     * raises keysize to 80 and lowers BFKEYBYTES to 16 for the newer mode, but
     * num_diffie_hellman_sets and x_or_y stay sized for 52 because only the legacy path reads
     * them.
     */
    private int MAXKEYBYTES                 = 56;
    private int BFKEYBYTES                  = 52;
    /**
     * Legacy exponents are taken mod this value, so they fall in 0..32766.
     */
    private static final int MAX_EXPONENTIAL     = 32767 ;
    private int CURRENTKEYBYTES             = 52 ;
    private static final int sizeofoneset        = 4 ;
    private int num_diffie_hellman_sets     = CURRENTKEYBYTES / sizeofoneset ; 
    private int keysize                     = ((CURRENTKEYBYTES / sizeofoneset) *sizeofoneset) ;

    /**
     * Legacy private exponents, one for each 4-byte set. makeseed fills slot i and compute_one_key
     * reads the same slot for the peer's i-th group.
     */
    private BigInteger[] x_or_y = new BigInteger[num_diffie_hellman_sets] ;

    /**
     * Built again from bfKey on every wrap and unwrap call.
     */
    private tdgssbfecb bfecb ; // Encrypting object

    /**
    *
    * Constructor 
    * <p>
    * Create a new context attached to a valid mech specification and prepare for use
    * <p>
    * @param mymech     	tdgssoid object
    * @exception tdgssexception thrown if failed
    *
    */


    public tdgsscontext(tdgssoid mymech)
        throws tdgssexception
        { String method = prog + "-constructor:\t" ;
        int getmethod;

        tdgssjutil.prtdbg(method + "Entering!") ; 
        tdgssjutil.prtdbg(method + "Validating method!") ;
        getmethod = mymech.getmethod() ; 
        tdgssjutil.prtdbg(method + "Method is " + getmethod);
        // Only method 1 is accepted. Any other value throws before any field is set, so the
        // context never exists with another method.
        switch(getmethod)
            { default:
                tdgssjutil.prtdbg(method + "Illegal method " + getmethod);
                throw new tdgssexception() ;
            case 1:
                this.mymech = mymech ;
                msgsequence         = 0 ;
                mylibraryversion    = tdgss_version.tdgss_inquire_version() ;
                mymethodversion     = tdgss_method_version.tdgss_inquire_version() ;
                myendien            = TDGSS_BIGENDIEN ;
                myencryptionmode    = TDGSS_ECB ;
                // Fixes the length of the info block this side sends.
                mycbmaxtoken        = mymech.cbmaxtoken ;
                break;
                }

        tdgssjutil.prtdbg(method + "Leaving!") ; 
        return ;
        }

        /**
        *
        * Return if security context has been established
        * <p>
        * Determines if a method for a given security context setup has been completed
        * <p>
        * @return boolean  false if context is not established; otherwise, true
        *
        */


        public boolean isEstablished() 
            { boolean retcode = false ;
            // Stays 0 if isserver throws, but the shown code only stores 0 or 1 in server_client.
            int maxmsgsequence = 0;
            String method = prog + "-isEstablished:\t";

            tdgssjutil.prtdbg(method + "Entering!");
            // determine who are we?
            try
                { if (isserver() == true)
                    { maxmsgsequence = MAXMSGSEQUENCESERVER ; }
                else
                    { maxmsgsequence = MAXMSGSEQUENCECLIENT ; }
                }
            catch (Exception e)
                { e.printStackTrace() ; }

                if (msgsequence >= maxmsgsequence) { retcode = true ; }
                tdgssjutil.prtdbg(method + "Leaving with retcode = " + retcode) ;
                return retcode ; 
            }

    private byte[] buildinitmsg()
        { int i ;
        String method = prog + "-buildinitmsg:\t";

        tdgssjutil.prtdbg(method + "First time entering " + "- We will" + " initiate the handshake now...");
        // Every byte not written below stays zero. The peer's chkmethod therefore reads 0 from
        // bytes 12-15 of this block as the tdgsspkey index.
        byte[]  initbuf = new byte[mycbmaxtoken] ;
        for (i=0; i<initbuf.length; i++)
            { initbuf[i] = 0x00 ; }

            initbuf[LIBRARYVERSIONINDEX_0] = mylibraryversion.MajorRelease ;
            initbuf[LIBRARYVERSIONINDEX_1] = mylibraryversion.MinorRelease ;
            initbuf[LIBRARYVERSIONINDEX_2] = mylibraryversion.MaintenanceRelease ;
            initbuf[LIBRARYVERSIONINDEX_3] = mylibraryversion.EmergencyRelease ;
            initbuf[METHODVERSIONINDEX_0] = mymethodversion.MajorRelease ;
            initbuf[METHODVERSIONINDEX_1] = mymethodversion.MinorRelease ;
            initbuf[METHODVERSIONINDEX_2] = mymethodversion.MaintRelease ;
            initbuf[METHODVERSIONINDEX_3] = mymethodversion.EfixRelease ;
            initbuf[ENDIENINDEX] = myendien ;
            initbuf[ENCRYPTIONMODEINDEX] = myencryptionmode ;
            // This side always advertises type 1, so a peer running chkmethod on this block
            // switches to the newer mode.
            initbuf[ENCRYPTIONTYPEINDEX] =  1 ;
            tdgssjutil.prtdbg(method + "Successfully generate first message as");
            tdgssjutil.prtbuf(initbuf) ;
            return initbuf ;
        }


        /**
         * Returns false on any rejection, and both callers turn false into a tdgssexception.
         * Checks run in order: buffer size, the client's length rule, byte order, major library
         * version, then mode.
         */
        private boolean processinitmsg(byte[] msgbuf, int inputlength)
            throws tdgssexception
            { String method = prog + "-processinitmsg:\t";
            boolean retcode = false ; 

            tdgssjutil.prtdbg(method + "Receiving and processing" + "first message, length = " + inputlength) ;
            tdgssjutil.prtdbg(method + "incoming buffer is ");
            tdgssjutil.prtbuf(msgbuf) ; 

            // check input length
            if (msgbuf.length < 16)
                { tdgssjutil.prtdbg(method + "*** ILLEGAL INPUT LENGTH " + " EXPECTING " + 16 + " RECEVING " + msgbuf.length) ;
                return retcode ; }
            // Only the client checks the reported length: exactly 16 when the type byte is 1,
            // otherwise exactly mycbmaxtoken. The server accepts any length of at least 16.
            if (server_client == TDGSS_CLIENT)
                { if (msgbuf[ENCRYPTIONTYPEINDEX] == 1)
                    { if (inputlength != 16)
                        { tdgssjutil.prtdbg(method + "*** ILLEGAL INPUT LENGTH " + " EXPECTING " + 16 + " RECEVING " + inputlength) ;
                            return retcode ; }
                        }
                    else
                        { if (inputlength != mycbmaxtoken)
                            { tdgssjutil.prtdbg(method + "*** ILLEGAL INPUT LENGTH " + " EXPECTING " + mycbmaxtoken + " RECEVING " + inputlength) ;
                                return retcode ;
                                }
                            }
                    }

            // check to see if we have to flip the message stream
            mytargetendien = msgbuf[ENDIENINDEX] ; 
            tdgssjutil.prtdbg(method + "Checking target endien as " + mytargetendien);
            if (mytargetendien != TDGSS_BIGENDIEN  && mytargetendien != TDGSS_SMALLENDIEN)
                { tdgssjutil.prtdbg(method + "*** ILLEGAL PEER ENDIEN! ****");
                return retcode ;
                }

            if (byteflipneeded())
                { tdgssjutil.prtdbg(method + "WE HAVE TO BYTE-FLIP!") ;  }
            tdgssjutil.prtdbg(method + "Target endien is good...") ;

            // check to see if library version is high enough
            if (chklibrary(msgbuf, mylibraryversion) != true)
                { tdgssjutil.prtdbg(method + "*** ILLEGAL LIBRARY VERSION ");
                return retcode ; }

                // Runs before the mode comparison. The key sizes, bfKey and, for type 1, the
                // modulus are therefore already switched even if this method returns false below.
                chkmethod(msgbuf) ; 

            // check to see if encryption modes are good
            tdgssjutil.prtdbg(method + "Checking encryptionmode as " + msgbuf[ENCRYPTIONMODEINDEX] + " .vs. " + myencryptionmode );
            if (myencryptionmode != msgbuf[ENCRYPTIONMODEINDEX])
                { tdgssjutil.prtdbg(method + "*** ILLEGAL LIBRARY VERSION " + " OR ENCRYPTION MODE ");
                return retcode ; }

                tdgssjutil.prtdbg(method + "Library version and encryption mode are good!");
                retcode = true ; 
                return retcode ;
            }


    /**
     * Produces one legacy 4-byte public value and records its exponent in x_or_y[ntimesgenerated].
     * It returns null if the chosen generator name cannot be instantiated.
     */
    private byte[] makeseed(int ntimesgenerated)
        { byte[] tmpbuf = null ;

	Random rng = new SecureRandom();
	BigInteger pG = null, pN = null, x = null, y = null ;
        SecureRandom sRng;
        BigInteger modulo;
        String method = prog + "-makeseed:\t";
        String[] prngs = null;
          
	pG = BigInteger.valueOf(TDGSS_SHARED_G);
	pN = BigInteger.valueOf(TDGSS_SHARED_N);
	modulo = BigInteger.valueOf(MAX_EXPONENTIAL) ;
        
        // Uses the first SecureRandom name that getImpls reports. That list comes from a HashSet,
        // so which provider gets picked is not fixed. With no names it falls back to a default
        // SecureRandom.
        prngs = getImpls("SecureRandom");

        try
	{               
               if (prngs.length > 0)
               {         
        	       tdgssjutil.prtdbg(method + "PRNG = " + prngs[0]);
                       sRng = SecureRandom.getInstance(prngs[0]);
                       byte seed[] = sRng.generateSeed(4);
                       sRng.setSeed(seed);
                       tdgssjutil.prtdbg(method + "seed = " + seed);
                       
        	       x = new BigInteger(bitinbyte * bytesinint, sRng);               
               }
               else
               { 
        	       x = new BigInteger(bitinbyte * bytesinint, rng);
               }
               
                // Reduces a 32-bit random value to an exponent in 0..32766.
                x = x.mod(modulo);
                
		tdgssjutil.prtdbg(method + "array of x_to_y max is " + x_or_y.length + " .vs. " + ntimesgenerated);
		x_or_y[ntimesgenerated] = x ;

		tdgssjutil.prtdbgnl(method + "X = g^x mod n = (" + TDGSS_SHARED_G + ")^ x mod (" + TDGSS_SHARED_N + ") = ");
		// The result is below 7919, so it takes at most two bytes. For example, y = 300 gives
		// {0x01,0x2C}, which normalize_key pads to {0,0,1,0x2C}, and a client then reverses it if
		// the peer's byte order differs.
		y = pG.modPow(x, pN);
		tdgssjutil.prtdbg(y.toString());
		
		tmpbuf = normalize_key(y);
		msgcvt(tmpbuf);
                }
                catch(NoSuchAlgorithmException e)
                { e.printStackTrace();}
                
                return tmpbuf ; 
            }



        /**
         * Builds the local public token. Legacy mode concatenates num_diffie_hellman_sets 4-byte
         * values, giving 13 × 4 = 52 bytes. The newer mode computes one value g^x mod n and fits
         * it to keysize bytes.
         */
        private byte[] genseed()
            throws tdgssexception
            { byte[] tmpbuf = null ;
  
        	Random rng = new SecureRandom();
            	BigInteger x = null, y = null ;
                int i;
                int keyseqno = 0;
                SecureRandom sRng;
                String method = prog + "-genseed:\t";
                String[] prngs = null;
                
                if ( newDHkey != true)
                {	
		  // use old DH method
                  tdgssjutil.prtdbg(method + " A total of " + num_diffie_hellman_sets + " sets of " + sizeofoneset + " bytes key = " + keysize + " bytes will be generated\n");
                  tmpbuf = new byte[keysize];
		  for (i=0; i<tmpbuf.length; i++)
			tmpbuf[i] = '\0' ;
		
		  keyseqno = 0 ;
		  for (i=0; i<num_diffie_hellman_sets; i++)
		   { tdgssjutil.prtdbg(method + "Computing seed number " + i) ;
		    // Each legacy seed is exactly 4 bytes, because normalize_key pads the at most 2-byte
		    // value. A null from makeseed aborts the handshake.
		    byte[] seedbuf = makeseed(i) ;
		    if (seedbuf == null)
		     { throw new tdgssexception() ; }
		      System.arraycopy(seedbuf, 0, tmpbuf, keyseqno, sizeofoneset);
		    keyseqno += sizeofoneset ;
		    }
		    return tmpbuf ;
		   }	
		   
        	BigInteger n, g;
		// Both values are read as unsigned, so leading bytes with the top bit set do not make them
		// negative.
		n = 	new BigInteger(1, TDGSS_SHARED_N_NEW);
		g =  new BigInteger(1, TDGSS_SHARED_G_NEW);	
		
		prngs = getImpls("SecureRandom");

                try
		{         
             		 if (prngs.length > 0)
               		 {         
        	       		tdgssjutil.prtdbg(method + "PRNG Found = " + prngs[0]);
                       		sRng = SecureRandom.getInstance(prngs[0]);
                       		byte seed[] = sRng.generateSeed(8);
                       	        sRng.setSeed(seed);
                       		tdgssjutil.prtdbg(method + "seed = " + seed);
                       		// Draws 640 random bits (8 × 80) until 0 < x < n-1 holds. This keeps
                       		// the exponent away from the trivial values 0 and n-1 and below the
                       		// modulus range.
                       		do { 
        	       			x = new BigInteger(bitinbyte * CURRENTKEYBYTES, sRng);             
		   		} while (!(x.compareTo(java.math.BigInteger.ZERO) == 1 && x.compareTo(n.subtract(java.math.BigInteger.ONE)) == -1 ));   
               		 }
               		 else
               		 { 
        	       		do { 
        	       			x = new BigInteger(bitinbyte * CURRENTKEYBYTES, rng);     
		   		} while (!(x.compareTo(java.math.BigInteger.ZERO) == 1 && x.compareTo(n.subtract(java.math.BigInteger.ONE)) == -1 ));       
               		}
                
			y = g.modPow(x, n) ;

			tdgssjutil.prtdbg(method + " pG =" + g + "pN = " + n);
			tdgssjutil.prtdbg(method + " y = " + y);
			
			// Kept for compute_key, which raises the peer's value to this same exponent.
			PrivateKey = x ;
		
			// Unlike the legacy path, no msgcvt is applied here, so newer-mode tokens are always
			// sent in BigInteger big-endian order.
			tmpbuf = normalize_key(y) ;
			tdgssjutil.prtdbg(method + "Generated seed with length =" + tmpbuf.length);
                  }
                catch(NoSuchAlgorithmException e)
                { e.printStackTrace();}
                return tmpbuf ; 
          		
                }


                   
                     
        /**
         * Installs a key directly, without running the handshake, which lets wrap and unwrap run.
         * Arrays.copyOf truncates the key, or zero-pads it if it is shorter than BFKEYBYTES.
         */
        public void setkey(byte[] key)
        { 
            Key = key.clone();
            bfKey = java.util.Arrays.copyOf(Key, BFKEYBYTES);
        }

        private byte[] compute_one_key(byte[] inbuf, int Key_seq_num)
            { byte[] tmpbuf = null ;
      
        	BigInteger peer = null, y = null ;
                BigInteger x;

              	// The 4-byte group is read as signed big-endian. Legacy values are below 7919, so
              	// their top byte is zero and the sign never matters for tokens made by makeseed.
              	peer = new BigInteger(inbuf); 
              	BigInteger N = BigInteger.valueOf(TDGSS_SHARED_N);
              	x = x_or_y[Key_seq_num];
              	y = peer.modPow(x, N);
              	// peer^x mod 7919 fits in two bytes, so the result is padded to exactly 4 bytes.
              	// It is then flipped back into the peer's byte order if needed.
              	tmpbuf = normalize_key(y.toByteArray());
                msgcvt(tmpbuf);

                return tmpbuf ;
      
            }

        /**
         * Legacy mode only pads to at least 4 bytes. The newer mode makes the value exactly
         * keysize bytes: extra leading bytes, such as the zero sign byte toByteArray adds when the
         * top bit is set (81 bytes for 80), are dropped, and shorter values get leading zeros.
         */
        private byte[] normalize_key(BigInteger tmpbi)
          {
            byte[] outbuf = null ;

            if ( newDHkey != true)
        	       outbuf = normalize_key(tmpbi.toByteArray()) ;
            else
            {
                 outbuf = tmpbi.toByteArray() ;
                 tdgssjutil.prtdbg("normalize_key: outbuf = " + outbuf.length);
	         tdgssjutil.prtbuf(outbuf) ;
	         if (outbuf.length != keysize)
	         {
		 	if (outbuf.length >  keysize)
		 	{
                   		byte chop[] ;
                   		chop = new byte[keysize];
                   		System.arraycopy(outbuf, outbuf.length -  keysize, chop, 0, keysize);
                   		tdgssjutil.prtbuf(chop) ;
	           		return chop;
		 	}  
		 	else
		 	{
                   		// pad with leading zeros up to keysize
                   		byte pad[] ;
                   		pad = new byte[keysize];
                   		// For example, a 78-byte value with keysize 80 gives fill 2, so bytes 0-1
                   		// are zero and the value starts at byte 2.
                   		int fill = keysize - outbuf.length;
                   		for (int j=0; j<fill; j++)
                   			pad[j] = 0x00 ;
                   		System.arraycopy(outbuf, 0, pad, fill, outbuf.length);
                   		tdgssjutil.prtbuf(pad) ;
	           		return pad;
		 	}
	 	}
                else return outbuf ; 
	   } 
           return outbuf;
  }
                   

        /**
         * Turns a small int into at least 4 big-endian bytes. For example, 5 becomes {0x05} and
         * then {0,0,0,5}. wrap uses it for the pad-count trailer.
         */
        private byte[] normalize_key(int tmpint)
          {
            return normalize_key(BigInteger.valueOf(tmpint).toByteArray()) ;
          }





        /**
         * Right-aligns a short array into 4 bytes with leading zeros. An array of 4 or more bytes
         * is returned as the same object, unchanged, and is not trimmed.
         */
        private byte[] normalize_key(byte[] seed)
            { byte[] key = null;
            int i, i2;
            String method = prog + "-normalize_key:\t";

            if (seed.length < sizeofoneset)
                { tdgssjutil.prtdbg(method + "Seed has " + seed.length + " bytes, too few, need " + sizeofoneset + " bytes");
                key = new byte[sizeofoneset];
                i=sizeofoneset;
                i2=seed.length;
                while (i > 0) {i--; i2--; 
                    if (i2>=0)
                        { tdgssjutil.prtdbg(method + "copying byte " + i2 + "-th to byte " + i + "-th = " + seed[i2]);
                        key[i] = seed[i2];
                        }
                    else
                        key[i] = 0x00 ; }
                }
            else
                key = seed ; 
            return key ;
            }

    /**
     * Shapes the newer-mode shared secret used as Key. Longer values keep their last keysize
     * bytes. Otherwise all leading zero bytes are removed, so Key can be shorter than keysize,
     * whereas normalize_key pads instead.
     */
    private byte[] normalize_shared_key(BigInteger tmpbi)
          {
            byte[] outbuf = null ;

            if ( newDHkey != true)
        	       outbuf = normalize_key(tmpbi.toByteArray()) ;
            else
            {
                 outbuf = tmpbi.toByteArray() ;
                 tdgssjutil.prtdbg("normalize_key: outbuf = " + outbuf.length);
	         tdgssjutil.prtbuf(outbuf) ;
	         if (outbuf.length >  keysize)
                 {
                   byte chop[] ;
                   chop = new byte[keysize];
                   System.arraycopy(outbuf, outbuf.length -  keysize, chop, 0, keysize);
                   tdgssjutil.prtbuf(chop) ;
	           return chop;
	         }
                 else
               	 {
	           if (outbuf[0] == '\0')
		   { 
		     // strip leading zero bytes
		     int i=0, extra=0;
		     while (i < outbuf.length && outbuf[i] == '\0')
		     { i++;
		       extra++ ;}
		     byte chop[] = new byte[outbuf.length -extra];
                     System.arraycopy(outbuf, extra, chop, 0, outbuf.length-extra);
                     tdgssjutil.prtbuf(chop) ;
	             return chop;
		   }
		   else return outbuf ; 
	         } 
           } 
           return outbuf;
  }

                          

        /**
         * Derives the shared key from the peer's public token. In legacy mode each 4-byte group j
         * is combined with x_or_y[j], giving 52 bytes. In the newer mode the whole token, read as
         * unsigned, is raised to PrivateKey mod the tdgsspkey modulus.
         */
        private byte[] compute_key(byte[] peers)
            throws tdgssexception
            { byte[] tmpbuf = null ;
            byte[] outbuf = null ;
            int j=0;
            int i=0;
            String method = prog + "-compute_key:\t";
	
                if ( newDHkey != true)
                {
		tmpbuf = new byte[sizeofoneset];  
		
                tdgssjutil.prtdbg(method + " A total of " + num_diffie_hellman_sets + " sets of " + sizeofoneset + " bytes key = " + keysize + " bytes will be generated\n");            
		outbuf = new byte[keysize];
		for (i=0; i<outbuf.length; i++)
			outbuf[i] = '\0' ; 
			
		i=0;
		for (j=0; j<num_diffie_hellman_sets; j++)
                    { tdgssjutil.prtdbg(method + "Computing Key number " + j) ;
                    // Group j starts at byte 4·j of the peer's token. For example, j = 2 covers
                    // bytes 8-11, and its result goes to the same bytes of outbuf.
                    System.arraycopy(peers, i, tmpbuf, 0, sizeofoneset);
                    byte[] tmpbuf2 = compute_one_key(tmpbuf, j);
                    System.arraycopy(tmpbuf2, 0, outbuf, i, sizeofoneset);
                    i += sizeofoneset;
                    }
                return outbuf ;
                }
                
                BigInteger pgX = new BigInteger(1, peers);

		 BigInteger pNN = new  BigInteger(1, TDGSS_SHARED_N_NEW);

		 outbuf = normalize_shared_key(pgX.modPow(PrivateKey, pNN));

		 return outbuf;
            }



        /**
         * Client side of the handshake. It needs three calls in order with the server's tokens,
         * and only inbuf from index 0 and inlength are read, never inoffset. Calls after the third
         * return null, and because isEstablished stays true they compute Key again from whatever
         * inbuf is passed.
         */
        public byte[] initSecContext(byte[] inbuf, int inoffset, int inlength)
            throws tdgssexception
            { byte[] outbuf = null ;
            String method = prog + "-initSecContext:\t";

            tdgssjutil.prtdbg(method + "Entering!") ;


            tdgssjutil.prtdbg(method + "msgsequence is now " + msgsequence);
            switch (msgsequence)
                { case 0:
                    // First message from client - to server
                    readfrom_msgextension = CLIENTTXT ;
                    writeto_msgextension = SERVERTXT ;
                    server_client = TDGSS_CLIENT ;
                    tdgssjutil.prtdbg(method + "Confirming that we are now " + msgexttxt[server_client]);
                    outbuf = buildinitmsg() ;
                    break;
                case 1:
                    // 2nd message from server - to client
                    tdgssjutil.prtdbg(method + "Just receive info-data from server as:");
                    tdgssjutil.prtbuf(inbuf) ; 
                    // The server's info block sets the byte order, and through chkmethod the mode
                    // and keysize, before genseed builds this side's public value.
                    if (processinitmsg(inbuf, inlength) != true) { throw new tdgssexception() ; }
                    outbuf = genseed() ;
                    if (outbuf == null || outbuf.length != keysize) { throw new tdgssexception() ; }
                    tdgssjutil.prtdbg(method + "Successfully produce seed-generator as ");
                    tdgssjutil.prtbuf(outbuf) ;
                    break;
                case 2:
                    // 3rd message from server - to client
                    tdgssjutil.prtdbg(method + "Just receive seed-generator from server as:");
                    tdgssjutil.prtbuf(inbuf) ;
                    // keysize is 52 in legacy mode and 80 in the newer mode, as chosen when the
                    // server's info block was processed.
                    if (inbuf.length != keysize)
                        { tdgssjutil.prtdbg(method + "*** ERROR! ILLEGAL LENGTH "  +
                                            inbuf.length + " EXPECTING "  + keysize); throw new tdgssexception() ; }
                                            // Legacy groups are flipped in place, in the caller's
                                            // array, into local order before compute_key reads
                                            // them.
                                            if (!newDHkey)
				msgcvt(inbuf) ;
                                            tdgssjutil.prtdbg(method + "Client is now satisfied - No more message!");
                                            break;
                default:
                    break;
                    }
                msgsequence++ ; 
                // Only true after the third call. Key then comes from the server's public value,
                // and the first BFKEYBYTES bytes go into the bfKey array that chkmethod sized.
                if (isEstablished()) 
                    { Key = compute_key(inbuf) ;
                    System.arraycopy(Key,0,bfKey,0,BFKEYBYTES);
                    }
                tdgssjutil.prtdbg(method + "Leaving after incrementing msgsequence to " + msgsequence);
                return outbuf ;
                }

        /**
         * Server side of the handshake. It needs two calls in order with the client's tokens. The
         * server never swaps bytes, because byteflipneeded is false for it, so the client handles
         * all byte-order conversion.
         */
        public byte[] acceptSecContext(byte[] inbuf, int inoffset , int inlength)
            throws tdgssexception
            { byte[] outbuf = null ;
            String method = prog + "-acceptSecContext:\t";

            tdgssjutil.prtdbg(method + "Entering!");

            tdgssjutil.prtdbg(method + "msgsequence is now " + msgsequence);
            switch (msgsequence)
                { case 0:
                    // First message to server, from client
                    readfrom_msgextension = SERVERTXT ;
                    writeto_msgextension = CLIENTTXT ;
                    // Setting the role before processinitmsg makes that method skip the
                    // client-only length checks.
                    server_client = TDGSS_SERVER ;
                    tdgssjutil.prtdbg(method + "Confirming that we are now " + msgexttxt[server_client]);
                    tdgssjutil.prtdbg(method + "Just receive info-data from client as:");
                    tdgssjutil.prtbuf(inbuf) ;
                    if (processinitmsg(inbuf, inlength) != true) { throw new tdgssexception() ; }
                    outbuf = buildinitmsg() ;
                    tdgssjutil.prtdbg(method + "Successfully produce info-data as ");
                    tdgssjutil.prtbuf(outbuf) ;
                    break;
                case 1:
                    // 2nd message to server, from client
                    tdgssjutil.prtdbg(method + "Just receive seed-generator from client as:");
                    tdgssjutil.prtbuf(inbuf) ;
                    if (inbuf.length != keysize)
                        { tdgssjutil.prtdbg(method + "*** ERROR! ILLEGAL LENGTH "  +
                                            inbuf.length + " EXPECTING "  + keysize); throw new tdgssexception() ; }
                                            // The client's value was already checked to be keysize
                                            // bytes. This reply is the server's own public value,
                                            // which the client receives on its third call.
                                            outbuf = genseed() ;
                                            tdgssjutil.prtdbg(method + "Successfully produce seed-generator as ");
	                                    tdgssjutil.prtbuf(outbuf) ;
	                                    tdgssjutil.prtdbg(method + "Server satisfied now - No more message!");
                                            break;
                                            default:
                                                break;
                                                }
                msgsequence++ ; 
                // True after the second call, so Key comes from the client's public value in this
                // same inbuf.
                if (isEstablished()) 
                    { Key = compute_key(inbuf) ;
                    System.arraycopy(Key,0,bfKey,0,BFKEYBYTES);
                    }
                tdgssjutil.prtdbg(method + "Leaving after incrementing msgsequence to " + msgsequence);
                return outbuf ;
                }

        /**
         * Rounds up to the next multiple of 8. For example, 13 & 7 = 5, so the size becomes (13 &
         * ~7) + 8 = 16. Multiples of 8, including 0, are returned unchanged.
         */
        private int compute_enc_size(int size)
          {
            int workbytes1 = 0;
            int workbytes2 = 0;

            workbytes1 = (size & 7);

            if (workbytes1 != 0)
            {
                workbytes2 =  (size & 0xFFFFFFF8);
                size = workbytes2 + 8;
             }
             return size ;
         }

        /**
         * Output layout: the encrypted data, padded with zeros to a multiple of 8, followed by a
         * 4-byte big-endian pad count. For example, 13 input bytes give 16 encrypted bytes plus
         * the trailer {0,0,0,3}, 20 bytes in all. Key must be set, by the handshake or setkey, and
         * prop is not read.
         */
        public byte[] wrap(byte[] inbuf, int inoffset , int inlength, tdgssmessageprop prop)
            throws tdgssexception
            { byte[] outbuf = null ;
            int copy_data_size;
            String method = prog + "-wrap:\t";
              byte[] padtrailer;

            tdgssjutil.prtdbg(method + "Entering!") ;
            if (inoffset != 0)
                { tdgssjutil.prtdbg(method + "ONLY OFFSET = 0 IS ALLOWED!"); throw new tdgssexception() ; }

            if (inlength > inbuf.length)
                { tdgssjutil.prtdbg(method + "INPUT LENGTH " +  inlength + " IS LARGER THAN BUFFER SIZE " + inbuf.length);
                throw new tdgssexception() ; }

            if (Key == null)
                {
                    throw new tdgssexception() ;}
                    // A new cipher object is built on each call from the current bfKey.
                    // weakKeyCheck only chooses the log line and does not stop encryption.
                    bfecb = new tdgssbfecb(bfKey) ;
                    if (bfecb.weakKeyCheck())
                        { tdgssjutil.prtdbg(method + "ECB key is weak!"); }
                    else
                        { tdgssjutil.prtdbg(method + "Key set Ok!"); }

                        copy_data_size = compute_enc_size(inlength);
                        byte[] tmpbuf = new byte[copy_data_size] ;
                        for (int i=0; i<tmpbuf.length; i++) tmpbuf[i] = 0x00 ;
                        tdgssjutil.prtdbg(method + "Got buffer to hold padded data of " + copy_data_size + " bytes ") ;
			int final_size = copy_data_size + bytesinint;
			outbuf =  new byte[final_size] ;
			tdgssjutil.prtdbg(method + "Got buffer to hold final data of " + final_size + " bytes") ;

                        tdgssjutil.prtdbg(method + "Incoming unencrypted data is ") ;
                        tdgssjutil.prtbuf(inbuf) ;
                        System.arraycopy(inbuf, inoffset, tmpbuf, 0, inlength) ;
                        tdgssjutil.prtdbg(method + "Message with " + inlength + " bytes aligned to " + tmpbuf.length + " bytes");
                        tdgssjutil.prtbuf(tmpbuf) ;

                        // byte flip input
                        msgcvt(tmpbuf) ;
                        tdgssjutil.prtdbg(method + "Buffer after byteflip...");
                        tdgssjutil.prtbuf(tmpbuf) ;

                        // Encrypt 
                        tdgssjutil.prtdbg(method + "Encrypting now...") ;
			bfecb.encrypt(tmpbuf) ;
			tdgssjutil.prtdbg(method + "buffer after encrypted");
			tdgssjutil.prtbuf(tmpbuf) ;

                        // byte flip output
			tdgssjutil.prtdbg(method + "Copy to final buffer as ") ;
                        System.arraycopy(tmpbuf, 0, outbuf, 0, copy_data_size);
                        tdgssjutil.prtdbg(method + "Final buffer before byteflip.");
			tdgssjutil.prtbuf(outbuf) ;
                        // This flips the whole outbuf, including its 4 trailing zero bytes, which
                        // is harmless. The trailer is copied in afterwards, so it is never
                        // flipped.
                        msgcvt(outbuf) ;
                        tdgssjutil.prtdbg(method + "Final buffer after byteflip.");
	                tdgssjutil.prtbuf(outbuf) ;
	                // The trailer holds the number of pad bytes, not the input length. unwrap
	                // subtracts it to recover the original size.
	                padtrailer = normalize_key(copy_data_size-inlength);
	                tdgssjutil.prtdbg(method + "Convert the tokenlength from " +
			    					      " integer = " + inlength +
			                                      " into bytestream as ");
			tdgssjutil.prtbuf(padtrailer);
			tdgssjutil.prtdbg(method + "Place the token length as an integer into the last 4 bytes " );
			tdgssjutil.prtbuf(outbuf) ;
	                System.arraycopy(padtrailer, 0, outbuf, copy_data_size, padtrailer.length);
                        tdgssjutil.prtdbg(method + "Leaving!") ;
                        return outbuf;
            }

        /**
         * Reverses wrap. It reads the pad count from the last 4 bytes of the first inlength bytes,
         * decrypts the 8-byte-aligned data before it, and returns only the original bytes. For
         * example, inlength 20 with trailer 3 gives 13 bytes, decrypted from a 16-byte block.
         */
        public byte[] unwrap(byte[] inbuf, int inoffset , int inlength, tdgssmessageprop prop)
            throws tdgssexception
            { int padcount = 0;
            byte[] outbuf = null ;
            byte[] tmpbuf = null;
            byte[] padtrailer = new byte[bytesinint];
            int decryptlength=0;
            String method = prog + "-unwrap:\t";

            tdgssjutil.prtdbg(method + "Entering!");
            if (inoffset != 0)
                { tdgssjutil.prtdbg(method + "ONLY OFFSET = 0 IS ALLOWED!"); throw new tdgssexception() ; }

            if (inlength > inbuf.length)
                { tdgssjutil.prtdbg(method + "INPUT LENGTH " +  inlength + " IS LARGER THAN BUFFER SIZE " + inbuf.length);
                throw new tdgssexception() ; }

            if (Key == null)
                { 
                    throw new tdgssexception() ; } 
                    bfecb = new tdgssbfecb(bfKey) ;
             if (bfecb.weakKeyCheck())
                    { tdgssjutil.prtdbg(method + "ECB key is weak!"); }
                else 
                    { tdgssjutil.prtdbg(method + "Key set Ok!"); }

                    if (inlength < bytesinint)
                        { tdgssjutil.prtdbg(method + "INPUT LENGTH " + inlength + " IS SHORTER THAN THE TOKENLENGTH FIELD"); throw new tdgssexception() ; }
                    tdgssjutil.prtdbg(method + "Copying the first " + bytesinint + " bytes (length) out as:");
		    System.arraycopy(inbuf, inlength-bytesinint, padtrailer, 0, bytesinint);
		    tdgssjutil.prtbuf(padtrailer) ;
		  
		    // Read as a signed big-endian int, so a trailer with its top bit set becomes negative
		    // and the check below rejects it.
		    padcount = new BigInteger(padtrailer).intValue();
		    decryptlength=inlength - padcount - bytesinint;
		    tdgssjutil.prtdbg(method + "original encrypted length in INTEGER is " + decryptlength);
		   
		    int datamod = compute_enc_size(decryptlength) ;
		    // Rejects trailers that would need more encrypted bytes than lie before the trailer.
		    // For example, inlength 20 with pad 0 gives decryptlength 16 and datamod 16, which
		    // passes, while pad 20 gives -4, which fails.
		    if (padcount < 0 || decryptlength < 0 || datamod > inlength - bytesinint)
		        { tdgssjutil.prtdbg(method + "PAD COUNT " + padcount + " DOES NOT FIT THE ENCRYPTED DATA"); throw new tdgssexception() ; }
		    tmpbuf = new byte[datamod] ;
		    tdgssjutil.prtdbg(method + "Allocating buffer to hold " + " data without last 4 bytes tokenlength field.");
		    tdgssjutil.prtdbg(method + "Copying encrypted data " + " into processing buffer " + datamod + " bytes total starting from byte 0");
		    System.arraycopy(inbuf, 0, tmpbuf, 0, datamod);
		    
		    msgcvt(tmpbuf);
                    tdgssjutil.prtdbg(method + "Decrypt now...") ;                           
		    bfecb.decrypt(tmpbuf) ;                           
		    msgcvt(tmpbuf);
		    outbuf = new byte[decryptlength] ;
		    tdgssjutil.prtdbg(method + "Allocating buffer to hold " + " original data after decryption. ");
		    tdgssjutil.prtdbg(method + "Copying decrypted data into buffer " + outbuf.length + " bytes total.");
		 			
				    
		    System.arraycopy(tmpbuf, 0, outbuf, 0, outbuf.length);
                    tdgssjutil.prtdbg(method + "Leaving!");
                    return outbuf ;
                    }


                public tdgssoid getMech()
                    { return mymech ;}

                /**
                 * Throws only when server_client holds neither role value. The shown code stores
                 * only those two.
                 */
                public boolean isserver()
                    throws tdgssexception
                    { String method = prog + "-isserver:\t";

                    if (server_client == TDGSS_SERVER)
                        return true ;
                    else if (server_client == TDGSS_CLIENT)
                        return false ;
                    else
                        { throw new tdgssexception() ; }
                    }

                /**
                 * True only on the client, and only after the peer's byte order is known and
                 * differs from myendien.
                 */
                public boolean byteflipneeded()
                    {boolean retcode = false ;
                    String method = prog + "-byteflipneeded:\t";

                    if (mytargetendien != -1 && mytargetendien != myendien)
                        { tdgssjutil.prtdbg(method + "target endien is [" + endien_txt[mytargetendien] +
                                            "] different against our endien [" + endien_txt[myendien] + "]") ;
                        try
                            { if (isserver() == true)
                                { tdgssjutil.prtdbg(method + "We are server! No need to byte-flip!") ; }
                                else
                                    { tdgssjutil.prtdbg(method + "We are CLIENT, WE HAVE TO BYTE-FLIP!");
                                    retcode = true ; }
                                }
                                catch (Exception e)
                                    { e.printStackTrace() ; }
                                }
                        return retcode ;
                    }

                /**
                 * Reverses each complete 4-byte group in place, so {a,b,c,d} becomes {d,c,b,a}.
                 * Any 1-3 trailing bytes stay as they are, so for a 6-byte array bytes 4-5 are
                 * unchanged. It returns the same array it was given.
                 */
                public byte[] msgcvt(byte[] inbuf)
                    { int i = 0;
                    String method = prog + "-msgcvt:\t";
                    byte tmp;

                    if (byteflipneeded() == true)
                    { tdgssjutil.prtdbg(method + "Data before byte-flip!");
                        tdgssjutil.prtbuf(inbuf) ; 
                        while((i+3) < inbuf.length)
                            
 			    { tmp = inbuf[i];
 			      inbuf[i] = inbuf[i+3];
 			      inbuf[i+3] = tmp;
 			      tmp = inbuf[i+1];
 			      inbuf[i+1] = inbuf[i+2];
 			      inbuf[i+2] = tmp;
			      i += 4;
			    }
                      
                        tdgssjutil.prtdbg(method + "Data after byte-flip!");
                        tdgssjutil.prtbuf(inbuf) ; 
 		    }
                    else
                    { tdgssjutil.prtdbg(method + "No flipping needed!");}
                    return inbuf ;
                    }

                /**
                 * Compares only the major release byte, as signed values. A peer passes when its
                 * major release is equal to or higher than ours, whatever the other version bytes
                 * hold.
                 */
                private boolean chklibrary(byte[] inbuf, tdgss_version us)
                    { boolean retcode = false ; 

                    // Boundary
                    if (inbuf[LIBRARYVERSIONINDEX_0] < us.MajorRelease)
                        { return retcode ; }
                        else
                            { retcode = true ; }
                        return retcode ;
                    }

                /**
                 * Signed big-endian conversion. For example, {0,0,0,2} gives 2, and a leading byte
                 * of 0x80 or above gives a negative int.
                 */
                private int ByteAtoInt(byte[] buffer)
                    {
                        return new BigInteger(buffer).intValue();
                    }


                /**
                 * Must run before genseed and before the key is copied into bfKey. It fixes
                 * keysize and BFKEYBYTES, allocates bfKey at that size, and for type 1 loads the
                 * modulus. A null modulus aborts the handshake.
                 */
                private void chkmethod(byte[] inbuf)
                    throws tdgssexception
                    { byte[] bytes = new byte[bytesinint];

                            if (inbuf[ENCRYPTIONTYPEINDEX] == 1)
                            {
				newDHkey = true;
				MAXKEYBYTES = 128;
				CURRENTKEYBYTES = 80 ;
				keysize = ((CURRENTKEYBYTES / sizeofoneset) *sizeofoneset) ;
			        BFKEYBYTES = 16;
			        // Bytes 12-15 of the peer's info block choose which modulus tdgsspkey returns.
			        System.arraycopy(inbuf,DHINDEX,bytes,0,bytesinint);
			        tdgssjutil.prtdbg("pindex =" + ByteAtoInt(bytes));
			        TDGSS_SHARED_N_NEW = tdgsspkey.getPkey(ByteAtoInt(bytes));
			        if (TDGSS_SHARED_N_NEW == null)
			        { throw new tdgssexception() ; }
			    }
			    bfKey = new byte[BFKEYBYTES] ;
		    }

                /**
                 * Collects algorithm names of one service type from every installed provider. It
                 * takes keys of the form "Type.Name" and "Alg.Alias.Type.Name", and the HashSet
                 * drops duplicates. The result is empty when no provider lists the type.
                 */
                private String[] getImpls(String type) {
		    Set<String> implsSet = new HashSet<>();
		    String token;
		    int i;

		    Provider[] providers = Security.getProviders();

		    for (i = 0; i < providers.length; i++) {
			for (Object serviceObj :providers[i].keySet()) {
			    String serviceNameEntry = (String) serviceObj;
			    // Attribute keys have a space-separated suffix, as in "Type.Name Attr", so only
			    // the first token is used.
			    StringTokenizer st = new StringTokenizer(serviceNameEntry);
			    token = st.nextToken();
			    if (token.startsWith(type  + ".")) {
			       implsSet.add(token.substring(type.length() + 1));
			    } else if (token.startsWith("Alg.Alias." + type + ".")) {
			       // The offset 11 skips the 10 characters of "Alg.Alias." plus the dot after the
			       // type name.
			       implsSet.add(token.substring(type.length() + 11));
			    }
			}
		    }
		    return implsSet.toArray(new String[implsSet.size()]);
		}

}
