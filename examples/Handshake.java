/*
 * Runs a client and a server context against each other in one process, passing each token from
 * one side's call to the other until both report established. Then each command-line argument goes
 * through client wrap and server unwrap, and one fixed reply goes the other way. The same
 * message-properties object serves every wrap and unwrap call, and any refusal ends the run as a
 * thrown tdgssexception.
 */
import nortatia.tdgsscontext;
import nortatia.tdgssexception;
import nortatia.tdgssmessageprop;
import nortatia.tdgssoid;

// Example: a client and a server context agree a key in one process,
// then the client sends each argument wrapped and the server sends one reply.
public class Handshake
    {
    public static void main(String[] args)
        throws tdgssexception
        { tdgsscontext client = new tdgsscontext(new tdgssoid(1)) ;
        tdgsscontext server = new tdgsscontext(new tdgssoid(1)) ;
        tdgssmessageprop prop = new tdgssmessageprop() ;

        // The client's first call gets an empty token, with zero offset and zero length.
        byte[] token = new byte[0] ;
        while (!client.isEstablished() || !server.isEstablished())
            { token = client.initSecContext(token, 0, token.length) ;
            // Once the server is established its call is skipped, so the last token goes only to
            // the client's next initSecContext.
            if (!server.isEstablished())
                { token = server.acceptSecContext(token, 0, token.length) ; }
            }
        System.out.println("Both contexts are established") ;

        for (String arg : args)
            { byte[] plain = arg.getBytes() ;
            byte[] wrapped = client.wrap(plain, 0, plain.length, prop) ;
            byte[] back = server.unwrap(wrapped, 0, wrapped.length, prop) ;
            System.out.println("server got: " + new String(back)) ;
            }

        byte[] reply = "reply from the server".getBytes() ;
        byte[] wrapped = server.wrap(reply, 0, reply.length, prop) ;
        byte[] back = client.unwrap(wrapped, 0, wrapped.length, prop) ;
        System.out.println("client got: " + new String(back)) ;
        }
    }
