/*
 * Mutable static int constants in an abstract class with no other members. Values drop steadily
 * from layoutR to layoutA, and none are final, so they can be reassigned.
 */
package app.resources2;

public abstract class ResLayout
{
    public static int layoutR= 2131427424;
    public static int layoutQ= 2131427423;
    public static int layoutP= 2131427418;
    public static int layoutO= 2131427417;
    public static int layoutN= 2131427414;
    public static int layoutM= 2131427412;
    public static int layoutL= 2131427410;
    public static int layoutK= 2131427409;
    public static int layoutJ= 2131427408;
    public static int layoutI= 2131427399;
    public static int layoutH= 2131427398;
    public static int layoutG= 2131427397;
    public static int layoutF= 2131427395;
    public static int layoutE= 2131427394;
    public static int layoutD= 2131427393;
    public static int layoutC= 2131427375;
    public static int layoutB= 2131427374;
    public static int layoutA= 2131427373;
}
