/*
 * Looks up per-character pixel advances in a fixed table of strings, one string per family, style
 * and pixel size, which the static initializer loads once into a map. Callers ask emulates whether
 * a requested Calibri or Arial name resolved to a face of another family, then fetch a row by
 * family, bold, italic and size and read one advance per code point from it. The two-argument
 * advance lets a caller fetch a row once and reuse it for many code points. Unknown rows or
 * characters yield -1 rather than an exception.
 */
package stirling.software.officeconvert.topdf.xlsx;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import stirling.software.officeconvert.topdf.font.FontFace;

/**
 * Measured on-screen pixel advances for fonts the converter may not carry, keyed by family, style
 * (bold 1, italic 2) and pixel size. Each row holds one character per code point, the advance being
 * the character minus '0'; '~' marks an unknown advance.
 */
final class ScreenAdvances {
    /**
     * Family names used as table keys; lookup lowercases them, so the caller's casing does not
     * matter.
     */
    static final String CALIBRI = "Calibri";
    static final String ARIAL = "Arial";

    /**
     * Code points beyond Latin-1 that have a slot in each row, in slot order; position i maps to
     * row index 0xBF + i.
     */
    private static final int[] EXTRA =
            {0x2013, 0x2014, 0x2018, 0x2019, 0x201C, 0x201D, 0x2022, 0x2026, 0x20AC};
    /**
     * Keys take the form "family/style/ppem" with the family lowercased, for example "arial/3/16"
     * for bold italic Arial at 16 pixels.
     */
    private static final Map<String, String> ROWS = new HashMap<>();

    static {
        // Each row must reach index 0xBF + EXTRA.length - 1, which is 199, so that charAt in
        // advance stays in range for every mapped code point.
        row(CALIBRI, 0, 11, "24456882335533346666666666335555:6667557734659776765576:6553435536656635633539666645465855435352456565549465~64454436633356777566666686555533337777777577777566666666956666333366666665666665655:3355586");
        row(CALIBRI, 0, 12, "34566983446634356666666666336666;776866884465:886876687;666454664775774674364:77774647595554646346666665:566~65464447734356888677777796666644448888888688888666777777957777333367777776677775656;3355686");
        row(CALIBRI, 0, 13, "34567993446634357777777777336666<777866884475;897976687<766454664776764674464:77775647696654646346767665;576~754644478343578996777777:7666644448899999698888677777777:66666333377777776777776766<3355697");
        row(CALIBRI, 0, 15, "35677;:3557745467777777777447777=988977994586<::8:87799=877565774786885784474<888856587;7765757357777776=687~86575548945468:::7999999;8777744449::::::7:9999788777777<68888333388888887888887877>44667:7");
        row(CALIBRI, 0, 16, "45688;;4558845468888888888448887>999:87::4587=:;8;978:9>888565885887885884474<888857587;7765758458888886=688~86585559945478:;;7999999<988884444::;;;;;8;::::888888888<78888444488888888888887878>44778;8");
        row(CALIBRI, 0, 19, "4689:>=466995657::::::::::559999A;::<99<<66:8@<=:=:99<;A:996769969:8:969:4594?::::786:9>8986969469:9:997@8:9~:769666:;5658:<==9;;;;;;?:99996666<<=====9=<<<<9::999999?899994444:::::::9:::::9:99A55889=:");
        row(CALIBRI, 1, 15, "35777;;4557745467777777777447777=988977:94586=::8:877:9>887565775786885784474<888856587;7765757357777776=687~86575558945478::;7999999<877774444:::::::7:::::888777777<68888444488888887888887877>44777;7");
        row(CALIBRI, 2, 15, "35677;:3557745467777777777447777=988977994586=::8:877:9=877565774886875883473<888856587;7765757357777776=687~86575548945468:::7999999;8777744449::::::7:::::788888888;67777333388888887888887877>44667:7");
        row(CALIBRI, 3, 15, "35777;;4557745477777777777447777=988977:94586=::8:877:9>887565775886875884474<888856587;7765757357777776=787~86575558945478::;7999999<877774444:::::::7:::::888888888;67777444488888887888887877>44777;7");
        row(ARIAL, 1, 16, "458;9?<4557:4644999999999966::::A<;;;;:=;49;:=;=;=;;;;;?;:;6469959:9::7:94494>9:::69799<999646:469:9:4:7<79:~<97:5659:66589>=>:<<<<;;@<;;;;4445<;=====9=;;;;:;:999999?9::::4445:9:::::::99999:9:@44887@9");
        row(ARIAL, 1, 19, "579<;A?5778<5755;;;;;;;;;;77;<;<D>=>=<;?=5<>;?>?<?===>=B===657;;6;<;<;8<;55;5A;<<<8;8;;?;;;868<57;;:<6<8>8;<~>;8<776;<7778;AAA<>>>=>>B><<<<5556>>?????;?>>>>=<<;;;;;;A;;;;;5556<;<<<<<<<;;;;;<:<C55997C;");
        row(ARIAL, 1, 21, "67:=<C?5778=6856<<<<<<<<<<77<=<=E?@?@?=@@5=@=B@A>A?>>?>D>>>768<<7<=<=<9=<56;5C<===8<8<<@<<<979=67<=;=7=9@9<=~@<9=887<<7779<BBC=??????E?????5557?@AAAAA<A????>>=<<<<<<C<<<<<5557=<=======<<<<<=;=E66::8E<");
        row(ARIAL, 1, 24, "77;?=EB5889>7877==========77>>>?HAAAA@?BB7>A?DBB@BB?@A@G@?@978>>8>?=?=:??77=7E????:=9?=C===979>77=>=>7>:B9=>~B>9>898=>788:=EEE?AAAAAAIA@@@@7777ABBBBBB>BAAAA?@?>>>>>>E=====7777???????>?????=?>>H77=<9G=");
        row(ARIAL, 3, 16, "45899><455694544999999999955999:@<<<<;:<<49<:=<<;<<;:<;?;;:5459959:9:95::4494>::::695:9<9986469459999495<699~<9695559955569===:<<<<<<@<;;;;4444<<<<<<<9<<<<<;;:999999>999994444:::::::9:::::9:99@44886@9");
        row(ARIAL, 3, 19, "569;;A>5667;5655;;;;;;;;;;66;;;<C>>>>=<?>5;><@>?=?>=<>=B==<656;;6;<;<;6<<55;5A<<<<7;6<;?;;:757;56;;;;5;6>7;;~>;8:666;;6667;@@@<>>>>>>C>====5555>>?????;?>>>>==<;;;;;;A;;;;;5555<<<<<<<:<<<<<;<;;C55::7C;");
        row(ARIAL, 3, 21, "67:<<C?5778<6766<<<<<<<<<<77<<<=D????>=@?6<?=B?@>@?>=?>D>>=767<<7<=<=<7==66<6C====8<7=<@<<;868<67<<<<6<7?8<<~?<8<777<<7778<BBB=??????E?>>>>6666??@@@@@<@????>>=<<<<<<C<<<<<6666=======<=====<=<<E66;;7E<");
        row(ARIAL, 3, 24, "78;==EA6889>7877==========88>>>?GAAAA@?CA7=A?DAC@CA@?A@G@@?878>=8=?=?=8??77=7E????9=8?=C==<979>78====7=8B9=>~B=:=888>=8889=DDD?AAAAAAHA@@@@7777AACCCCC>CAAAA@@?======E=====7777???????=?????=?==H77<<8H=");
    }

