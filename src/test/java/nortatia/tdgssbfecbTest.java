/*
 * Checks tdgssbfecb against the JDK's Blowfish/ECB/NoPadding cipher for a 16-byte and a 52-byte
 * key, encrypting the same plaintext with both. It then checks that decrypt restores the plaintext
 * and that weakKeyCheck returns false for both keys.
 */
package nortatia;

import static org.junit.jupiter.api.Assertions.*;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class tdgssbfecbTest
    {
    @Test
    void matchesTheJdkBlowfishAndDecryptsBack() throws Exception
        { byte[] plain = new byte[48] ;
        for (int i=0; i<plain.length; i++) { plain[i] = (byte) (i * 37 + 11) ; }
        for (int keylength : new int[] {16, 52})
            { byte[] key = new byte[keylength] ;
            for (int i=0; i<key.length; i++) { key[i] = (byte) (i * 101 + keylength) ; }
            Cipher jdk = Cipher.getInstance("Blowfish/ECB/NoPadding") ;
            jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "Blowfish")) ;

            tdgssbfecb bf = new tdgssbfecb(key) ;
            // encrypt and decrypt work on the buffer in place, and plain must stay intact for both
            // comparisons.
            byte[] buf = plain.clone() ;
            bf.encrypt(buf) ;
            assertArrayEquals(jdk.doFinal(plain), buf) ;
            bf.decrypt(buf) ;
            assertArrayEquals(plain, buf) ;
            assertFalse(bf.weakKeyCheck()) ;
            }
        }
    }
