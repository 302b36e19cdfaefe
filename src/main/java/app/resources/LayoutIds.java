/*
 * Defines 112 static final int constants written in decimal, with no methods and no state. By name
 * they fall into uppercase, 0-suffixed uppercase, lowercase, 0-suffixed lowercase and 1-suffixed
 * lowercase groups. Taken in the order lowercase, uppercase, 0-suffixed lowercase, 0-suffixed
 * uppercase, 1-suffixed lowercase, the values rise strictly from 2131558437 to 2131558941, so none
 * repeats. Each field is a literal-initialised constant, so the Java compiler inlines its number
 * into any class that reads it, and callers see a new value only after recompiling.
 */
package app.resources;

/**
 * Resource ID constants.
 */
public final class LayoutIds {
    
    // Uppercase.
    public static final int oneIdA = 2131558572;
    /**
     * The 0-suffixed uppercase values start at 2131558822, 59 above oneIdLowerZ0 (2131558763).
     */
    public static final int oneIdA0 = 2131558822;
    /**
     * Unsuffixed uppercase values climb from 2131558572 at oneIdA to 2131558698 at oneIdZ, which
     * is one below oneIdLowerA0.
     */
    public static final int oneIdB = 2131558573;
    public static final int oneIdB0 = 2131558823;
    public static final int oneIdC = 2131558574;
    public static final int oneIdC0 = 2131558830;
    public static final int oneIdD = 2131558594;
    public static final int oneIdD0 = 2131558855;
    public static final int oneIdE = 2131558598;
    public static final int oneIdE0 = 2131558856;
    public static final int oneIdF = 2131558599;
    public static final int oneIdF0 = 2131558857;
    public static final int oneIdG = 2131558610;
    public static final int oneIdG0 = 2131558860;
    public static final int oneIdH = 2131558613;
    public static final int oneIdH0 = 2131558863;
    public static final int oneIdI = 2131558615;
    public static final int oneIdI0 = 2131558864;
    public static final int oneIdJ = 2131558616;
    /**
     * oneIdJ0 (2131558888) comes 24 after oneIdI0 (2131558864), so neighbouring names do not imply
     * neighbouring numbers.
     */
    public static final int oneIdJ0 = 2131558888;
    public static final int oneIdK = 2131558638;
    public static final int oneIdK0 = 2131558890;
    public static final int oneIdL = 2131558662;
    public static final int oneIdL0 = 2131558899;
    public static final int oneIdM = 2131558669;
    public static final int oneIdM0 = 2131558911;
    public static final int oneIdN = 2131558679;
    public static final int oneIdN0 = 2131558912;
    public static final int oneIdO = 2131558680;
    public static final int oneIdO0 = 2131558916;
    public static final int oneIdP = 2131558681;
    public static final int oneIdP0 = 2131558918;
    public static final int oneIdQ = 2131558683;
    public static final int oneIdQ0 = 2131558921;
    public static final int oneIdR = 2131558684;
    public static final int oneIdR0 = 2131558922;
    public static final int oneIdS = 2131558685;
    public static final int oneIdS0 = 2131558923;
    public static final int oneIdT = 2131558687;
    public static final int oneIdT0 = 2131558924;
    public static final int oneIdU = 2131558689;
    public static final int oneIdU0 = 2131558926;
    public static final int oneIdV = 2131558692;
    public static final int oneIdV0 = 2131558927;
    public static final int oneIdW = 2131558693;
    public static final int oneIdW0 = 2131558928;
    public static final int oneIdX = 2131558695;
    public static final int oneIdX0 = 2131558929;
    public static final int oneIdY = 2131558697;
    public static final int oneIdY0 = 2131558930;
    public static final int oneIdZ = 2131558698;
    /**
     * oneIdZ0 (2131558931) is one below oneIdLowerA1 (2131558932), where the 0-suffixed uppercase
     * run meets the 1-suffixed lowercase run.
     */
    public static final int oneIdZ0 = 2131558931;
    
