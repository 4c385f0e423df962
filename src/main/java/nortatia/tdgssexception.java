/*
 * Checked exception that carries no message or cause, so callers learn only that an operation was
 * refused.
 */
package nortatia;

public class tdgssexception extends Exception
    {
    public tdgssexception()
        { super() ; }
    }
