/*
 * Six mutable static int constants, ordered from the highest value at boolF down to boolA.
 */
package app.resources2;

public abstract class ResBool
{
    public static int boolF= 2131034751;
    public static int boolE= 2131034748;
    public static int boolD= 2131034747;
    public static int boolC= 2131034720;
    public static int boolB= 2131034695;
    public static int boolA= 2131034212;
}
