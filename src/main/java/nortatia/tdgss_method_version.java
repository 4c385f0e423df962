/*
 * Returns a new instance on each call with the four release fields set to 1, 0, 0 and 0, so a
 * caller may change its copy without affecting later calls.
 */
package nortatia;

final class tdgss_method_version
    {
    byte MajorRelease ;
    byte MinorRelease ;
    byte MaintRelease ;
    byte EfixRelease ;

    static tdgss_method_version tdgss_inquire_version()
        { tdgss_method_version version = new tdgss_method_version() ;

        version.MajorRelease = 1 ;
        version.MinorRelease = 0 ;
        version.MaintRelease = 0 ;
        version.EfixRelease  = 0 ;
        return version ;
        }
    }
