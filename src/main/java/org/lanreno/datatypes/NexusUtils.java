package org.lanreno.datatypes;

/**
 * NEXUS helpers.
 */
public class NexusUtils
{
    private static final String PUNCTUATION = "()[]{}/\\,;:=*'\"`+<>";

    /**
     * @return the label in single quotes, inner quotes doubled, when it holds blanks or
     *         punctuation; otherwise the label unchanged
     */
    public static String quote(String label)
    {
        if (label == null)
            return null;
        boolean needed = label.length() == 0;
        for (int i = 0; i < label.length() && !needed; i++) {
            char c = label.charAt(i);
            needed = Character.isWhitespace(c) || PUNCTUATION.indexOf(c) >= 0;
        }
        return needed ? "'" + label.replace("'", "''") + "'" : label;
    }

    /** @return the labels, each quoted as {@link #quote(String)} does */
    public static String[] quote(String[] labels)
    {
        String[] quoted = new String[labels.length];
        for (int i = 0; i < labels.length; i++)
            quoted[i] = quote(labels[i]);
        return quoted;
    }
}
