package com.prilaro.ext.solutions.report;

/**
 * Text checks for the report and policy helpers.
 */
public class StringUtil
{

    /** True for text that is not null and not blank. */
    public static boolean isGood(String value)
    {
        // trim drops characters up to the space, so "  " or "\t" is not good.
        return value != null && value.trim().length() > 0;
    }
}