    /**
     * Holds only static tables and lookups, so it is never instantiated.
     */
    private ScreenAdvances() {}

    /**
     * A later call with the same key would replace the earlier row in the map.
     */
    private static void row(String family, int style, int ppem, String advances) {
        ROWS.put(key(family, style, ppem), advances);
    }

    private static String key(String family, int style, int ppem) {
        return family.toLowerCase(Locale.ROOT) + "/" + style + "/" + ppem;
    }

    /**
     * @return whether the named family is Calibri or Arial but resolves to a face of another
     *     family, so its screen advances have to be emulated.
     */
    static boolean emulates(String family, FontFace face) {
        // A null family stays null, and equalsIgnoreCase against null is false, so the result is
        // false. Surrounding spaces are ignored before comparing.
        String f = family == null ? null : family.trim();
        return ("Calibri".equalsIgnoreCase(f) || "Arial".equalsIgnoreCase(f))
                && face != null
                && !face.family().equalsIgnoreCase(f);
    }

    /**
     * Convenience for a single lookup; it returns -1 when no row exists for that family, style and
     * size.
     */
    static int advance(String family, boolean bold, boolean italic, int codePoint, int ppem) {
        return advance(row(family, bold, italic, ppem), codePoint);
    }

    /** The advance row for a family, style and pixel size, or null if none was measured. */
    static String row(String family, boolean bold, boolean italic, int ppem) {
        // Style adds 1 for bold and 2 for italic, so bold italic looks up style 3. The family is
        // trimmed here and lowercased in key.
        return family == null ? null : ROWS.get(key(family.trim(), (bold ? 1 : 0) + (italic ? 2 : 0), ppem));
    }

    static int advance(String row, int codePoint) {
        int i = index(codePoint);
        // -1 covers both a missing row and a code point that has no slot.
        if (row == null || i < 0) {
            return -1;
        }
        char c = row.charAt(i);
        // Digits past '9' continue in character order, so ':' gives 10; '~' is excluded because it
        // marks an unknown advance.
        return c == '~' ? -1 : c - '0';
    }

    private static int index(int cp) {
        // Printable ASCII takes slots 0 to 94, so 'A' (65) maps to 33.
        if (cp >= 32 && cp < 0x7F) {
            return cp - 32;
        }
        // Latin-1 from the no-break space through 0xFF follows from slot 95, so U+00E9 maps to 95
        // + 73 = 168. The controls 0x7F to 0x9F have no slot.
        if (cp >= 0xA0 && cp < 256) {
            return 0x5F + (cp - 0xA0);
        }
        // Linear scan over the nine entries; U+2026 sits at position 7 and maps to 191 + 7 = 198.
        for (int i = 0; i < EXTRA.length; i++) {
            if (EXTRA[i] == cp) {
                return 0xBF + i;
            }
        }
        // Any other code point, including surrogates and controls below 32, has no slot.
        return -1;
    }
}
