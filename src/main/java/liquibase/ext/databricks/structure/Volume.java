/*
 * Stores schema, owner, tags and comment as named attributes on the Liquibase base object, and its
 * setters return the same instance so calls can be chained; the name alone is also kept in a
 * field.
 */
package liquibase.ext.databricks.structure;

import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.ReportableContainer;
import liquibase.structure.core.Schema;

public class Volume extends AbstractDatabaseObject implements ReportableContainer {
  private String name;

  /**
   * Builds a new empty array on each call, so a volume reports no containing objects.
   */
  public DatabaseObject[] getContainingObjects() {
    return new DatabaseObject[0];
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public Volume setName(String name) {
    // The name goes into both the attribute map and the field, so getName reads the field while
    // attribute lookups still find it.
    setAttribute("name", name);
    this.name = name;
    return this;
  }
  public Volume setSchema(Schema schema) {
    setAttribute("schema", schema);
    return this;
  }

  @Override
  public Schema getSchema() {
    return getAttribute("schema", Schema.class);
  }

  public Volume setOwner(String owner) {
    setAttribute("owner", owner);
    return this;
  }

  public String getOwner() {
    return getAttribute("owner", String.class);
  }

  /**
   * Tags are held as one string, not a collection.
   */
  public Volume setTags(String tags) {
    setAttribute("tags", tags);
    return this;
  }

  public String getTags() {
    return getAttribute("tags", String.class);
  }

  public Volume setComment(String comment) {
    setAttribute("comment", comment);
    return this;
  }

  public String getComment() {
    return getAttribute("comment", String.class);
  }
}
