/*
 * Declares only public static final int constants: there are no methods and no state that changes.
 * Most of the constants are int literals set out as a grid, with an uppercase group and a
 * lowercase group. Each group has one row per letter, made of a base constant followed by numbered
 * tiers. In both groups the values rise down each tier from letter to letter and rise along each
 * row from tier to tier, and no value repeats. The last group takes its values from the generated
 * Android string resource class, so those values follow that class rather than being written here.
 */
package app.resources;

/**
 * Resource ID constants.
 */
public final class StringIds {
    
    // Uppercase.
    public static final int twoIdA = 2131951808;
    /**
     * Two orderings hold across the uppercase group. Down one tier the values rise by letter:
     * twoIdA 2131951808 < twoIdB 2131951809 < ... < twoIdZ 2131951959. Along one row they rise by
     * tier: twoIdA 2131951808 < twoIdA0 2131952060 < twoIdA1 2131952221 < twoIdA2 2131952410 <
     * twoIdA3 2131952744 < twoIdA4 2131952986 < twoIdA5 2131953148. A new or edited literal that
     * breaks either ordering no longer follows the grid.
     */
    public static final int twoIdA0 = 2131952060;
    public static final int twoIdA1 = 2131952221;
    public static final int twoIdA2 = 2131952410;
    public static final int twoIdA3 = 2131952744;
    public static final int twoIdA4 = 2131952986;
    public static final int twoIdA5 = 2131953148;
    /**
     * Each uppercase tier lies in its own band of values: base 2131951808 to 2131951959, tier 0
     * 2131952060 to 2131952090, tier 1 2131952221 to 2131952262, tier 2 2131952410 to 2131952577,
     * tier 3 2131952744 to 2131952891, tier 4 2131952986 to 2131953053, and tier 5 2131953148 to
     * 2131953176. No two bands overlap. A value is therefore enough to tell which tier a constant
     * is in, and its place within the band tells the letter.
     */
    public static final int twoIdB = 2131951809;
    public static final int twoIdB0 = 2131952065;
    public static final int twoIdB1 = 2131952222;
    public static final int twoIdB2 = 2131952438;
    public static final int twoIdB3 = 2131952745;
    public static final int twoIdB4 = 2131952987;
    public static final int twoIdB5 = 2131953150;
    public static final int twoIdC = 2131951810;
    public static final int twoIdC0 = 2131952066;
    public static final int twoIdC1 = 2131952223;
    public static final int twoIdC2 = 2131952445;
    public static final int twoIdC3 = 2131952746;
    public static final int twoIdC4 = 2131952994;
    public static final int twoIdC5 = 2131953151;
    public static final int twoIdD = 2131951811;
    public static final int twoIdD0 = 2131952068;
    public static final int twoIdD1 = 2131952224;
    public static final int twoIdD2 = 2131952458;
    public static final int twoIdD3 = 2131952750;
    public static final int twoIdD4 = 2131952996;
    public static final int twoIdD5 = 2131953152;
    public static final int twoIdE = 2131951812;
    public static final int twoIdE0 = 2131952069;
    public static final int twoIdE1 = 2131952225;
    public static final int twoIdE2 = 2131952459;
    public static final int twoIdE3 = 2131952751;
    public static final int twoIdE4 = 2131953007;
    public static final int twoIdE5 = 2131953154;
    public static final int twoIdF = 2131951813;
    public static final int twoIdF0 = 2131952070;
    public static final int twoIdF1 = 2131952226;
    public static final int twoIdF2 = 2131952480;
    public static final int twoIdF3 = 2131952752;
    public static final int twoIdF4 = 2131953009;
    public static final int twoIdF5 = 2131953155;
    public static final int twoIdG = 2131951814;
    public static final int twoIdG0 = 2131952071;
    public static final int twoIdG1 = 2131952227;
    public static final int twoIdG2 = 2131952481;
    public static final int twoIdG3 = 2131952757;
    public static final int twoIdG4 = 2131953010;
    public static final int twoIdG5 = 2131953156;
    public static final int twoIdH = 2131951820;
    /**
     * From twoIdH0 to twoIdZ0, tier 0 runs in steps of exactly one, 2131952072 through 2131952090.
     * No unused value is left between these constants, so a tier 0 value inserted in that stretch
     * would equal one already present.
     */
    public static final int twoIdH0 = 2131952072;
    public static final int twoIdH1 = 2131952228;
    public static final int twoIdH2 = 2131952483;
    public static final int twoIdH3 = 2131952767;
    public static final int twoIdH4 = 2131953011;
    public static final int twoIdH5 = 2131953159;
    public static final int twoIdI = 2131951822;
    public static final int twoIdI0 = 2131952073;
    public static final int twoIdI1 = 2131952229;
    public static final int twoIdI2 = 2131952484;
    public static final int twoIdI3 = 2131952771;
    public static final int twoIdI4 = 2131953013;
    public static final int twoIdI5 = 2131953170;
    public static final int twoIdJ = 2131951824;
    public static final int twoIdJ0 = 2131952074;
    public static final int twoIdJ1 = 2131952230;
    public static final int twoIdJ2 = 2131952485;
    public static final int twoIdJ3 = 2131952774;
    public static final int twoIdJ4 = 2131953014;
    public static final int twoIdJ5 = 2131953173;
    public static final int twoIdK = 2131951825;
    public static final int twoIdK0 = 2131952075;
    public static final int twoIdK1 = 2131952231;
    public static final int twoIdK2 = 2131952486;
    public static final int twoIdK3 = 2131952775;
    public static final int twoIdK4 = 2131953016;
    public static final int twoIdK5 = 2131953175;
    public static final int twoIdL = 2131951836;
    public static final int twoIdL0 = 2131952076;
    public static final int twoIdL1 = 2131952232;
    public static final int twoIdL2 = 2131952487;
    public static final int twoIdL3 = 2131952776;
    public static final int twoIdL4 = 2131953018;
    /**
     * twoIdL5 is the last uppercase tier 5 constant. Rows M through Z stop at tier 4, so a
     * reference such as twoIdM5 or twoIdZ5 does not compile. Every lowercase row, by contrast,
     * runs from the base through tier 5.
     */
    public static final int twoIdL5 = 2131953176;
    public static final int twoIdM = 2131951838;
    public static final int twoIdM0 = 2131952077;
    /**
     * twoIdA1 through twoIdO1 also advance in steps of one, from 2131952221 to 2131952235. The
     * first gap in tier 1 comes after this constant, since twoIdP1 is 2131952237.
     */
    public static final int twoIdM1 = 2131952233;
    public static final int twoIdM2 = 2131952489;
    public static final int twoIdM3 = 2131952779;
    public static final int twoIdM4 = 2131953019;
    public static final int twoIdN = 2131951839;
    public static final int twoIdN0 = 2131952078;
    public static final int twoIdN1 = 2131952234;
    public static final int twoIdN2 = 2131952493;
    public static final int twoIdN3 = 2131952780;
    public static final int twoIdN4 = 2131953021;
    public static final int twoIdO = 2131951861;
    public static final int twoIdO0 = 2131952079;
    public static final int twoIdO1 = 2131952235;
    public static final int twoIdO2 = 2131952495;
    public static final int twoIdO3 = 2131952788;
    public static final int twoIdO4 = 2131953022;
    public static final int twoIdP = 2131951862;
    public static final int twoIdP0 = 2131952080;
    public static final int twoIdP1 = 2131952237;
    public static final int twoIdP2 = 2131952498;
    public static final int twoIdP3 = 2131952812;
    public static final int twoIdP4 = 2131953023;
    public static final int twoIdQ = 2131951864;
    public static final int twoIdQ0 = 2131952081;
    public static final int twoIdQ1 = 2131952238;
    public static final int twoIdQ2 = 2131952500;
    public static final int twoIdQ3 = 2131952815;
    public static final int twoIdQ4 = 2131953026;
    public static final int twoIdR = 2131951869;
    public static final int twoIdR0 = 2131952082;
    /**
     * twoIdR2 is 2131952563, a jump of 63 from twoIdQ2 at 2131952500. This is the widest gap
     * inside uppercase tier 2. Values within a tier are not evenly spaced, so a constant's letter
     * cannot be computed from its distance to twoIdA2.
     */
    public static final int twoIdR1 = 2131952239;
    public static final int twoIdR2 = 2131952563;
    public static final int twoIdR3 = 2131952816;
    public static final int twoIdR4 = 2131953027;
    public static final int twoIdS = 2131951930;
    public static final int twoIdS0 = 2131952083;
    public static final int twoIdS1 = 2131952240;
    public static final int twoIdS2 = 2131952565;
    public static final int twoIdS3 = 2131952819;
    public static final int twoIdS4 = 2131953028;
    public static final int twoIdT = 2131951931;
    public static final int twoIdT0 = 2131952084;
    public static final int twoIdT1 = 2131952243;
    public static final int twoIdT2 = 2131952566;
    public static final int twoIdT3 = 2131952837;
    public static final int twoIdT4 = 2131953029;
    public static final int twoIdU = 2131951938;
    public static final int twoIdU0 = 2131952085;
    public static final int twoIdU1 = 2131952244;
    public static final int twoIdU2 = 2131952567;
    public static final int twoIdU3 = 2131952842;
    public static final int twoIdU4 = 2131953030;
    public static final int twoIdV = 2131951946;
    public static final int twoIdV0 = 2131952086;
    public static final int twoIdV1 = 2131952248;
    public static final int twoIdV2 = 2131952568;
    public static final int twoIdV3 = 2131952867;
    public static final int twoIdV4 = 2131953032;
    public static final int twoIdW = 2131951949;
    public static final int twoIdW0 = 2131952087;
    public static final int twoIdW1 = 2131952249;
    public static final int twoIdW2 = 2131952569;
    public static final int twoIdW3 = 2131952868;
    public static final int twoIdW4 = 2131953035;
    public static final int twoIdX = 2131951951;
    public static final int twoIdX0 = 2131952088;
    public static final int twoIdX1 = 2131952257;
    public static final int twoIdX2 = 2131952570;
    public static final int twoIdX3 = 2131952872;
    public static final int twoIdX4 = 2131953036;
    public static final int twoIdY = 2131951957;
    public static final int twoIdY0 = 2131952089;
    public static final int twoIdY1 = 2131952261;
    public static final int twoIdY2 = 2131952573;
    public static final int twoIdY3 = 2131952873;
    public static final int twoIdY4 = 2131953037;
    public static final int twoIdZ = 2131951959;
    public static final int twoIdZ0 = 2131952090;
    public static final int twoIdZ1 = 2131952262;
    public static final int twoIdZ2 = 2131952577;
    public static final int twoIdZ3 = 2131952891;
    /**
     * twoIdZ4, 2131953053, is the largest uppercase tier 4 value. It sits exactly one below
     * twoIdLowerA5 (2131953054), the smallest lowercase tier 5 value. Raising it by one would
     * repeat that value.
     */
    public static final int twoIdZ4 = 2131953053;

