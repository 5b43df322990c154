/*
 * Holds mutable static int constants in an abstract class with no other members. Not being final,
 * they can be reassigned at runtime and cannot be used as switch case labels. In the lowercase
 * group, values drop steadily from colorZ to colorA.
 */
package app.resources2;

public abstract class ResColor
{
    public static int colorZ= 2131100193;
    public static int colorY= 2131100189;
    public static int colorX= 2131100187;
    public static int colorW= 2131100186;
    public static int colorV= 2131100138;
    public static int colorU= 2131100137;
    public static int colorT= 2131100133;
    public static int colorS= 2131100132;
    public static int colorR= 2131100131;
    public static int colorQ= 2131100130;
    public static int colorP= 2131100129;
    public static int colorO= 2131100128;
    public static int colorN= 2131100127;
    public static int colorM= 2131100126;
    public static int colorL= 2131100125;
    public static int colorK= 2131100124;
    public static int colorJ= 2131100116;
    public static int colorI= 2131100110;
    public static int colorH= 2131100109;
    public static int colorG= 2131100108;
    public static int colorF= 2131099937;
    public static int colorE= 2131099791;
    public static int colorD= 2131099785;
    public static int colorC= 2131099784;
    public static int colorB= 2131099769;
    public static int colorA= 2131099759;
    /**
     * The Upper group drops from colorUpperP to colorUpperA, and all of its values are above every
     * lowercase value.
     */
    public static int colorUpperP= 2131100324;
    public static int colorUpperO= 2131100323;
    public static int colorUpperN= 2131100322;
    public static int colorUpperM= 2131100321;
    public static int colorUpperL= 2131100309;
    public static int colorUpperK= 2131100298;
    public static int colorUpperJ= 2131100264;
    public static int colorUpperI= 2131100235;
    public static int colorUpperH= 2131100233;
    public static int colorUpperG= 2131100211;
    public static int colorUpperF= 2131100210;
    public static int colorUpperE= 2131100209;
    public static int colorUpperD= 2131100208;
    public static int colorUpperC= 2131100207;
    public static int colorUpperB= 2131100195;
    public static int colorUpperA= 2131100194;
}
