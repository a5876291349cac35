// Stand-in for the Bukkit API, written for this project (see README).
package org.bukkit;

/**
 * Unlike Bukkit's enum ChatColor, this class defines no color constants.
 */
public final class ChatColor {
    private ChatColor() { }

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(chars[i + 1]) >= 0) {
                chars[i] = '§';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("(?i)§[0-9A-FK-ORX]", "");
    }
}
