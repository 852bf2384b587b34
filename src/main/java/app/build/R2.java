/*
 * Holds integer resource identifiers grouped by kind in nested classes, plus Styleable index
 * constants and arrays of attribute identifiers. Nothing here runs: every member is a compile-time
 * constant or a static array, and code refers to the values by name. Because static final int
 * values are inlined into the classes that use them, changing a number here only reaches callers
 * once they are recompiled. The Styleable index constants are positions into the Styleable arrays,
 * so an index and the array it is used with must stay in step.
 */
package app.build;

public final class R2 {
    /**
     * Attribute identifiers; many of them reappear as literal entries in the Styleable arrays
     * below, for example attr13 and attr20 make up styleableArray2, so renumbering a constant here
     * without the matching array entry would leave the two out of step.
     */
    public static final class Attr {
        public static final int attr1 = 2130968637;

        public static final int attr2 = 2130968930;

        /**
         * attr3 to attr12 are nearly consecutive: attr4 to attr9 count up by one from 2130969125
         * to 2130969130, and attr10 resumes at 2130969132.
         */
        public static final int attr3 = 2130969123;

        public static final int attr4 = 2130969125;

        public static final int attr5 = 2130969126;

        public static final int attr6 = 2130969127;

        public static final int attr7 = 2130969128;

        public static final int attr8 = 2130969129;

        public static final int attr9 = 2130969130;

        public static final int attr10 = 2130969132;

        public static final int attr11 = 2130969133;

        public static final int attr12 = 2130969134;

        public static final int attr13 = 2130969233;

        public static final int attr14 = 2130969245;

        public static final int attr15 = 2130969246;

        public static final int attr16 = 2130969247;

        public static final int attr17 = 2130969298;

        public static final int attr18 = 2130969308;

        public static final int attr19 = 2130969309;

        public static final int attr20 = 2130969666;

        public static final int attr21 = 2130969870;
    }

    /**
     * color1 and color2 are adjacent values, while color3 and color4 are two apart.
     */
    public static final class Color {
        public static final int color1 = 2131100428;

        public static final int color2 = 2131100429;

        public static final int color3 = 2131100444;

        public static final int color4 = 2131100446;
    }

    /**
     * Two consecutive runs: dimen1 to dimen7 count up by one from 2131165285 to 2131165291, and
     * dimen8 to dimen22 count up by one from 2131165976 to 2131165990.
     */
    public static final class Dimen {
        public static final int dimen1 = 2131165285;

        public static final int dimen2 = 2131165286;

        public static final int dimen3 = 2131165287;

        public static final int dimen4 = 2131165288;

        public static final int dimen5 = 2131165289;

        public static final int dimen6 = 2131165290;

        public static final int dimen7 = 2131165291;

        public static final int dimen8 = 2131165976;

        public static final int dimen9 = 2131165977;

        public static final int dimen10 = 2131165978;

        public static final int dimen11 = 2131165979;

        public static final int dimen12 = 2131165980;

        public static final int dimen13 = 2131165981;

        public static final int dimen14 = 2131165982;

        public static final int dimen15 = 2131165983;

        public static final int dimen16 = 2131165984;

        public static final int dimen17 = 2131165985;

        public static final int dimen18 = 2131165986;

        public static final int dimen19 = 2131165987;

        public static final int dimen20 = 2131165988;

        public static final int dimen21 = 2131165989;

        public static final int dimen22 = 2131165990;
    }

    /**
     * drawable1 to drawable8 count up by one from 2131231201; drawable9 is 2131231210, one further
     * than that pattern, and the run then continues by one to drawable12 at 2131231213.
     */
    public static final class Drawable2 {
        public static final int drawable1 = 2131231201;

        public static final int drawable2 = 2131231202;

        public static final int drawable3 = 2131231203;

        public static final int drawable4 = 2131231204;

        public static final int drawable5 = 2131231205;

        public static final int drawable6 = 2131231206;

        public static final int drawable7 = 2131231207;

        public static final int drawable8 = 2131231208;

        public static final int drawable9 = 2131231210;

        public static final int drawable10 = 2131231211;

        public static final int drawable11 = 2131231212;

        public static final int drawable12 = 2131231213;
    }

    /**
     * Numbering does not follow value order: id1 to id26 ascend, but from id27 to id71 the
     * odd-numbered names count up by one while the even-numbered names take larger, scattered
     * values, and id72 to id74 finish the small run just below id1. Look values up by name, never
     * by position.
     */
    public static final class Id {
        public static final int id1 = 2131296297;

        public static final int id2 = 2131296298;

        public static final int id3 = 2131296299;

