package nortatia;

public final class tdgssoid
    {
    // length of the first handshake message
    int cbmaxtoken 		= 16 ;
    private int method ;

    public tdgssoid(int method)
        { this.method = method ; }

    public int getmethod()
        { return method ; }
    }
