/*
 * A single mutable static int constant; it is not final, so it can be reassigned.
 */
package app.resources2;

public abstract class ResId
{
    public static int idA= 2131296299;
}
