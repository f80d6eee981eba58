/*
 * Callback for directory updates: one method receives a personal directory response, the other a
 * deltas response tagged with its directory type, each with a total delta count.
 */
package com.jaltatia.ScsCommander.DirectoryManager;

import com.jaltatia.ScsCommander.services.ScsAgent.ScsDirectoryType;

import org.renratro.commons.paucparser.messages.DirectoryDeltasResponse;
import org.renratro.commons.paucparser.messages.PersonalDirectoryResponse;

public interface DirectoryDeltasListener {

    public void handlePersonalDirectoryResponse(PersonalDirectoryResponse deltas, int totalDeltas);

    public void handleDirectoryDeltas(DirectoryDeltasResponse deltas, ScsDirectoryType directoryType, int totalDeltas);

}
