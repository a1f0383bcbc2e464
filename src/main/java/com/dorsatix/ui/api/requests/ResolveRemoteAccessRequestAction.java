/*
 * The two answers that can resolve a remote access request.
 */
package com.dorsatix.ui.api.requests;

public enum ResolveRemoteAccessRequestAction {
  ACCEPT, REJECT
}
