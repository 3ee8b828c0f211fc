package net.elrivo.themeinstaller.PROMPT_1304657910575;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
