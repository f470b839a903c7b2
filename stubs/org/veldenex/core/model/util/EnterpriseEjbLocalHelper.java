// Stand-in for the host CA product: the registry of the node's beans.
package org.veldenex.core.model.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.veldenex.core.ejb.EnterpriseEditionEjbBridgeSessionLocal;
import org.veldenex.peerconnector.PeerPublisherSessionBean;
import org.veldenex.peerconnector.PeerPublisherSessionLocal;
import org.veldenex.peerconnector.PeerSenderSessionBean;
import org.veldenex.peerconnector.PeerSenderSessionLocal;

/**
 * Gives the bean registered for a local interface, as the container would inject it. The module's
 * stateless beans are there from the start; whoever sets up the node registers the others.
 */
public class EnterpriseEjbLocalHelper implements EnterpriseEditionEjbBridgeSessionLocal {

    private static final Map<Class<?>, Object> beans = new ConcurrentHashMap<>();
    static {
        beans.put(PeerPublisherSessionLocal.class, new PeerPublisherSessionBean());
        beans.put(PeerSenderSessionLocal.class, new PeerSenderSessionBean());
    }

    /** Makes the bean the one given for the interface. */
    public static <T> void register(final Class<T> localInterface, final T bean) {
        beans.put(localInterface, bean);
    }

    @Override
    public <T> T getEnterpriseEditionEjbLocal(final Class<T> localInterface, final String modulename) {
        final Object bean = beans.get(localInterface);
        if (bean == null) {
            throw new IllegalStateException("No bean of " + localInterface.getName() + " in " + modulename + ".");
        }
        return localInterface.cast(bean);
    }
}
