// Stand-in for the host CA product: the base of a scheduled service's worker.
package org.veldenex.core.model.services;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.cesecore.authentication.tokens.AuthenticationToken;
import org.cesecore.certificates.ca.CAConstants;

/**
 * A worker of a scheduled service, set up with the administrator it runs as and the service's
 * properties. The host first runs {@link #canWorkerRun(Map)}, then {@link #work(Map)}, each with
 * the host's sessions by their class.
 */
public abstract class BaseWorker {

    /** Language keys of the time units, with their values in seconds at the same index. */
    public static final String[] AVAILABLE_UNITS = { "SECONDS", "MINUTES", "HOURS", "DAYS" };
    public static final int[] AVAILABLE_UNITSVALUES = { 1, 60, 3600, 86400 };
    /** The CA ids that a worker checks, separated by ';'. */
    public static final String PROP_CAIDSTOCHECK = "worker.caidstocheck";

    protected Properties properties = new Properties();
    private AuthenticationToken admin;

    public void init(final AuthenticationToken admin, final Properties properties) {
        this.admin = admin;
        this.properties = properties;
    }

    public abstract void canWorkerRun(Map<Class<?>, Object> ejbs) throws ServiceExecutionFailedException;

    public abstract ServiceExecutionResult work(Map<Class<?>, Object> ejbs) throws ServiceExecutionFailedException;

    protected AuthenticationToken getAdmin() {
        return admin;
    }

    /**
     * @param includeAllCAsIfNull whether no CA ids at all stands for every CA
     * @return the CA ids of {@value #PROP_CAIDSTOCHECK}
     */
    protected Collection<Integer> getCAIdsToCheck(final boolean includeAllCAsIfNull) throws ServiceExecutionFailedException {
        final List<Integer> caIds = new ArrayList<>();
        for (final String caId : properties.getProperty(PROP_CAIDSTOCHECK, "").split(";")) {
            if (!caId.isBlank()) {
                try {
                    caIds.add(Integer.valueOf(caId.trim()));
                } catch (NumberFormatException e) {
                    throw new ServiceExecutionFailedException("Not a CA id: " + caId);
                }
            }
        }
        if (caIds.isEmpty() && includeAllCAsIfNull) {
            caIds.add(CAConstants.ALLCAS);
        }
        return caIds;
    }

    /** @return the names separated by ", " */
    protected String constructNameList(final List<String> names) {
        return String.join(", ", names);
    }
}
