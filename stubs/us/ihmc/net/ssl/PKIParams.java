/*
 * Stand-in for us.ihmc.net.ssl.PKIParams of the maker's us.ihmc network library (not served by
 * any registry). The original decrypts passwords kept encrypted in configurations; there is no
 * cipher here: decryptPassword passes the value through unchanged.
 */
package us.ihmc.net.ssl;

public class PKIParams
{

    public static String decryptPassword(String password)
    {
        return password;
    }
}
