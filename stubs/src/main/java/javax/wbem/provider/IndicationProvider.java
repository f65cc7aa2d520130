// Replacement of the JSR-48 API (javax.wbem.provider), written from its callers in this project.
package javax.wbem.provider;

/** A provider of indications. */
public interface IndicationProvider extends Provider {
}
