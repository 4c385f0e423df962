/*
 * Drives pairs of contexts through full handshakes and through hand-built first messages. It
 * checks wrap and unwrap round trips both ways, refused handshakes and refused buffers, byte-order
 * conversion, keys set by hand, and the debug trace. Contexts are never reused after a test that
 * expects a refusal.
 */
package nortatia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class tdgsscontextTest
    {
    private static final tdgssmessageprop prop = new tdgssmessageprop() ;

    // a peer's first message: versions 1.0.0.0, the given endian byte and encryption type
    private static byte[] firstmsg(int endien, int type)
        { return new byte[] {1,0,0,0, 1,0,0,0, (byte) endien, 0, (byte) type, 0, 0,0,0,0} ; }

    /**
     * Method 1 is the only method used here; the constructor throws for method 2.
     */
    private static tdgsscontext context() throws tdgssexception
        { return new tdgsscontext(new tdgssoid(1)) ; }

    /**
     * Five alternating calls, starting with an empty client token; the client's last output is
     * discarded because the server needs nothing more.
     */
    private static void handshake(tdgsscontext client, tdgsscontext server) throws tdgssexception
        { byte[] token = client.initSecContext(new byte[0], 0, 0) ;
        token = server.acceptSecContext(token, 0, token.length) ;
        token = client.initSecContext(token, 0, token.length) ;
        token = server.acceptSecContext(token, 0, token.length) ;
        client.initSecContext(token, 0, token.length) ;
        }

    /**
     * Wraps with one context and expects the other to unwrap to the exact original bytes.
     */
    private static void assertround(tdgsscontext from, tdgsscontext to, byte[] msg) throws tdgssexception
        { byte[] wrapped = from.wrap(msg, 0, msg.length, prop) ;
        assertArrayEquals(msg, to.unwrap(wrapped, 0, wrapped.length, prop)) ;
        }

    @Test
    void handshakeThenWrapAndUnwrapBothWays() throws tdgssexception
        { tdgssoid oid = new tdgssoid(1) ;
        tdgsscontext client = new tdgsscontext(oid) ;
        tdgsscontext server = new tdgsscontext(oid) ;
        handshake(client, server) ;
        assertTrue(client.isEstablished()) ;
        assertTrue(server.isEstablished()) ;
        assertFalse(client.isserver()) ;
        assertTrue(server.isserver()) ;
        assertSame(oid, client.getMech()) ;
        byte[] msg20 = "twenty bytes message".getBytes() ;
        byte[] msg16 = "sixteen bytes!!!".getBytes() ;
        // A 20-byte message wraps to 28 bytes, eight more than its length; the 16-byte message
        // then covers a length that is a multiple of eight.
        assertEquals(28, client.wrap(msg20, 0, 20, prop).length) ;
        assertround(client, server, msg20) ;
        assertround(client, server, msg16) ;
        assertround(server, client, msg20) ;
        assertround(server, client, msg16) ;
        }

    @Test
    void oldExchangeInFourByteSets() throws tdgssexception
        { tdgsscontext client = context() ;
        tdgsscontext server = context() ;
        client.initSecContext(new byte[0], 0, 0) ;
        // A first message with type 0 in its tenth-index byte makes the client answer with a
        // 52-byte seed instead of finishing.
        byte[] clientseed = client.initSecContext(firstmsg(1, 0), 0, 16) ;
        // The server is fed the same hand-built first message directly, so each side has seen a
        // peer's first message before the seeds cross.
        server.acceptSecContext(firstmsg(1, 0), 0, 16) ;
        assertEquals(52, clientseed.length) ;
        byte[] serverseed = server.acceptSecContext(clientseed, 0, 52) ;
        assertEquals(52, serverseed.length) ;
        client.initSecContext(serverseed, 0, 52) ;
        assertTrue(client.isEstablished()) ;
        assertTrue(server.isEstablished()) ;
        assertround(client, server, "old exchange".getBytes()) ;
        }

    @Test
    void refusedHandshakes() throws tdgssexception
        { assertThrows(tdgssexception.class, () -> new tdgsscontext(new tdgssoid(2))) ;

        tdgsscontext client = context() ;
        client.initSecContext(new byte[0], 0, 0) ;
        // The valid first message padded to 20 bytes, four past 16, must be refused.
        byte[] tooLong = java.util.Arrays.copyOf(firstmsg(1, 1), 20) ;
        assertThrows(tdgssexception.class, () -> client.initSecContext(tooLong, 0, 20)) ;

        byte[] badEndien = firstmsg(2, 1) ;
        byte[] oldMajor = firstmsg(1, 1) ;
        oldMajor[0] = 0 ;
        byte[] otherMode = firstmsg(1, 1) ;
        otherMode[9] = 1 ;
        byte[] unknownPrime = firstmsg(1, 1) ;
        unknownPrime[15] = 1 ;
        // Each variant changes one byte of a valid first message and is offered to a new server,
        // so one refusal cannot affect the next.
        for (byte[] msg : new byte[][] {badEndien, oldMajor, otherMode, unknownPrime})
            { tdgsscontext server = context() ;
            assertThrows(tdgssexception.class, () -> server.acceptSecContext(msg, 0, 16)) ;
            }

        tdgsscontext server = context() ;
        server.acceptSecContext(firstmsg(1, 1), 0, 16) ;
        // After a valid type-1 first message, a 52-byte message of zeros must still be refused.
        assertThrows(tdgssexception.class, () -> server.acceptSecContext(new byte[52], 0, 52)) ;
        }

    @Test
    void wrapAndUnwrapRefusals() throws tdgssexception
        { tdgsscontext fresh = context() ;
        byte[] buf = new byte[16] ;
        assertThrows(tdgssexception.class, () -> fresh.wrap(buf, 0, 16, prop)) ;
        assertThrows(tdgssexception.class, () -> fresh.unwrap(buf, 0, 16, prop)) ;

        tdgsscontext client = context() ;
        handshake(client, context()) ;
        // After a handshake, an 8-byte span at offset 1 and a 17-byte span in a 16-byte buffer are
        // both refused.
        assertThrows(tdgssexception.class, () -> client.wrap(buf, 1, 8, prop)) ;
        assertThrows(tdgssexception.class, () -> client.unwrap(buf, 1, 8, prop)) ;
        assertThrows(tdgssexception.class, () -> client.wrap(buf, 0, 17, prop)) ;
        assertThrows(tdgssexception.class, () -> client.unwrap(buf, 0, 17, prop)) ;
        }

    @Test
    void msgcvtFlipsOnlyForAClientOfASmallEndienServer() throws tdgssexception
        { tdgsscontext client = context() ;
        client.initSecContext(new byte[0], 0, 0) ;
        client.initSecContext(firstmsg(0, 1), 0, 16) ;
        assertArrayEquals(new byte[] {4,3,2,1, 8,7,6,5}, client.msgcvt(new byte[] {1,2,3,4, 5,6,7,8})) ;

        tdgsscontext server = context() ;
        server.acceptSecContext(firstmsg(0, 1), 0, 16) ;
        assertArrayEquals(new byte[] {1,2,3,4, 5,6,7,8}, server.msgcvt(new byte[] {1,2,3,4, 5,6,7,8})) ;
        }

    @Test
    void setkeyChangesTheKeyThatWrapUses() throws tdgssexception
        { tdgsscontext client = context() ;
        tdgsscontext server = context() ;
        handshake(client, server) ;
        byte[] msg = "a message to protect".getBytes() ;
        byte[] k = "0123456789abcdef".getBytes() ;
        byte[] before = client.wrap(msg, 0, msg.length, prop) ;
        client.setkey(k) ;
        byte[] after = client.wrap(msg, 0, msg.length, prop) ;
        assertFalse(java.util.Arrays.equals(before, after)) ;
        server.setkey(k) ;
        assertArrayEquals(msg, server.unwrap(after, 0, after.length, prop)) ;

        // a key set by hand serves without a handshake
        tdgsscontext one = context() ;
        tdgsscontext other = context() ;
        one.setkey(k) ;
        other.setkey(k) ;
        assertround(one, other, msg) ;
        }

    @Test
    void debugTraceOnlyWhenAskedFor() throws tdgssexception
        { PrintStream out = System.out ;
        ByteArrayOutputStream on = new ByteArrayOutputStream() ;
        ByteArrayOutputStream off = new ByteArrayOutputStream() ;
        try
            { System.setProperty("tdgss.debug", "true") ;
            System.setOut(new PrintStream(on, true)) ;
            context().initSecContext(new byte[0], 0, 0) ;
            System.clearProperty("tdgss.debug") ;
            System.setOut(new PrintStream(off, true)) ;
            context().initSecContext(new byte[0], 0, 0) ;
            }
        finally
            { System.clearProperty("tdgss.debug") ;
            System.setOut(out) ;
            }
        assertTrue(on.toString().contains("tdgsscontext-constructor:\tEntering!")) ;
        // The client's first 16-byte message in prtbuf's hex format must appear in the trace.
        assertTrue(on.toString().contains("01 00 00 00 01 00 00 00 01 00 01 00 00 00 00 00")) ;
        // With the property cleared nothing at all may be printed.
        assertEquals("", off.toString()) ;
        }
    }
