/*
 * Registers the pro-databricks XML namespace and its schema location so that Liquibase's XML
 * changelog parser and serializer can handle pro-databricks elements. Parser and serializer
 * support each need two things: a matching namespace and the XML-specific type. The short name and
 * schema URL are fixed and do not depend on the namespace passed in.
 */
package liquibase.ext.databricks.parser;

import liquibase.parser.LiquibaseParser;
import liquibase.parser.NamespaceDetails;
import liquibase.parser.core.xml.XMLChangeLogSAXParser;
import liquibase.serializer.LiquibaseSerializer;
import liquibase.serializer.core.xml.XMLChangeLogSerializer;

public class ProNamespaceDetailsDatabricks implements NamespaceDetails {

    public static final String DATABRICKS_PRO_NAMESPACE = "http://www.liquibase.org/xml/ns/pro-databricks";
    public static final String DATABRICKS_PRO_XSD = "http://www.liquibase.org/xml/ns/pro-databricks/liquibase-pro-databricks-latest.xsd";

    @Override
    public int getPriority() {
        return PRIORITY_EXTENSION;
    }

    @Override
    public boolean supports(LiquibaseSerializer serializer, String namespace) {
        // Both checks must pass, so a serializer that is not an XMLChangeLogSerializer is rejected
        // even when the namespace matches.
        return namespaceCorrect(namespace) && serializer instanceof XMLChangeLogSerializer;
    }

    @Override
    public boolean supports(LiquibaseParser parser, String namespace) {
        return namespaceCorrect(namespace) && parser instanceof XMLChangeLogSAXParser;
    }

    @Override
    public String getShortName(String namespace) {
        return "pro-databricks";
    }

    @Override
    public String getSchemaUrl(String namespace) {
        return DATABRICKS_PRO_XSD;
    }

    @Override
    public String[] getNamespaces() {
        return new String[]{DATABRICKS_PRO_NAMESPACE};
    }

    // Accepts both the namespace itself and the XSD location as a namespace
    private boolean namespaceCorrect(String namespace) {
        // Uses equals on the argument, so a null namespace throws NullPointerException instead of
        // returning false.
        return namespace.equals(DATABRICKS_PRO_NAMESPACE) || namespace.equals(DATABRICKS_PRO_XSD);
    }
}
