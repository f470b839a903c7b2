// Stand-in for the host CA product: hands listeners the beans of the node's modules.
package org.veldenex.core.ejb;

/**
 * Gives the bean of a module by its local interface.
 */
public interface EnterpriseEditionEjbBridgeSessionLocal {

    /** @return the bean that implements the interface in the named module */
    <T> T getEnterpriseEditionEjbLocal(Class<T> localInterface, String modulename);
}
