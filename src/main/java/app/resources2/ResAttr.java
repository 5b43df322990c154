/*
 * Holds integer constants in public static fields of an abstract class that declares no other
 * members. The fields are not final, so any code can reassign them, and they are not compile-time
 * constants, so they cannot serve as switch case labels. Within the lowercase group, values drop
 * steadily from attrZ to attrA.
 */
package app.resources2;

public abstract class ResAttr
{
    public static int attrZ= 2130903843;
    public static int attrY= 2130903842;
    public static int attrX= 2130903840;
    public static int attrW= 2130903834;
    public static int attrV= 2130903798;
    public static int attrU= 2130903786;
    public static int attrT= 2130903778;
    public static int attrS= 2130903765;
    public static int attrR= 2130903764;
    public static int attrQ= 2130903613;
    public static int attrP= 2130903612;
    public static int attrO= 2130903440;
    public static int attrN= 2130903439;
    public static int attrM= 2130903438;
    public static int attrL= 2130903436;
    public static int attrK= 2130903315;
    public static int attrJ= 2130903310;
    public static int attrI= 2130903305;
    public static int attrH= 2130903298;
    public static int attrG= 2130903286;
    public static int attrF= 2130903284;
    public static int attrE= 2130903283;
    public static int attrD= 2130903242;
    public static int attrC= 2130903212;
    public static int attrB= 2130903158;
    public static int attrA= 2130903107;
    /**
     * The Upper group also drops from attrUpperM to attrUpperA, and every value in it is above the
     * lowercase group's values.
     */
    public static int attrUpperM= 2130904241;
    public static int attrUpperL= 2130904200;
    public static int attrUpperK= 2130904189;
    public static int attrUpperJ= 2130904159;
    public static int attrUpperI= 2130904067;
    public static int attrUpperH= 2130904066;
    public static int attrUpperG= 2130904036;
    public static int attrUpperF= 2130903958;
    public static int attrUpperE= 2130903884;
    public static int attrUpperD= 2130903852;
    public static int attrUpperC= 2130903850;
    public static int attrUpperB= 2130903849;
    public static int attrUpperA= 2130903844;
}
