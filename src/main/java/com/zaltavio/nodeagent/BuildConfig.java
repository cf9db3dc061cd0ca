package com.zaltavio.nodeagent;

/**
 * Build-time constants.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.zaltavio.nodeagent.debug";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 50;
    public static final String VERSION_NAME = "p4-v50-ux-fixes";

    // Source control provenance of this build.
    public static final String GIT_SHA = "unknown";
    public static final String GIT_SHA_SHORT = "unknown";
    public static final String GIT_BRANCH = "unknown";
    public static final String GIT_REPO_URL = "https://git.example/repo/app";
}
