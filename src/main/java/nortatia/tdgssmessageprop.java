package nortatia;

// Message properties for wrap and unwrap; none are read yet
public class tdgssmessageprop
    {
    }
