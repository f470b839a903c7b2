/*
 * Exposes the publisher module's access rules to the authorization framework as a plugin, under
 * one fixed category name.
 */
package org.veldenex.peerconnector.publisher;

import java.util.Map;

import org.cesecore.authorization.rules.AccessRulePlugin;

/**
 * Defines access rule resource strings for this module.
 */
public class PeerPublishAccessRuleReference implements AccessRulePlugin {

	@Override
	public  Map<String, String> getRules() {
	    return PeerPublishAccessRules.getAllResources();
	}

	@Override
	public String getCategory() {
		return "PEERPUBLISHRULES";
	}
}
