/* Stand-in for Bukkit's org.bukkit.ChatColor: the colours the plug-ins name, as section-sign codes. */
package org.bukkit;

public enum ChatColor {
    DARK_GREEN('2'), DARK_RED('4'), GOLD('6'), GRAY('7'), DARK_GRAY('8'), GREEN('a'), AQUA('b'), RED('c'),
    LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'), RESET('r');

    /** The section sign that starts a colour or format code. */
    private static final char SECTION = '\u00A7';
    /** Colour digits 0-9 and a-f, formats k-o, r (reset) and x (hex colour start). */
    private static final String KNOWN_CODES = "0123456789abcdefklmnorx";

    private final String code;

    ChatColor(char letter) {
        this.code = SECTION + String.valueOf(letter);
    }

    @Override
    public String toString() {
        return code;
    }

    /** The text without its section-sign codes. */
    public static String stripColor(String text) {
        return text == null ? null : recode(text, SECTION, false);
    }

    /** Each {@code marker} followed by a known code letter becomes a section-sign code (the letter in lower case). */
    public static String translateAlternateColorCodes(char marker, String text) {
        return recode(text, marker, true);
    }

    /** Each {@code marker} followed by a known code letter is kept as a section-sign code, or dropped. */
    private static String recode(String text, char marker, boolean keep) {
        StringBuilder out = new StringBuilder(text.length());
        for (int at = 0; at < text.length(); at++) {
            char c = text.charAt(at);
            if (c == marker && at + 1 < text.length() && isCode(text.charAt(at + 1))) {
                at++;
                if (keep) {
                    out.append(SECTION).append(Character.toLowerCase(text.charAt(at)));
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static boolean isCode(char letter) {
        return KNOWN_CODES.indexOf(Character.toLowerCase(letter)) >= 0;
    }
}
