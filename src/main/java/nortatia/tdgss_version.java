/*
 * Returns a new instance on each call with its four release fields set to 1, 0, 0 and 0, so no
 * caller shares or changes another caller's copy.
 */
package nortatia;

final class tdgss_version
    {
    byte MajorRelease ;
    byte MinorRelease ;
    byte MaintenanceRelease ;
    byte EmergencyRelease ;

    static tdgss_version tdgss_inquire_version()
        { tdgss_version version = new tdgss_version() ;

        version.MajorRelease       = 1 ;
        version.MinorRelease       = 0 ;
        version.MaintenanceRelease = 0 ;
        version.EmergencyRelease   = 0 ;
        return version ;
        }
    }
