package com.google.android.gms.common.util;

import java.util.regex.Pattern;

/**
 * The reluctant .*? stops at the first closing brace, so "${a}${b}" gives two matches.
 */
public class zzw {
	
    /**
     * Pattern for template.  The template should be like ${some.param.id}.
     */
    private static final Pattern EZ = Pattern.compile("\\$\\{(.*?)\\}");

}
