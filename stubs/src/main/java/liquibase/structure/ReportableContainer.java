// Stand-in for a host marker type newer than liquibase-core 4.33.0: an object that contains others in reports.
package liquibase.structure;

public interface ReportableContainer {
}