    // Lowercase.
    public static final int twoIdLowerA = 2131951651;
    /**
     * The lowercase bands are: base 2131951651 to 2131951807, tier 0 2131951960 to 2131952059,
     * tier 1 2131952091 to 2131952220, tier 2 2131952266 to 2131952408, tier 3 2131952584 to
     * 2131952743, tier 4 2131952898 to 2131952957, and tier 5 2131953054 to 2131953145. Each
     * lowercase band ends below the uppercase band of the same tier. For example, twoIdLowerZ is
     * 2131951807, one under twoIdA, and twoIdLowerZ0 is 2131952059, one under twoIdA0. Each also
     * starts above the uppercase band of the tier before it, so no constant in either group
     * repeats another.
     */
    public static final int twoIdLowerA0 = 2131951960;
    /**
     * The lowercase base tier starts at 2131951651, the smallest value here. That is above
     * 2131558941, the largest value in LayoutIds, so no value here repeats one from that
     * class.
     */
    public static final int twoIdLowerA1 = 2131952091;
    /**
     * The lowercase group keeps the same two orderings as the uppercase one. Along row A the
     * values rise from 2131951651 through 2131951960, 2131952091 and 2131952266 to 2131952584,
     * 2131952898 and 2131953054. Down each tier, twoIdLowerA holds the smallest value and
     * twoIdLowerZ the largest.
     */
    public static final int twoIdLowerA2 = 2131952266;
    public static final int twoIdLowerA3 = 2131952584;
    public static final int twoIdLowerA4 = 2131952898;
    public static final int twoIdLowerA5 = 2131953054;
    public static final int twoIdLowerB = 2131951658;
    public static final int twoIdLowerB0 = 2131951965;
    public static final int twoIdLowerB1 = 2131952092;
    public static final int twoIdLowerB2 = 2131952267;
    public static final int twoIdLowerB3 = 2131952596;
    public static final int twoIdLowerB4 = 2131952912;
    public static final int twoIdLowerB5 = 2131953055;
    public static final int twoIdLowerC = 2131951662;
    public static final int twoIdLowerC0 = 2131951967;
    public static final int twoIdLowerC1 = 2131952093;
    public static final int twoIdLowerC2 = 2131952271;
    public static final int twoIdLowerC3 = 2131952597;
    public static final int twoIdLowerC4 = 2131952915;
    public static final int twoIdLowerC5 = 2131953056;
    public static final int twoIdLowerD = 2131951665;
    public static final int twoIdLowerD0 = 2131951968;
    public static final int twoIdLowerD1 = 2131952098;
    public static final int twoIdLowerD2 = 2131952289;
    public static final int twoIdLowerD3 = 2131952598;
    public static final int twoIdLowerD4 = 2131952916;
    public static final int twoIdLowerD5 = 2131953058;
    public static final int twoIdLowerE = 2131951666;
    public static final int twoIdLowerE0 = 2131951969;
    public static final int twoIdLowerE1 = 2131952099;
    public static final int twoIdLowerE2 = 2131952291;
    public static final int twoIdLowerE3 = 2131952599;
    public static final int twoIdLowerE4 = 2131952917;
    public static final int twoIdLowerE5 = 2131953059;
    public static final int twoIdLowerF = 2131951669;
    public static final int twoIdLowerF0 = 2131951970;
    public static final int twoIdLowerF1 = 2131952101;
    public static final int twoIdLowerF2 = 2131952293;
    public static final int twoIdLowerF3 = 2131952611;
    public static final int twoIdLowerF4 = 2131952921;
    public static final int twoIdLowerF5 = 2131953060;
    public static final int twoIdLowerG = 2131951671;
    public static final int twoIdLowerG0 = 2131951973;
    /**
     * twoIdLowerG1, 2131952169, is 68 above twoIdLowerF1 at 2131952101. This is the widest step
     * inside lowercase tier 1, while many neighbours in the same tier differ by only one or two.
     */
    public static final int twoIdLowerG1 = 2131952169;
    public static final int twoIdLowerG2 = 2131952300;
    public static final int twoIdLowerG3 = 2131952614;
    public static final int twoIdLowerG4 = 2131952925;
    public static final int twoIdLowerG5 = 2131953061;
    public static final int twoIdLowerH = 2131951679;
    public static final int twoIdLowerH0 = 2131951975;
    public static final int twoIdLowerH1 = 2131952179;
    public static final int twoIdLowerH2 = 2131952301;
    public static final int twoIdLowerH3 = 2131952641;
    public static final int twoIdLowerH4 = 2131952926;
    public static final int twoIdLowerH5 = 2131953068;
    public static final int twoIdLowerI = 2131951738;
    public static final int twoIdLowerI0 = 2131951994;
    public static final int twoIdLowerI1 = 2131952190;
    public static final int twoIdLowerI2 = 2131952306;
    public static final int twoIdLowerI3 = 2131952650;
    public static final int twoIdLowerI4 = 2131952932;
    public static final int twoIdLowerI5 = 2131953073;
    public static final int twoIdLowerJ = 2131951739;
    public static final int twoIdLowerJ0 = 2131952000;
    public static final int twoIdLowerJ1 = 2131952192;
    public static final int twoIdLowerJ2 = 2131952307;
    public static final int twoIdLowerJ3 = 2131952652;
    /**
     * From twoIdLowerJ4 to twoIdLowerY4 the tier 4 values run in steps of one, 2131952934 through
     * 2131952949, so no unused value is left inside that stretch. twoIdLowerZ4 then jumps to
     * 2131952957.
     */
    public static final int twoIdLowerJ4 = 2131952934;
    public static final int twoIdLowerJ5 = 2131953074;
    public static final int twoIdLowerK = 2131951740;
    public static final int twoIdLowerK0 = 2131952005;
    public static final int twoIdLowerK1 = 2131952194;
    public static final int twoIdLowerK2 = 2131952309;
    public static final int twoIdLowerK3 = 2131952655;
    public static final int twoIdLowerK4 = 2131952935;
    public static final int twoIdLowerK5 = 2131953075;
    public static final int twoIdLowerL = 2131951744;
    public static final int twoIdLowerL0 = 2131952009;
    public static final int twoIdLowerL1 = 2131952195;
    public static final int twoIdLowerL2 = 2131952311;
    public static final int twoIdLowerL3 = 2131952658;
    public static final int twoIdLowerL4 = 2131952936;
    public static final int twoIdLowerL5 = 2131953076;
    public static final int twoIdLowerM = 2131951749;
    public static final int twoIdLowerM0 = 2131952011;
    public static final int twoIdLowerM1 = 2131952203;
    public static final int twoIdLowerM2 = 2131952336;
    public static final int twoIdLowerM3 = 2131952659;
    public static final int twoIdLowerM4 = 2131952937;
    public static final int twoIdLowerM5 = 2131953077;
    public static final int twoIdLowerN = 2131951754;
    public static final int twoIdLowerN0 = 2131952012;
    public static final int twoIdLowerN1 = 2131952206;
    public static final int twoIdLowerN2 = 2131952337;
    public static final int twoIdLowerN3 = 2131952662;
    public static final int twoIdLowerN4 = 2131952938;
    public static final int twoIdLowerN5 = 2131953078;
    public static final int twoIdLowerO = 2131951756;
    public static final int twoIdLowerO0 = 2131952015;
    public static final int twoIdLowerO1 = 2131952207;
    public static final int twoIdLowerO2 = 2131952339;
    public static final int twoIdLowerO3 = 2131952683;
    public static final int twoIdLowerO4 = 2131952939;
    public static final int twoIdLowerO5 = 2131953080;
    public static final int twoIdLowerP = 2131951757;
    public static final int twoIdLowerP0 = 2131952017;
    public static final int twoIdLowerP1 = 2131952208;
    public static final int twoIdLowerP2 = 2131952364;
    public static final int twoIdLowerP3 = 2131952686;
    public static final int twoIdLowerP4 = 2131952940;
    public static final int twoIdLowerP5 = 2131953085;
    public static final int twoIdLowerQ = 2131951789;
    public static final int twoIdLowerQ0 = 2131952023;
    public static final int twoIdLowerQ1 = 2131952210;
    public static final int twoIdLowerQ2 = 2131952368;
    public static final int twoIdLowerQ3 = 2131952689;
    public static final int twoIdLowerQ4 = 2131952941;
    public static final int twoIdLowerQ5 = 2131953086;
    public static final int twoIdLowerR = 2131951791;
    public static final int twoIdLowerR0 = 2131952025;
    public static final int twoIdLowerR1 = 2131952211;
    public static final int twoIdLowerR2 = 2131952371;
    public static final int twoIdLowerR3 = 2131952693;
    public static final int twoIdLowerR4 = 2131952942;
    public static final int twoIdLowerR5 = 2131953087;
    /**
     * twoIdLowerS through twoIdLowerZ are consecutive, 2131951800 to 2131951807. The last of these
     * is one below twoIdA, where the uppercase base band begins. Any value added after twoIdLowerZ
     * in this tier would therefore clash with the uppercase group.
     */
    public static final int twoIdLowerS = 2131951800;
    public static final int twoIdLowerS0 = 2131952034;
    public static final int twoIdLowerS1 = 2131952212;
    public static final int twoIdLowerS2 = 2131952372;
    public static final int twoIdLowerS3 = 2131952705;
    public static final int twoIdLowerS4 = 2131952943;
    public static final int twoIdLowerS5 = 2131953098;
    public static final int twoIdLowerT = 2131951801;
    public static final int twoIdLowerT0 = 2131952035;
    public static final int twoIdLowerT1 = 2131952213;
    public static final int twoIdLowerT2 = 2131952373;
    public static final int twoIdLowerT3 = 2131952706;
    public static final int twoIdLowerT4 = 2131952944;
    public static final int twoIdLowerT5 = 2131953100;
    public static final int twoIdLowerU = 2131951802;
    public static final int twoIdLowerU0 = 2131952038;
    public static final int twoIdLowerU1 = 2131952215;
    public static final int twoIdLowerU2 = 2131952374;
    public static final int twoIdLowerU3 = 2131952709;
    public static final int twoIdLowerU4 = 2131952945;
    public static final int twoIdLowerU5 = 2131953111;
    public static final int twoIdLowerV = 2131951803;
    public static final int twoIdLowerV0 = 2131952045;
    public static final int twoIdLowerV1 = 2131952216;
    public static final int twoIdLowerV2 = 2131952379;
    public static final int twoIdLowerV3 = 2131952711;
    public static final int twoIdLowerV4 = 2131952946;
    public static final int twoIdLowerV5 = 2131953124;
    public static final int twoIdLowerW = 2131951804;
    public static final int twoIdLowerW0 = 2131952056;
    public static final int twoIdLowerW1 = 2131952217;
    public static final int twoIdLowerW2 = 2131952381;
    public static final int twoIdLowerW3 = 2131952737;
    public static final int twoIdLowerW4 = 2131952947;
    public static final int twoIdLowerW5 = 2131953127;
    public static final int twoIdLowerX = 2131951805;
    public static final int twoIdLowerX0 = 2131952057;
    public static final int twoIdLowerX1 = 2131952218;
    public static final int twoIdLowerX2 = 2131952382;
    public static final int twoIdLowerX3 = 2131952738;
    public static final int twoIdLowerX4 = 2131952948;
    public static final int twoIdLowerX5 = 2131953128;
    public static final int twoIdLowerY = 2131951806;
    public static final int twoIdLowerY0 = 2131952058;
    public static final int twoIdLowerY1 = 2131952219;
    public static final int twoIdLowerY2 = 2131952388;
    public static final int twoIdLowerY3 = 2131952741;
    public static final int twoIdLowerY4 = 2131952949;
    public static final int twoIdLowerY5 = 2131953135;
    public static final int twoIdLowerZ = 2131951807;
    public static final int twoIdLowerZ0 = 2131952059;
    public static final int twoIdLowerZ1 = 2131952220;
    public static final int twoIdLowerZ2 = 2131952408;
    public static final int twoIdLowerZ3 = 2131952743;
    public static final int twoIdLowerZ4 = 2131952957;
    /**
     * twoIdLowerZ5, 2131953145, is the largest lowercase value. It lies three below twoIdA5
     * (2131953148), the smallest uppercase tier 5 value, so only 2131953146 and 2131953147 are
     * unused between the two groups at this tier.
     */
    public static final int twoIdLowerZ5 = 2131953145;

