/*
 * Ten mutable static int constants; values drop steadily from dimenJ down to dimenA, and none are
 * final.
 */
package app.resources2;

public abstract class ResDimen
{
    public static int dimenJ= 2131165424;
    public static int dimenI= 2131165402;
    public static int dimenH= 2131165400;
    public static int dimenG= 2131165399;
    public static int dimenF= 2131165390;
    public static int dimenE= 2131165389;
    public static int dimenD= 2131165388;
    public static int dimenC= 2131165380;
    public static int dimenB= 2131165378;
    public static int dimenA= 2131165338;
}
