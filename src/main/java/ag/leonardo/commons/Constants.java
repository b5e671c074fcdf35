/*
 * Holds the file names of the properties files as shared string constants; the private constructor
 * keeps the class from being instantiated.
 */
package ag.leonardo.commons;

public class Constants {

    private Constants() { }

    public static final String PROPERTY_VERTIGO_PROPERTIES_FILE_NAME = "vertigo.properties";

    public static final String PROPERTY_CONFIGURE_PROPERTIES_FILE_NAME = "configure.properties";

    public static final String PROPERTY_LEONARDO_PROPERTIES_FILE_NAME = "leonardo.properties";

    public static final String PROPERTY_SUVA_WEBSERVICES_PROPERTIES_FILE_NAME = "ws.properties";
}
