/*
 * Mutable static int constants in an abstract class with no other members. Values drop steadily
 * from stringW to stringA. Since none are final, any code can reassign them, and they cannot
 * appear as switch case labels.
 */
package app.resources2;

public abstract class ResString
{
    public static int stringW= 2131755252;
    public static int stringV= 2131755240;
    public static int stringU= 2131755228;
    public static int stringT= 2131755227;
    public static int stringS= 2131755226;
    public static int stringR= 2131755225;
    public static int stringQ= 2131755224;
    public static int stringP= 2131755217;
    public static int stringO= 2131755209;
    public static int stringN= 2131755208;
    public static int stringM= 2131755203;
    public static int stringL= 2131755202;
    public static int stringK= 2131755189;
    public static int stringJ= 2131755188;
    public static int stringI= 2131755187;
    public static int stringH= 2131755186;
    public static int stringG= 2131755127;
    public static int stringF= 2131755123;
    public static int stringE= 2131755098;
    public static int stringD= 2131755097;
    public static int stringC= 2131755096;
    public static int stringB= 2131755095;
    public static int stringA= 2131755085;
}
