/*
 * Static string-joining helpers. The builder-based ones change the builder they are given and
 * return either it or its text.
 */
package app.text;

public class StringConcat {

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String appendAll(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        // Returns the builder's whole contents, including anything it held before.
        return sb.toString();
    }

    public static StringBuilder newBuilder(String seed) {
        return new StringBuilder().append(seed);
    }

    public static StringBuilder appendSubstring(String src, int start, int end,
                                                 StringBuilder sb, String extra) {
        // Throws if start or end is outside src or start exceeds end.
        sb.append(src.substring(start, end));
        sb.append(extra);
        return sb;
    }
}
