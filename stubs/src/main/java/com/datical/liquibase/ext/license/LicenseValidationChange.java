// Stand-in for the commercial edition's licence check on changes, a licence server that always refuses:
// no licence can be had here, so every change that asks is told so.
package com.datical.liquibase.ext.license;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.exception.ValidationErrors;
import liquibase.license.pro.LicenseTier;

public final class LicenseValidationChange {

    private LicenseValidationChange() {
    }

    public static ValidationErrors checkForValidLicense(LicenseTier tier, Change change) {
        ValidationErrors errors = new ValidationErrors();
        DatabaseChange meta = change.getClass().getAnnotation(DatabaseChange.class);
        String name = meta == null ? change.getClass().getSimpleName() : meta.name();
        errors.addError("'" + name + "' requires a valid " + tier + " licence, and none is installed");
        return errors;
    }
}