    // Labels of the animation effects.
    public static final int scaleDownLabel = com.ixlevia.posters.R.string.animation_scale_down;
    /**
     * Unlike the grid above, these label constants read their values from the generated string
     * resource class by entry name, while the literal values stay exactly as written. The field
     * name and the resource name often differ. slideRightLabel reads animation_move_right, so the
     * text it labels is defined under move_right, not slide_right.
     */
    public static final int slideRightLabel = com.ixlevia.posters.R.string.animation_move_right;
    public static final int slideUpLabel = com.ixlevia.posters.R.string.animation_move_up;
    /**
     * stretchZoomLabel takes its value from animation_zoom_out. To find or change the text shown
     * for this label, search the string resources for zoom_out, not for stretch.
     */
    public static final int stretchZoomLabel = com.ixlevia.posters.R.string.animation_zoom_out;
    /**
     * fadeLabel points at animation_fade_up. The resource name includes a direction that the field
     * name leaves out.
     */
    public static final int fadeLabel = com.ixlevia.posters.R.string.animation_fade_up;
    /**
     * The four slide-from labels map one to one onto animation_from_bottom, animation_from_left,
     * animation_from_right and animation_from_top. Here the direction in each field name matches
     * its resource name, which is not true of every label in this group.
     */
    public static final int slideFromBottomLabel = com.ixlevia.posters.R.string.animation_from_bottom;
    public static final int slideFromLeftLabel = com.ixlevia.posters.R.string.animation_from_left;
    public static final int slideFromRightLabel = com.ixlevia.posters.R.string.animation_from_right;
    public static final int slideFromTopLabel = com.ixlevia.posters.R.string.animation_from_top;
    /**
     * textStripesLabel reads animation_appear_by_lines. The text shown for it is defined under
     * that resource name, not under anything containing stripes.
     */
    public static final int textStripesLabel = com.ixlevia.posters.R.string.animation_appear_by_lines;
    /**
     * tileSlideLabel reads animation_blind_open. A search for tile or slide in the string
     * resources will not find the text behind this field.
     */
    public static final int tileSlideLabel = com.ixlevia.posters.R.string.animation_blind_open;
    /**
     * typewriterLabel reads animation_appear_by_letters, the letter-by-letter counterpart of the
     * appear_by_lines entry used by textStripesLabel.
     */
    public static final int typewriterLabel = com.ixlevia.posters.R.string.animation_appear_by_letters;
}
