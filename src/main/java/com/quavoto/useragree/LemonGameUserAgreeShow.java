package com.quavoto.useragree;

public class LemonGameUserAgreeShow {
    /** Whether the user agreement is shown after login to a user who has not agreed yet. */
    public static boolean useragree_showin_loginafter = true;
}
