// Stand-in for the commercial edition's licence service: no licence can be installed and none is ever valid.
package liquibase.ext.databricks.stubs;

import liquibase.license.LicenseInfo;
import liquibase.license.LicenseInstallResult;
import liquibase.license.LicenseService;
import liquibase.license.Location;

/**
 * Answers every licence question in the negative: nothing is installed or valid, an install
 * returns a result with a refusal message, no expiry warning is given, and the info object is
 * null.
 */
public class RefusingLicenseService implements LicenseService {

    @Override
    public int getPriority() {
        return PRIORITY_DEFAULT;
    }

    @Override
    public boolean licenseIsInstalled() {
        return false;
    }

    @Override
    public boolean licenseIsValid(String subject) {
        return false;
    }

    @Override
    public String getLicenseInfo() {
        return "No licence is installed";
    }

    @Override
    public LicenseInfo getLicenseInfoObject() {
        return null;
    }

    @Override
    public LicenseInstallResult installLicense(Location... locations) {
        return new LicenseInstallResult(1, "No licence can be installed here");
    }

    @Override
    public void disable() {
    }

    @Override
    public boolean licenseIsAboutToExpire() {
        return false;
    }

    @Override
    public int daysTilExpiration() {
        return -1;
    }

    @Override
    public String getInvalidLicenseMessage(String[] commandNames) {
        return "Using '" + String.join(" ", commandNames) + "' requires a valid licence, and none is installed";
    }
}
