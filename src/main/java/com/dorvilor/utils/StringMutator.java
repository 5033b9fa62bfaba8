package com.dorvilor.utils;

public class StringMutator
{
    public static enum Mutation
    {
        CAPITALIZE,
        DECAPITALIZE,
        SPLIT_CAMEL_CASE;
    }

    /**
     * Applies the mutations left to right, each on the previous result; with none, the input comes
     * back unchanged. Example: ("fooBar", SPLIT_CAMEL_CASE, CAPITALIZE) gives "Foo Bar".
     */
    public static String mutate (String originalString, Mutation... mutation)
    {
        for (Mutation t : mutation)
        {
            originalString = doMutation(originalString, t);
        }

        return originalString;
    }

    private static String doMutation(String originalString, Mutation mutation)
    {
        switch (mutation)
        {
        case CAPITALIZE:
            return capitalize(originalString);
        case DECAPITALIZE:
            return decapitalize(originalString);
        case SPLIT_CAMEL_CASE:
            return splitCamelCase(originalString);
        default:
            return originalString;
        }
    }

    /**
     * A method to split a camelcased string into constituent words. Uses regex
     * pattern matching with the following rules: A lowercase letter followed by
     * an uppercase letter ("CamelCase" becomes "Camel Case");
     * a letter followed by a non-letter, or a non-uppercase character followed by an
     * uppercase letter ("GL11Version" results in "GL 11 Version");
     * An uppercase letter followed by another uppercase letter and then a
     * lowercase letter ("GLVersion" becomes "GL Version")
     */
    private static String splitCamelCase(String string)
    {
        // The alternatives are zero-width, so a space is inserted and no character is consumed:
        // "myHTMLParser" becomes "my HTML Parser". Running it twice adds spaces, because a space
        // counts as a non-uppercase character before a capital.
        return string.replaceAll(
                String.format("%s|%s|%s",
                        "(?<=[A-Z])(?=[A-Z][a-z])",
                        "(?<=[^A-Z])(?=[A-Z])",
                        "(?<=[A-Za-z])(?=[^A-Za-z])"),
                        " ");
    }

    private static String capitalize(String string)
    {
        // An empty string throws StringIndexOutOfBoundsException. Case conversion uses the default
        // locale.
        return string.substring(0, 1).toUpperCase() + string.substring(1);
    }

    private static String decapitalize(String string)
    {
        return string.substring(0, 1).toLowerCase() + string.substring(1);
    }


}
