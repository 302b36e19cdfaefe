/*
 * Defines 121 static final int constants written in hexadecimal, with no methods and no state. By
 * name they fall into five groups: lowercase, uppercase, 0-suffixed lowercase, 0-suffixed
 * uppercase and 1-suffixed lowercase. Read in that group order, the values rise strictly from
 * 0x7f080122 to 0x7f080557, so no value repeats. Each field is a compile-time constant, so the
 * Java compiler copies its number into any class that reads it, and callers pick up a changed
 * value only after they are recompiled.
 */
package app.resources;

// Application-specific resource identification constants.
public final class DrawableIds {
    /**
     * Every value shares the upper half 0x7f08 and has its top bit clear, so each is a positive
     * int. The uppercase run climbs from 0x7f0802b6 here to 0x7f08031a at resourceIdZ, starting
     * one above resourceIdLowerZ (0x7f0802b5).
     */
    public static final int resourceIdA = 0x7f0802b6;
    /**
     * The 0-suffixed uppercase run goes from 0x7f08038c here to 0x7f0803cd at resourceIdZ0, one
     * above resourceIdLowerZ0 (0x7f08038b).
     */
    public static final int resourceIdA0 = 0x7f08038c;
    public static final int resourceIdB = 0x7f0802b7;
    public static final int resourceIdB0 = 0x7f080390;
    public static final int resourceIdC = 0x7f0802be;
    public static final int resourceIdC0 = 0x7f080399;
    public static final int resourceIdD = 0x7f0802c0;
    public static final int resourceIdD0 = 0x7f08039a;
    public static final int resourceIdE = 0x7f0802c1;
    public static final int resourceIdE0 = 0x7f0803a3;
    public static final int resourceIdF = 0x7f0802c5;
    public static final int resourceIdF0 = 0x7f0803a4;
    public static final int resourceIdG = 0x7f0802c8;
    public static final int resourceIdG0 = 0x7f0803a5;
    public static final int resourceIdH = 0x7f0802ca;
    public static final int resourceIdH0 = 0x7f0803a6;
    public static final int resourceIdI = 0x7f0802cb;
    public static final int resourceIdI0 = 0x7f0803a7;
    public static final int resourceIdJ = 0x7f0802cc;
    public static final int resourceIdJ0 = 0x7f0803a8;
    public static final int resourceIdK = 0x7f0802d4;
    public static final int resourceIdK0 = 0x7f0803a9;
    public static final int resourceIdL = 0x7f0802d6;
    public static final int resourceIdL0 = 0x7f0803aa;
    public static final int resourceIdM = 0x7f0802dd;
    public static final int resourceIdM0 = 0x7f0803ab;
    public static final int resourceIdN = 0x7f0802de;
    public static final int resourceIdN0 = 0x7f0803ac;
    public static final int resourceIdO = 0x7f0802df;
    public static final int resourceIdO0 = 0x7f0803b1;
    public static final int resourceIdP = 0x7f0802e3;
    public static final int resourceIdP0 = 0x7f0803b2;
    public static final int resourceIdQ = 0x7f0802e5;
    public static final int resourceIdQ0 = 0x7f0803b3;
    public static final int resourceIdR = 0x7f0802e9;
    public static final int resourceIdR0 = 0x7f0803b4;
    public static final int resourceIdS = 0x7f0802ee;
    public static final int resourceIdS0 = 0x7f0803b6;
    public static final int resourceIdT = 0x7f0802f8;
    public static final int resourceIdT0 = 0x7f0803b7;
    public static final int resourceIdU = 0x7f0802fa;
    public static final int resourceIdU0 = 0x7f0803b8;
    /**
     * Neighbouring values are not contiguous: resourceIdU is 0x7f0802fa and resourceIdV is
     * 0x7f08030b, a gap of 17, so letter order fixes only the ordering and not the spacing.
     */
    public static final int resourceIdV = 0x7f08030b;
    public static final int resourceIdV0 = 0x7f0803b9;
    public static final int resourceIdW = 0x7f08030e;
    public static final int resourceIdW0 = 0x7f0803bd;
    public static final int resourceIdX = 0x7f080318;
    public static final int resourceIdX0 = 0x7f0803c6;
    public static final int resourceIdY = 0x7f080319;
    public static final int resourceIdY0 = 0x7f0803c8;
    public static final int resourceIdZ = 0x7f08031a;
    public static final int resourceIdZ0 = 0x7f0803cd;
    /**
     * Unsuffixed lowercase names hold the smallest values, from 0x7f080122 up to 0x7f0802b5 at
     * resourceIdLowerZ. The jump from resourceIdLowerG (0x7f0801a4) to resourceIdLowerH
     * (0x7f08024b) is 167, the widest step inside any group.
     */
    public static final int resourceIdLowerA = 0x7f080122;
    /**
     * The 0-suffixed lowercase run picks up at 0x7f08031b, one above resourceIdZ, and ends at
     * 0x7f08038b, one below resourceIdA0.
     */
    public static final int resourceIdLowerA0 = 0x7f08031b;
    /**
     * Only letters A to Q have a 1-suffixed form, 17 constants from 0x7f0803ce here, one above
     * resourceIdZ0, to 0x7f080557 at resourceIdLowerQ1, the largest value in the class.
     */
    public static final int resourceIdLowerA1 = 0x7f0803ce;
    public static final int resourceIdLowerB = 0x7f080123;
    public static final int resourceIdLowerB0 = 0x7f08031d;
    public static final int resourceIdLowerB1 = 0x7f0803cf;
    public static final int resourceIdLowerC = 0x7f080174;
    public static final int resourceIdLowerC0 = 0x7f08031e;
    public static final int resourceIdLowerC1 = 0x7f0803d1;
    public static final int resourceIdLowerD = 0x7f080177;
    public static final int resourceIdLowerD0 = 0x7f08031f;
    public static final int resourceIdLowerD1 = 0x7f0803e2;
    public static final int resourceIdLowerE = 0x7f080185;
    public static final int resourceIdLowerE0 = 0x7f080320;
    public static final int resourceIdLowerE1 = 0x7f0803e4;
    public static final int resourceIdLowerF = 0x7f080187;
    public static final int resourceIdLowerF0 = 0x7f080321;
    public static final int resourceIdLowerF1 = 0x7f0803e9;
    public static final int resourceIdLowerG = 0x7f0801a4;
    public static final int resourceIdLowerG0 = 0x7f080322;
    public static final int resourceIdLowerG1 = 0x7f0803ed;
    public static final int resourceIdLowerH = 0x7f08024b;
    public static final int resourceIdLowerH0 = 0x7f080326;
    public static final int resourceIdLowerH1 = 0x7f0803fd;
    public static final int resourceIdLowerI = 0x7f08024c;
    public static final int resourceIdLowerI0 = 0x7f08032c;
    public static final int resourceIdLowerI1 = 0x7f0803ff;
    public static final int resourceIdLowerJ = 0x7f08025b;
    public static final int resourceIdLowerJ0 = 0x7f08032e;
    public static final int resourceIdLowerJ1 = 0x7f080408;
    public static final int resourceIdLowerK = 0x7f080261;
    public static final int resourceIdLowerK0 = 0x7f080338;
    /**
     * From resourceIdLowerJ1 (0x7f080408) to this 0x7f080473 the step is 0x6b, or 107, the widest
     * between neighbouring 1-suffixed values.
     */
    public static final int resourceIdLowerK1 = 0x7f080473;
    public static final int resourceIdLowerL = 0x7f080263;
    public static final int resourceIdLowerL0 = 0x7f080346;
    public static final int resourceIdLowerL1 = 0x7f080474;
    public static final int resourceIdLowerM = 0x7f080269;
    public static final int resourceIdLowerM0 = 0x7f08034a;
    public static final int resourceIdLowerM1 = 0x7f080484;
    public static final int resourceIdLowerN = 0x7f080270;
    public static final int resourceIdLowerN0 = 0x7f08034f;
    public static final int resourceIdLowerN1 = 0x7f0804d6;
    public static final int resourceIdLowerO = 0x7f08027c;
    public static final int resourceIdLowerO0 = 0x7f080354;
    public static final int resourceIdLowerO1 = 0x7f0804f4;
    public static final int resourceIdLowerP = 0x7f08028a;
    public static final int resourceIdLowerP0 = 0x7f08035b;
    public static final int resourceIdLowerP1 = 0x7f080508;
    public static final int resourceIdLowerQ = 0x7f08028c;
    public static final int resourceIdLowerQ0 = 0x7f08036c;
    public static final int resourceIdLowerQ1 = 0x7f080557;
    /**
     * From R onward each lowercase letter has only the unsuffixed and 0-suffixed pair, so a name
     * such as resourceIdLowerR1 does not exist and would not compile.
     */
    public static final int resourceIdLowerR = 0x7f080290;
    public static final int resourceIdLowerR0 = 0x7f080370;
    public static final int resourceIdLowerS = 0x7f080291;
    public static final int resourceIdLowerS0 = 0x7f080373;
    public static final int resourceIdLowerT = 0x7f080294;
    public static final int resourceIdLowerT0 = 0x7f080379;
    public static final int resourceIdLowerU = 0x7f080297;
    public static final int resourceIdLowerU0 = 0x7f08037a;
    public static final int resourceIdLowerV = 0x7f0802a2;
    public static final int resourceIdLowerV0 = 0x7f080383;
    public static final int resourceIdLowerW = 0x7f0802ae;
    public static final int resourceIdLowerW0 = 0x7f080384;
    public static final int resourceIdLowerX = 0x7f0802b1;
    public static final int resourceIdLowerX0 = 0x7f080388;
    public static final int resourceIdLowerY = 0x7f0802b2;
    public static final int resourceIdLowerY0 = 0x7f080389;
    public static final int resourceIdLowerZ = 0x7f0802b5;
    /**
     * Because these fields are compile-time constants, they can serve as switch case labels, and
     * since every value here is distinct, no two such labels collide.
     */
    public static final int resourceIdLowerZ0 = 0x7f08038b;
}
