/*
 * Mutable static int constants in an abstract class; values drop steadily from styleO to styleA,
 * and none are final.
 */
package app.resources2;

public abstract class ResStyle
{
    public static int styleO= 2131821670;
    public static int styleN= 2131821662;
    public static int styleM= 2131821603;
    public static int styleL= 2131821602;
    public static int styleK= 2131821595;
    public static int styleJ= 2131821594;
    public static int styleI= 2131821584;
    public static int styleH= 2131821570;
    public static int styleG= 2131821562;
    public static int styleF= 2131821523;
    public static int styleE= 2131821389;
    public static int styleD= 2131821388;
    public static int styleC= 2131821381;
    public static int styleB= 2131821314;
    public static int styleA= 2131820969;
}
