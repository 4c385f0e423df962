/*
 * Trace helpers that print a line, unterminated text, or a buffer as hex. Each call reads the
 * tdgss.debug system property again, so switching it at runtime takes effect at once.
 */
package nortatia;

// Debug trace: prints to standard output only when -Dtdgss.debug=true
final class tdgssjutil
    {
    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case; a missing
     * property means off.
     */
    private static boolean on()
        { return Boolean.getBoolean("tdgss.debug") ; }

    static void prtdbg(String msg)
        { if (on()) { System.out.println(msg) ; } }

    static void prtdbgnl(String msg)
        { if (on()) { System.out.print(msg) ; } }

    static void prtbuf(byte[] buf)
        { if (!on()) { return ; }
        StringBuilder line = new StringBuilder() ;
        for (int i=0; i<buf.length; i++)
            { line.append(String.format("%02x ", buf[i])) ; }
        // Trimming drops the trailing space; an empty buffer prints an empty line.
        System.out.println(line.toString().trim()) ;
        }
    }
