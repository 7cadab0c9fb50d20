/*
 * Named int constants for text identifiers, four of them blank finals assigned in the static
 * block.
 */
package app.database;

public final class StringResources {
    public static final int mtrl_badge_content_description = 2131755008;
    public static final int numberOfCritical;
    public static final int numberOfErrors;
    public static final int numberOfHealthy;
    public static final int numberOfWarnings;
    public static final int resolveWithin = 2131755013;

    static {
        numberOfCritical = 2131755009;
        numberOfErrors = 2131755010;
        numberOfHealthy = 2131755011;
        numberOfWarnings = 2131755012;
    }
}
