// Stand-in for the host CA product: a worker that builds its own configuration form.
package org.veldenex.core.model.services;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.cesecore.authentication.tokens.AuthenticationToken;

/**
 * A worker whose configuration form the admin UI asks it for.
 */
public interface CustomServiceWorkerUiSupport {

    /**
     * @param languageResource the admin UI's texts by language key
     * @return the fields of the form, filled from the current properties
     */
    List<CustomServiceWorkerProperty> getCustomUiPropertyList(AuthenticationToken authenticationToken, Properties currentProperties,
            Map<String, String> languageResource);
}