        public static final int id4 = 2131296300;

        public static final int id5 = 2131296301;

        public static final int id6 = 2131296302;

        public static final int id7 = 2131296303;

        public static final int id8 = 2131296314;

        public static final int id9 = 2131296316;

        public static final int id10 = 2131296317;

        public static final int id11 = 2131296323;

        public static final int id12 = 2131296324;

        public static final int id13 = 2131296377;

        public static final int id14 = 2131296410;

        public static final int id15 = 2131296411;

        public static final int id16 = 2131296436;

        public static final int id17 = 2131296486;

        public static final int id18 = 2131296512;

        public static final int id19 = 2131296579;

        public static final int id20 = 2131296673;

        public static final int id21 = 2131296675;

        public static final int id22 = 2131296684;

        public static final int id23 = 2131296688;

        public static final int id24 = 2131296697;

        public static final int id25 = 2131296701;

        public static final int id26 = 2131296702;

        /**
         * Example: id27 is 2131296271 and id29 is 2131296272, neighbours in value, while id28
         * between them by name is 2131296803.
         */
        public static final int id27 = 2131296271;

        public static final int id28 = 2131296803;

        public static final int id29 = 2131296272;

        public static final int id30 = 2131296804;

        public static final int id31 = 2131296273;

        public static final int id32 = 2131296806;

        public static final int id33 = 2131296274;

        public static final int id34 = 2131296807;

        public static final int id35 = 2131296275;

        public static final int id36 = 2131296808;

        public static final int id37 = 2131296276;

        public static final int id38 = 2131296935;

        public static final int id39 = 2131296277;

        public static final int id40 = 2131296937;

        public static final int id41 = 2131296278;

        public static final int id42 = 2131296938;

        public static final int id43 = 2131296279;

        public static final int id44 = 2131297001;

        public static final int id45 = 2131296280;

        public static final int id46 = 2131297031;

        public static final int id47 = 2131296281;

        public static final int id48 = 2131297032;

        public static final int id49 = 2131296282;

        public static final int id50 = 2131297033;

        public static final int id51 = 2131296283;

        public static final int id52 = 2131297034;

        public static final int id53 = 2131296284;

        public static final int id54 = 2131297038;

        public static final int id55 = 2131296285;

        public static final int id56 = 2131297040;

        public static final int id57 = 2131296286;

        public static final int id58 = 2131297041;

        public static final int id59 = 2131296287;

        public static final int id60 = 2131297042;

        public static final int id61 = 2131296288;

        public static final int id62 = 2131297044;

        public static final int id63 = 2131296289;

        public static final int id64 = 2131297045;

        public static final int id65 = 2131296290;

        public static final int id66 = 2131297060;

        public static final int id67 = 2131296291;

        public static final int id68 = 2131297061;

        public static final int id69 = 2131296292;

        public static final int id70 = 2131297085;

        public static final int id71 = 2131296293;

        public static final int id72 = 2131296294;

        public static final int id73 = 2131296295;

        public static final int id74 = 2131296296;
    }

    /**
     * Named Integer, this nested class hides java.lang.Integer for unqualified use anywhere inside
     * R2, so code placed in R2 that needs the boxed type must write java.lang.Integer.
     */
    public static final class Integer {
        public static final int integer1 = 2131361802;

        public static final int integer2 = 2131361864;
    }

    /**
     * layout1 stands apart, while layout2 to layout7 run consecutively from 2131493029 to
     * 2131493034.
     */
    public static final class Layout {
        public static final int layout1 = 2131492912;

        public static final int layout2 = 2131493029;

        public static final int layout3 = 2131493030;

        public static final int layout4 = 2131493031;

        public static final int layout5 = 2131493032;

        public static final int layout6 = 2131493033;

        public static final int layout7 = 2131493034;
    }

    public static final class Mipmap {
        public static final int mipmap1 = 2131755020;
    }

    /**
     * Named String, this nested class hides java.lang.String inside R2; no member here uses text,
     * so nothing is affected now, but code added to R2 would have to write java.lang.String.
     */
    public static final class String {
        public static final int string1 = 2131820646;

        public static final int string2 = 2131820920;
    }

    /**
     * Three runs: style1 to style5 count up by one from 2131886571, style6 and style7 are
     * adjacent, and style8 stands alone.
     */
    public static final class Style {
        public static final int style1 = 2131886571;

        public static final int style2 = 2131886572;

        public static final int style3 = 2131886573;

        public static final int style4 = 2131886574;

        public static final int style5 = 2131886575;

        public static final int style6 = 2131886933;

        public static final int style7 = 2131886934;

        public static final int style8 = 2131887236;
    }

