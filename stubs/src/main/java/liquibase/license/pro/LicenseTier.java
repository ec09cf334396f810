// Stand-in for the licence tiers of the host's commercial edition: only the tier this extension asks for.
package liquibase.license.pro;

public enum LicenseTier {
    PRO
}
