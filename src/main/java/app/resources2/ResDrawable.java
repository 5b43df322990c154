/*
 * Holds mutable static int constants in an abstract class with no other members. Since they are
 * not final, they are reassignable and unusable as switch case labels. In the lowercase group,
 * values drop steadily from drawableZ down to drawableA.
 */
package app.resources2;

public abstract class ResDrawable
{
    public static int drawableZ= 2131231031;
    public static int drawableY= 2131231030;
    public static int drawableX= 2131231029;
    public static int drawableW= 2131231028;
    public static int drawableV= 2131231027;
    public static int drawableU= 2131231024;
    public static int drawableT= 2131231023;
    public static int drawableS= 2131231022;
    public static int drawableR= 2131231021;
    public static int drawableQ= 2131231019;
    public static int drawableP= 2131231012;
    public static int drawableO= 2131231005;
    public static int drawableN= 2131231003;
    public static int drawableM= 2131231002;
    public static int drawableL= 2131231000;
    public static int drawableK= 2131230997;
    public static int drawableJ= 2131230996;
    public static int drawableI= 2131230995;
    public static int drawableH= 2131230967;
    public static int drawableG= 2131230940;
    public static int drawableF= 2131230885;
    public static int drawableE= 2131230884;
    public static int drawableD= 2131230856;
    public static int drawableC= 2131230846;
    public static int drawableB= 2131230844;
    public static int drawableA= 2131230833;
    /**
     * The Upper group drops from drawableUpperP to drawableUpperA, and every value in it exceeds
     * every lowercase value.
     */
    public static int drawableUpperP= 2131231242;
    public static int drawableUpperO= 2131231225;
    public static int drawableUpperN= 2131231224;
    public static int drawableUpperM= 2131231223;
    public static int drawableUpperL= 2131231222;
    public static int drawableUpperK= 2131231221;
    public static int drawableUpperJ= 2131231220;
    public static int drawableUpperI= 2131231218;
    public static int drawableUpperH= 2131231217;
    public static int drawableUpperG= 2131231164;
    public static int drawableUpperF= 2131231163;
    public static int drawableUpperE= 2131231152;
    public static int drawableUpperD= 2131231047;
    public static int drawableUpperC= 2131231043;
    public static int drawableUpperB= 2131231041;
    public static int drawableUpperA= 2131231034;
}