    /**
     * The index constants come in runs that restart at 0, of lengths 10, 12, 2, 5, 2, 7 and 7, and
     * those lengths match the seven array lengths below (5, 2, 7, 7, 10, 12, 2) as a set. An index
     * is only valid for an array longer than the index, or Java throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final class Styleable {
        /**
         * First run, styleableIndex1 to styleableIndex10, covers positions 0 to 9.
         */
        public static final int styleableIndex1 = 0;

        public static final int styleableIndex2 = 1;

        public static final int styleableIndex3 = 2;

        public static final int styleableIndex4 = 3;

        public static final int styleableIndex5 = 4;

        public static final int styleableIndex6 = 5;

        public static final int styleableIndex7 = 6;

        public static final int styleableIndex8 = 7;

        public static final int styleableIndex9 = 8;

        public static final int styleableIndex10 = 9;

        /**
         * Second run restarts at 0 and reaches 11, the longest run; since the values repeat,
         * styleableIndex11 and styleableIndex1 are the same number, and the name alone does not
         * say which array an index belongs to.
         */
        public static final int styleableIndex11 = 0;

        public static final int styleableIndex12 = 1;

        public static final int styleableIndex13 = 2;

        public static final int styleableIndex14 = 3;

        public static final int styleableIndex15 = 4;

        public static final int styleableIndex16 = 5;

        public static final int styleableIndex17 = 6;

        public static final int styleableIndex18 = 7;

        public static final int styleableIndex19 = 8;

        public static final int styleableIndex20 = 9;

        public static final int styleableIndex21 = 10;

        public static final int styleableIndex22 = 11;

        /**
         * Two-entry run, positions 0 and 1.
         */
        public static final int styleableIndex23 = 0;

        public static final int styleableIndex24 = 1;

        /**
         * Five-entry run, positions 0 to 4.
         */
        public static final int styleableIndex25 = 0;

        public static final int styleableIndex26 = 1;

        public static final int styleableIndex27 = 2;

        public static final int styleableIndex28 = 3;

        public static final int styleableIndex29 = 4;

        /**
         * Another two-entry run, positions 0 and 1.
         */
        public static final int styleableIndex30 = 0;

        public static final int styleableIndex31 = 1;

        /**
         * Seven-entry run, positions 0 to 6.
         */
        public static final int styleableIndex32 = 0;

        public static final int styleableIndex33 = 1;

        public static final int styleableIndex34 = 2;

        public static final int styleableIndex35 = 3;

        public static final int styleableIndex36 = 4;

        public static final int styleableIndex37 = 5;

        public static final int styleableIndex38 = 6;

        /**
         * Last seven-entry run, positions 0 to 6 again.
         */
        public static final int styleableIndex39 = 0;

        public static final int styleableIndex40 = 1;

        public static final int styleableIndex41 = 2;

        public static final int styleableIndex42 = 3;

        public static final int styleableIndex43 = 4;

        public static final int styleableIndex44 = 5;

        public static final int styleableIndex45 = 6;

        /**
         * Sorted in ascending order like every array here, so reordering entries would shift what
         * each index constant reads; it holds three values smaller than any Attr constant, then
         * attr1 and 2130969234, which has no named constant in Attr.
         */
        public static final int[] styleableArray1 = new int[]{16843173, 16843551, 16844359, 2130968637, 2130969234};

        /**
         * Exactly attr13 followed by attr20.
         */
        public static final int[] styleableArray2 = new int[]{2130969233, 2130969666};

        /**
         * One value smaller than any Attr constant, then attr14 to attr19 in order.
         */
        public static final int[] styleableArray3 = new int[]{16842931, 2130969245, 2130969246, 2130969247, 2130969298, 2130969308, 2130969309};

        /**
         * attr4 to attr9 in order, then 2130969131, the value between attr9 and attr10 that Attr
         * does not name.
         */
        public static final int[] styleableArray4 = new int[]{2130969125, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131};

        /**
         * Five values smaller than any Attr constant, then attr3, attr10, attr11, attr12 and
         * attr21 at positions 5 to 9, so index 5 reads attr3 and index 9 reads attr21.
         */
        public static final int[] styleableArray5 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969123, 2130969132, 2130969133, 2130969134, 2130969870};

        /**
         * All twelve values are smaller than any Attr constant; with twelve entries this is the
         * only array that index 11, styleableIndex22, can address.
         */
        public static final int[] styleableArray6 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};

        /**
         * Its first value, 16843173, is also the first value of styleableArray1.
         */
        public static final int[] styleableArray7 = new int[]{16843173, 16844052};
    }
}