    // Lowercase.
    public static final int oneIdLowerA = 2131558437;
    /**
     * The unsuffixed lowercase values are the lowest in the class, from 2131558437 at oneIdLowerA
     * to 2131558569 at oneIdLowerZ, three below oneIdA (2131558572).
     */
    public static final int oneIdLowerA0 = 2131558699;
    /**
     * 1-suffixed constants exist only for letters A to H, eight in all, from 2131558932 here to
     * 2131558941 at oneIdLowerH1, the largest value in the class.
     */
    public static final int oneIdLowerA1 = 2131558932;
    public static final int oneIdLowerB = 2131558441;
    public static final int oneIdLowerB0 = 2131558700;
    public static final int oneIdLowerB1 = 2131558933;
    public static final int oneIdLowerC = 2131558443;
    public static final int oneIdLowerC0 = 2131558701;
    public static final int oneIdLowerC1 = 2131558934;
    public static final int oneIdLowerD = 2131558455;
    public static final int oneIdLowerD0 = 2131558702;
    public static final int oneIdLowerD1 = 2131558935;
    public static final int oneIdLowerE = 2131558458;
    public static final int oneIdLowerE0 = 2131558703;
    public static final int oneIdLowerE1 = 2131558936;
    public static final int oneIdLowerF = 2131558462;
    public static final int oneIdLowerF0 = 2131558706;
    public static final int oneIdLowerF1 = 2131558938;
    public static final int oneIdLowerG = 2131558464;
    public static final int oneIdLowerG0 = 2131558707;
    public static final int oneIdLowerG1 = 2131558939;
    public static final int oneIdLowerH = 2131558465;
    public static final int oneIdLowerH0 = 2131558708;
    public static final int oneIdLowerH1 = 2131558941;
    public static final int oneIdLowerI = 2131558466;
    public static final int oneIdLowerI0 = 2131558712;
    public static final int oneIdLowerJ = 2131558467;
    public static final int oneIdLowerJ0 = 2131558714;
    public static final int oneIdLowerK = 2131558469;
    public static final int oneIdLowerK0 = 2131558715;
    public static final int oneIdLowerL = 2131558472;
    public static final int oneIdLowerL0 = 2131558716;
    public static final int oneIdLowerM = 2131558479;
    public static final int oneIdLowerM0 = 2131558717;
    public static final int oneIdLowerN = 2131558480;
    public static final int oneIdLowerN0 = 2131558719;
    /**
     * oneIdLowerO (2131558509) sits 29 above oneIdLowerN (2131558480), the widest step inside the
     * unsuffixed lowercase run.
     */
    public static final int oneIdLowerO = 2131558509;
    public static final int oneIdLowerO0 = 2131558721;
    public static final int oneIdLowerP = 2131558520;
    public static final int oneIdLowerP0 = 2131558722;
    public static final int oneIdLowerQ = 2131558522;
    public static final int oneIdLowerQ0 = 2131558723;
    public static final int oneIdLowerR = 2131558523;
    public static final int oneIdLowerR0 = 2131558724;
    public static final int oneIdLowerS = 2131558524;
    public static final int oneIdLowerS0 = 2131558726;
    public static final int oneIdLowerT = 2131558529;
    public static final int oneIdLowerT0 = 2131558727;
    public static final int oneIdLowerU = 2131558534;
    public static final int oneIdLowerU0 = 2131558728;
    public static final int oneIdLowerV = 2131558537;
    public static final int oneIdLowerV0 = 2131558729;
    public static final int oneIdLowerW = 2131558555;
    public static final int oneIdLowerW0 = 2131558730;
    public static final int oneIdLowerX = 2131558559;
    public static final int oneIdLowerX0 = 2131558731;
    public static final int oneIdLowerY = 2131558562;
    public static final int oneIdLowerY0 = 2131558732;
    public static final int oneIdLowerZ = 2131558569;
    /**
     * oneIdLowerZ0 (2131558763) ends the 0-suffixed lowercase run, 31 above oneIdLowerY0
     * (2131558732). Every value here stays below Integer.MAX_VALUE (2147483647), so each literal
     * fits a positive int without overflow.
     */
    public static final int oneIdLowerZ0 = 2131558763;
}
