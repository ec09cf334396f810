// Stand-in for the commercial edition's function object: stored logic held in a schema.
package com.datical.liquibase.ext.storedlogic.function;

import liquibase.structure.core.StoredDatabaseLogic;

public class Function extends StoredDatabaseLogic<Function> {
}
